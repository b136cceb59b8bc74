/*
 * Units of time used by clocks and timestamps, each with its abbreviation, display name and the
 * number of units in one second (fraction_of_sec). convert rescales a count between two units.
 */
package nl.zendefen.core.timing;

public enum TimeUnit {
	SECOND("s", "seconds", 1L),
	MILLISECOND("ms", "milliseconds", 1_000L),
	MICROSECOND("us", "microseconds", 1_000_000L),
	NANOSECOND("ns", "nanoseconds", 1_000_000_000L);

	public final String abbreviation;
	public final String displayName;
	/** Number of units in one second */
	public final long fraction_of_sec;

	TimeUnit(String abbreviation, String displayName, long fraction_of_sec) {
		this.abbreviation = abbreviation;
		this.displayName = displayName;
		this.fraction_of_sec = fraction_of_sec;
	}

	/**
	 * Converts a count from one unit to another; going to a coarser unit truncates toward zero.
	 * For example 1500 MILLISECOND is 1 SECOND or 1500000 MICROSECOND.
	 */
	public static long convert(TimeUnit from, TimeUnit to, long value) {
		// All fractions are powers of ten, so one always divides the other exactly
		if(to.fraction_of_sec >= from.fraction_of_sec)
			return value * (to.fraction_of_sec / from.fraction_of_sec);
		return value / (from.fraction_of_sec / to.fraction_of_sec);
	}
}
