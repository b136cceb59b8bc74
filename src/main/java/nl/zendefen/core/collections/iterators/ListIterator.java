/*
 * Iterates over a slice of a list by index, from an inclusive start to an exclusive end, calling
 * get on every step.
 */
package nl.zendefen.core.collections.iterators;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Efficient iterator over lists
 * @param <T>
 */
public class ListIterator<T> implements Iterator<T>
{
	private int index_curr = 0;
	private final List<T> list;
	private final int index_start, index_end;
	
	public ListIterator(List<T> list, int index_first_incl, int index_last_excl)
	{
		this.list = Objects.requireNonNull(list);
		// The list size is checked only here and the end stays fixed, so if the list shrinks
		// afterwards, next throws from get.
		if(index_first_incl<0 || index_first_incl > list.size()) throw new IllegalArgumentException("Start index out of range!");
		if(index_last_excl < index_first_incl || index_last_excl > list.size()) throw new IllegalArgumentException("End index out of range!");
		this.index_start = index_first_incl;
		this.index_curr = index_first_incl;
		this.index_end = index_last_excl;		
	}
	public ListIterator(List<T> list)
	{
		this(list,0,Objects.requireNonNull(list).size());
	}
	@Override
	public T next()
	{
		// Callers must check hasNext first, because next does no range test of its own.
		return list.get(index_curr++);
	}
	@Override
	public boolean hasNext()
	{
		return index_curr < index_end;
	}
}
