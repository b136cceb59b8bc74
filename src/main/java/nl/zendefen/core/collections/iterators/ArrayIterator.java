/*
 * Iterates over a slice of an array, from an inclusive start to an exclusive end, and reads the
 * elements in place without copying them.
 */
package nl.zendefen.core.collections.iterators;

import java.util.Iterator;
import java.util.Objects;

/**
 * Efficient iterator over arrays
 * @param <T>
 */
public class ArrayIterator<T> implements Iterator<T>
{
	private int index_curr = 0;
	private final T[] arr;
	private final int index_start, index_end;
	
	public ArrayIterator(T[] array, int index_first_incl, int index_last_excl)
	{
		Objects.requireNonNull(array);
		if(index_first_incl<0 || index_first_incl > array.length) throw new IllegalArgumentException("Start index out of range!");
		if(index_last_excl < index_first_incl || index_last_excl > array.length) throw new IllegalArgumentException("End index out of range!");
		this.arr = array;
		this.index_start = index_first_incl;
		this.index_end = index_last_excl;
		this.index_curr = index_first_incl;
	}
	public ArrayIterator(T[] array)
	{
		this(array, 0, Objects.requireNonNull(array).length);
	}
	@Override
	public T next()
	{
		// There is no range check here, so callers must consult hasNext. Past the end, next
		// returns elements beyond the slice or throws ArrayIndexOutOfBoundsException.
		return arr[index_curr++];
	}
	@Override
	public boolean hasNext()
	{
		return index_curr < index_end;
	}

}
