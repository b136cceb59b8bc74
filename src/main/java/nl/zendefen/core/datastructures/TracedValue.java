/*
 * Holds one value under a fixed id, together with the clock timestamps and the source object of
 * its latest setValue. clear drops all three and marks the holder unset again.
 */
package nl.zendefen.core.datastructures;

import java.util.Date;
import java.util.Objects;

import nl.zendefen.core.timing.ITimedValue;
import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.TimestampCollection;
import nl.zendefen.core.timing.UtcTime;
import nl.zendefen.core.timing.clocks.Clock;

/**
 * Holder that does two things:
 * - Saves the moment at which its value was set (via the Clock class and using Clock.getTimestamps())
 * - Saves the "source" Object responsible for setting it; the toString() method shows its class for the purpose of debugging 
 * @param <T>
 */
public class TracedValue<T> implements ITimedValue
{
	private T value;
	private Object source;
	private TimestampCollection timestamps;
	private final String id;
	/**
	 * Tracked separately so that a null value passed to setValue still counts as set.
	 */
	private boolean isSet = false;
	
	public TracedValue(String id)
	{
		this.id = Objects.requireNonNull(id);
	}
	@Override
	public T getValue()
	{
		if(!isSet) throw new IllegalStateException("Value has not been set!");
		return this.value;
	}
	/**
	 * Sets the value along with the clock timestamps
	 * @param value
	 * @param source
	 */
	public void setValue(T value, Object source)
	{
		this.timestamps = Clock.getTimestamps();
		this.value = value;
		this.source = source;
		this.isSet = true;
	}
	@Override
	public String toString()
	{
		// Expects a set instance with a non-null source, since timestamps and source are
		// dereferenced; a null value prints as "null". Date values are printed through UtcTime.iso,
		// and the age comes from the timestamps in milliseconds.
		return (id == null || id.isEmpty()? "" : id +": ") + (value instanceof Date ? UtcTime.iso((Date)value) : String.valueOf(value))
			+ " (age: " + timestamps.getAge(TimeUnit.MILLISECOND) + " milliseconds, origin: " + source.getClass().getSimpleName() + ")";	
	}
	public void clear()
	{
		this.isSet = false;
		// Nulling the fields along with the flag releases the source object and keeps isSet,
		// getTimestamps and getSourceObject in agreement on the unset state.
		this.timestamps = null;
		this.source = null;
		this.value = null;
	}
	@Override
	public boolean isSet()
	{
		return isSet;
	}
	public Object getSourceObject(){
		return this.source;
	}
	@Override
	public String getId()
	{
		return this.id;
	}
	@Override
	public TimestampCollection getTimestamps(){
		return this.timestamps;
	}
}
