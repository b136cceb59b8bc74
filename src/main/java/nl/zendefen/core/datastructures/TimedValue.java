/*
 * Holds one value under a fixed id and stamps it with the clock's timestamps each time it is set.
 */
package nl.zendefen.core.datastructures;

import java.util.Objects;

import nl.zendefen.core.timing.ITimedValue;
import nl.zendefen.core.timing.TimestampCollection;
import nl.zendefen.core.timing.clocks.Clock;

/**
 * Holder whose data is always timestamped
 * @param <T> The type of values being held
 */
public class TimedValue<T> implements ITimedValue
{
	private TimestampCollection timestamps;
	private T value;
	/**
	 * Kept apart from value so that set(null) still counts as set.
	 */
	private boolean isSet = false;
	private final String id;
	
	public TimedValue(String id)
	{
		this.id = Objects.requireNonNull(id);
	}
		
	@Override
	public String toString()
	{
		if(!isSet) return "<unset>";
		return String.valueOf(value);
	}
			
	public void set(T value)
	{
		this.value = value;			
		this.isSet = true;
		// Timestamps are replaced on every set, so they always describe the latest value.
		this.timestamps = Clock.getTimestamps();
	}
	@Override
	public T getValue()
	{
		if(!this.isSet) throw new IllegalStateException("Value has not yet been set!");
		return this.value;
	}
	@Override
	public String getId()
	{
		return this.id;
	}
	@Override
	public TimestampCollection getTimestamps()
	{
		return timestamps;
	}
	@Override
	public boolean isSet()
	{
		return isSet;
	}
}
