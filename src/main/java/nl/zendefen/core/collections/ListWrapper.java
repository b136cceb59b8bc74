/*
 * Exposes a java.util.List as a collection keyed by position, 0 to size minus one. Every call goes
 * to the wrapped list, which is held by reference, so changes made outside show through here.
 */
package nl.zendefen.core.collections;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Wraps a list as a collection whose keys are the list indices
 * @param <TVal> Data type held by list
 */
public class ListWrapper<TVal> implements ICollection<TVal>, IReadOnlyIndexedCollection<Integer,TVal>
{
	private List<TVal> list;
	
	public ListWrapper(List<TVal> list)
	{
		this.list = Objects.requireNonNull(list);
	}
	
	public ListWrapper()
	{
		this(new ArrayList<TVal>());
	}
	
	@Override
	public int getSize()
	{
		return list.size();
	}

	@Override
	public Iterator<TVal> iterator()
	{
		return list.iterator();
	}

	@Override
	public boolean add(TVal o)
	{
		return list.add(o);
	}

	/**
	 * The TVal parameter selects List.remove(Object), so this removes the first equal element and
	 * never an index.
	 */
	@Override
	public boolean remove(TVal o)
	{
		return list.remove(o);
	}

	@Override
	public void clear()
	{
		list.clear();
	}

	/**
	 * True for every key below the size: with three elements, keys 0 to 2 pass and 3 fails.
	 */
	@Override
	public boolean containsKey(Integer key)
	{
		return list.size() > key;
	}

	@Override
	public TVal getByKey(Integer key)
	{
		return list.get(key);
	}

	@Override
	public Iterable<Integer> getKeys()
	{
		// The size is captured here, so the returned key view ignores later size changes.
		final int count = list.size();
		return new AbstractList<Integer>()
		{
			@Override
			public Integer get(int index)
			{
				return index;
			}

			@Override
			public int size()
			{
				return count;
			}
		};
	}

	@Override
	public boolean isEmpty()
	{
		return list.isEmpty();
	}
	
	public List<TVal> getList(){return list;}
}
