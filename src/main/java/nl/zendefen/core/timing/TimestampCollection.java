/*
 * Readings of several clocks taken at one moment, keyed by clock id (clock objects are created
 * anew by the Clock factories, so only the id identifies a clock) and kept in insertion order:
 * the first timestamp is the one callers use to judge age.
 */
package nl.zendefen.core.timing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.timing.clocks.Clock;

public class TimestampCollection {
	private final LinkedHashMap<String, Timestamp> timestamps = new LinkedHashMap<>();

	/**
	 * Adds the timestamp, or replaces the one of the same clock (keeping its position).
	 */
	public void setTimestamp(Timestamp ts) {
		Objects.requireNonNull(ts);
		timestamps.put(ts.getClock().getId(), ts);
	}

	/**
	 * @return all timestamps in the order their clocks were first added
	 */
	public Timestamp[] getTimestamps() {
		return timestamps.values().toArray(new Timestamp[0]);
	}

	/**
	 * @return the timestamp of the clock with the same id, or null if this collection has none
	 */
	public Timestamp getTimestamp(Clock clock) {
		return timestamps.get(clock.getId());
	}

	/**
	 * @return this collection's timestamps of the clocks that other also has, keyed by clock id
	 */
	public Map<String, Timestamp> getClockIntersection(TimestampCollection other) {
		Map<String, Timestamp> result = new LinkedHashMap<>();
		for(Map.Entry<String, Timestamp> e : timestamps.entrySet()) {
			if(other.timestamps.containsKey(e.getKey())) result.put(e.getKey(), e.getValue());
		}
		return result;
	}

	public int getCount() {
		return timestamps.size();
	}

	/**
	 * Time passed since the first timestamp, measured on that timestamp's clock.
	 * @throws IllegalStateException when the collection is empty
	 */
	public long getAge(TimeUnit unit) {
		if(timestamps.isEmpty()) throw new IllegalStateException("Cannot determine age without timestamps!");
		Timestamp first = timestamps.values().iterator().next();
		Timestamp now = first.getClock().getNow();
		long now_value = TimeUnit.convert(now.getUnit(), first.getUnit(), now.getValue());
		return TimeUnit.convert(first.getUnit(), unit, now_value - first.getValue());
	}

	/**
	 * Shifts every timestamp by delta (given in unit, converted to each timestamp's own unit).
	 */
	public void addToAll(long delta, TimeUnit unit) {
		for(Timestamp ts : timestamps.values())
			ts.setValue(ts.getValue() + TimeUnit.convert(unit, ts.getUnit(), delta));
	}
}
