/*
 * Concurrent queue with an optional cap that add enforces. A negative limit means unbounded; at
 * the limit, add either evicts from the head or refuses the element.
 */
package nl.zendefen.core.collections;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MaxSizeConcurrentLinkedQueue<T> extends ConcurrentLinkedQueue<T>
{
	private int maxItems;
	private boolean removeOldest;

	public MaxSizeConcurrentLinkedQueue(int maxItems, boolean removeOldest )
	{
		this.maxItems = maxItems;
		this.removeOldest = removeOldest;
	}

	public MaxSizeConcurrentLinkedQueue()
	{
		this(-1,false);
	}

	public MaxSizeConcurrentLinkedQueue(Collection<T> c, int maxItems, boolean removeOldest)
	{
		super(c);
		this.maxItems = maxItems;
		this.removeOldest = removeOldest;
	}

	public MaxSizeConcurrentLinkedQueue(Collection<T> c)
	{
		this(c,-1,false);
	}

	@Override
	public synchronized boolean add( T o )
	{
		// With maxItems 3, removeOldest set and three items queued, one head element is removed
		// and the new one is appended, leaving three.
		if( maxItems >= 0 && super.size() >= maxItems )
		{
			// Otherwise the queue is left unchanged and false reports the refusal.
			if( removeOldest )
			{
				while( super.size() >= maxItems )
					super.remove();
			}
			else
				return false;
		}

		return super.add(o);
	}

	public int getMaxItems()
	{
		return maxItems;
	}
	public boolean getRemoveOldest()
	{
		return removeOldest;
	}
	public void setMaxItems(int maxItems)
	{
		this.maxItems = maxItems;
	}
	public void setRemoveOldest(boolean removeOldest)
	{
		this.removeOldest = removeOldest;
	}
}
