/*
 * A mutable reading of one Clock: a value together with the TimeUnit it is expressed in.
 */
package nl.zendefen.core.timing;

import java.util.Objects;

import nl.zendefen.core.timing.clocks.Clock;

/**
 * Minimal strongly typed timestamp descriptor containing the clock, time unit and value.
 */
public class Timestamp {

	private final Clock clock;
	private TimeUnit unit;
	private long value;
	
	public Timestamp(Clock clock, TimeUnit unit, long value) {
		this.clock=Objects.requireNonNull(clock);
		this.unit=Objects.requireNonNull(unit);
		this.value=value;
	}
	
	/**
	 * Only the unit label changes, and value is not rescaled. For example, switching 5 from
	 * MILLISECOND to MICROSECOND makes it mean 5 µs.
	 */
	public void setUnit(TimeUnit nu) {
		this.unit=Objects.requireNonNull(nu);
	}

	public Clock getClock() {
		return clock;
	}

	public TimeUnit getUnit() {
		return unit;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long val) {
		this.value=val;
	}
	
	

}
