/*
 * Pairs a count with a TimeUnit and renders it as text. The mk* factories are shorthands for the
 * common units. Clock-style formatting depends on the unit's fraction_of_sec, which serves as the
 * number of units per second.
 */
package nl.zendefen.core.timing;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Immutable helper for time deltas combining value and {@link TimeUnit}. Provides
 * friendly string conversions and short constructors (mks, mkm, mku, mkn).
 */
public class TimeDelta {

	/**
	 * These fields have no setters, so a TimeDelta never changes after construction.
	 */
	private TimeUnit unit;
	private long value;
	
	public TimeDelta(long value, TimeUnit unit) {
		this.unit=Objects.requireNonNull(unit);
		this.value=value;
	}
	
	public static TimeDelta mks(long secs) {
		return new TimeDelta(secs, TimeUnit.SECOND);
	}
	
	public static TimeDelta mkm(long millis) {
		return new TimeDelta(millis, TimeUnit.MILLISECOND);
	}
	
	public static TimeDelta mku(long micros) {
		return new TimeDelta(micros, TimeUnit.MICROSECOND);
	}
	
	public static TimeDelta mkn(long nanos) {
		return new TimeDelta(nanos, TimeUnit.NANOSECOND);
	}
	
	public String toSimpleStringShort() {
		return String.format(Locale.ROOT, "%d %s", value, unit.abbreviation);
	}
	
	public String toSimpleString() {
		return String.format(Locale.ROOT, "%s %s", value, unit.displayName);
	}
	
	public String toUserfriendlyString() {
		// Splits the value into whole seconds and a leftover sub-second part. For example, with
		// fraction_of_sec 1000 and value 3723500, total_secs is 3723 and total_fracs is 500, which
		// prints as 01:02:03.5.
		long total_secs= value / unit.fraction_of_sec;
		long total_fracs= value % unit.fraction_of_sec;
		long hours= total_secs / 3600;
		total_secs= total_secs % 3600;
		long mins= total_secs / 60;
		total_secs= total_secs % 60;
		long secs= total_secs;
		
		// The number of optional decimal digits is log10 of fraction_of_sec, so 1000 gives the
		// pattern ".###". Trailing zeros of the fraction are therefore not shown.
		char[] msecs_form_chars=new char[(int) Math.log10(unit.fraction_of_sec)];
		Arrays.fill(msecs_form_chars, '#');
		DecimalFormat msecs_form= new DecimalFormat(".".concat(new String(msecs_form_chars)), DecimalFormatSymbols.getInstance(Locale.ROOT));
		
		return String.format(Locale.ROOT, "%02d:%02d:%02d%s", 
				hours, mins, secs, 
				msecs_form.format(total_fracs/((double) unit.fraction_of_sec))
				);
	}
	
	@Override
	public String toString() {
		return toSimpleStringShort();
	}

	public TimeUnit getUnit() {
		return unit;
	}

	public long getValue() {
		return value;
	}
	
	
}
