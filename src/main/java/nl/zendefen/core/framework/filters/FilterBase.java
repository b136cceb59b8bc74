/*
 * Base for single filters. Subclasses supply testCondition, and isAllowed turns its outcome into a
 * pass or fail according to the enabled flag and the filter style.
 */
package nl.zendefen.core.framework.filters;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.json.SerializableBase;

public abstract class FilterBase<T> extends SerializableBase implements IFilter<T>
{
	private static final String logtag = "FilterBase";
	private Boolean filter_enabled = true;
	private FilterType filter_style = FilterType.REQUIRE; 
	
	protected abstract boolean testCondition(T obj);
	public FilterBase()
	{
		//needed for serialization
	}
	public void setFilter_style(FilterType t)
	{
		this.filter_style = Objects.requireNonNull(t);
	}
	public boolean getIsEnabled()
	{
		return filter_enabled;
	}
	public void setIsEnabled(boolean filter_enabled)
	{
		this.filter_enabled = filter_enabled;
	}
	@Override
	public boolean isAllowed(T obj)
	{
		// A disabled filter passes everything without calling testCondition.
		if(filter_enabled == false) return true;
		boolean result = testCondition(obj);
		// REQUIRE passes objects that meet the condition and DENY passes those that fail it. Any
		// other style rejects the object after logging a warning.
		switch(filter_style)
		{
			case DENY   	: result = !result; break;
			case REQUIRE	: break;
			default			: Logger.warning(logtag, "Bad filter rule type " + filter_style + "! Not passing through object!"); result = false; break;
		}
		return result;
	}
	public FilterType getFilter_style()
	{
		return filter_style;
	}
	

}
