/*
 * Combines filters with AND logic, checking them in list order and stopping at the first refusal.
 */
package nl.zendefen.core.framework.filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;

public class FilterManager<T>
{
	private static final String logtag = "FilterManager";
	private List<IFilter<T>> filters = new ArrayList<IFilter<T>>();
	private boolean allowNull = false;
	
	public FilterManager()
	{
		
	}
	public FilterManager(Collection<? extends IFilter<T>> filters)
	{
		this.filters.addAll(Objects.requireNonNull(filters));
	}
	public boolean isAllowed(T obj)
	{
		// Null is rejected before any filter runs unless allowNull is set; with no filters, every
		// other object passes.
		if(obj==null && !allowNull) return false;
		for(IFilter<T> filter : filters)
		{
			boolean result;
			try
			{
				result = filter.isAllowed(obj);
			}
			catch(Exception ex)
			{
				// A throwing filter counts as a rejection, and the remaining filters are skipped.
				Logger.error(logtag, "Object filter threw exception! " + ex);
				Logger.warning(logtag, "As a result of the aforementioned exception, the item will not be allowed");
				return false;
			}
			if(!result) return false;
		}
		return true;
	}
	public boolean getAllowNull()
	{
		return allowNull;
	}
	public List<IFilter<T>> getFilters()
	{
		// Returns the live list, so filters can be added or removed through it.
		return filters;
	}
	public void setAllowNull(boolean allowNull)
	{
		this.allowNull = allowNull;
	}
}
