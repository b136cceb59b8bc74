/*
 * Converts between millisecond Dates, UTC calendar fields, ISO-8601 text and GPS week time, using
 * only integer arithmetic and no time zone. A GPS to UTC leap-second offset that is shared across
 * the process starts at the default. It can be replaced by a reported value within a plausible
 * range, and gpsUtcLeapSeconds always returns whichever value is currently in effect. The date
 * conversions in both directions count days in 400-year cycles of 146097 days, with each year
 * shifted to begin in March so that any leap day falls at the end of the year.
 */
package nl.zendefen.core.timing;

import java.util.Date;

/**
 * UTC/GPS time conversions. {@code Date} values are instants with millisecond
 * precision; for nanosecond-precise GNSS timestamps use {@link Timestamp} and
 * {@link nl.zendefen.core.timing.clocks.Clock}.
 */
public final class UtcTime {

	private UtcTime() {}

	/** Default GPS-UTC leap-second offset in seconds. */
	public static final int DEFAULT_GPS_UTC_LEAP_SECONDS = 18;

	/** Unix millis of the GPS epoch (1980-01-06). */
	public static final long GPS_EPOCH_UNIX_MILLIS = 315964800000L;

	private static final long MILLIS_IN_DAY = 86_400_000L;
	/** Milliseconds in a GPS week (7 days); GPS time-of-week is measured modulo this. */
	public static final long MILLIS_IN_WEEK = 7L * MILLIS_IN_DAY;

	/** Minimum accepted reported GPS-UTC offset. */
	private static final int GPS_UTC_LEAP_SECONDS_MIN = 10;
	/** Maximum accepted reported GPS-UTC offset. */
	private static final int GPS_UTC_LEAP_SECONDS_MAX = 60;

	/** Latest reported leap-second offset, or MIN_VALUE when unknown. */
	private static volatile int reported_leap_seconds = Integer.MIN_VALUE;
	/** Source of the reported offset. */
	private static volatile String reported_leap_source = "";

	/** The GPS-UTC offset in seconds used for conversions: the last reported value,
	 * falling back to the default until one is reported. */
	public static int gpsUtcLeapSeconds() {
		// The field is read once into a local, so the sentinel check and the returned value come
		// from the same read even if another thread writes in between.
		int rep = reported_leap_seconds;
		return rep == Integer.MIN_VALUE ? DEFAULT_GPS_UTC_LEAP_SECONDS : rep;
	}

	/** Human-readable source of {@link #gpsUtcLeapSeconds()} for diagnostics. */
	public static String gpsUtcLeapSecondsSource() {
		return reported_leap_seconds == Integer.MIN_VALUE
				? "default" : reported_leap_source;
	}

	/** Adopts a reported leap-second offset. Out-of-range values are ignored. */
	public static void setReportedLeapSeconds(int seconds, String source) {
		if (seconds >= GPS_UTC_LEAP_SECONDS_MIN && seconds <= GPS_UTC_LEAP_SECONDS_MAX) {
			reported_leap_seconds = seconds;
			// A null source is stored as an empty string, so gpsUtcLeapSecondsSource never returns
			// null once a value has been reported.
			reported_leap_source = source == null ? "" : source;
		}
	}

	/** A UTC instant broken into its calendar fields (UTC, 1-based month/day). */
	public static final class Fields {
		private final int year, month, day, hour, minute, second, millis;

		private Fields(int year, int month, int day, int hour, int minute, int second, int millis) {
			this.year = year;
			this.month = month;
			this.day = day;
			this.hour = hour;
			this.minute = minute;
			this.second = second;
			this.millis = millis;
		}

		public int getDayOfMonth() {
			return day;
		}

		public int getHour() {
			return hour;
		}

		public int getMillis() {
			return millis;
		}

		public int getMinute() {
			return minute;
		}

		public int getMonthValue() {
			return month;
		}

		public int getSecond() {
			return second;
		}

		public int getYear() {
			return year;
		}
	}

	// ---- Construction (UTC wall-clock fields -> instant) ----

	/** UTC instant of the given wall-clock fields; {@code sec_fraction} is the fraction
	 * of the second in nanoseconds (truncated to millisecond precision). */
	public static Date of(int year, int month, int day,
	                      int hour, int minute, int second, long sec_fraction) {
		check(month, 1, 12, "month");
		// The upper bound for day depends on the month and on leap years, so day 29 of month 2 is
		// accepted only in a leap year.
		check(day, 1, daysInMonth(year, month), "day");
		check(hour, 0, 23, "hour");
		check(minute, 0, 59, "minute");
		// Second 60 is rejected, so an instant inside a leap second cannot be built.
		check(second, 0, 59, "second");
		long sec_of_day = ((long) hour * 60 + minute) * 60 + second;
		long millis = daysFromCivil(year, month, day) * MILLIS_IN_DAY
				+ sec_of_day * 1000L + Math.max(0, sec_fraction) / NANOS_PER_MILLI;
		return new Date(millis);
	}

	// ---- Decomposition (instant -> UTC wall-clock fields) ----

	/** Breaks an instant into its UTC calendar fields. */
	public static Fields fields(Date d) {
		long millis = d.getTime();
		// floorDiv and floorMod keep instants before the Unix epoch on the correct day, with a
		// time of day that is never negative.
		long day = Math.floorDiv(millis, MILLIS_IN_DAY);
		int mod = (int) Math.floorMod(millis, MILLIS_IN_DAY);
		// 719468 moves the day count so that it starts at the beginning of a March-based year 0.
		// For example, millis 0 gives z=719468, era 4, doe 135080, yoe 369, doy 306, mp 10, which
		// yields month 1, day 1 and year 369+1600+1=1970.
		long z = day + 719468;
		long era = Math.floorDiv(z, 146097);
		long doe = z - era * 146097;
		// The doe/1460, doe/36524 and doe/146096 terms correct for leap days inside the 400-year
		// era, which turns day-of-era into year-of-era.
		long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
		long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
		long mp = (5 * doy + 2) / 153;
		int day_of_month = (int) (doy - (153 * mp + 2) / 5 + 1);
		int month = (int) (mp < 10 ? mp + 3 : mp - 9);
		// Months 1 and 2 belong to the next calendar year, because the internal year starts in
		// March.
		int year = (int) (yoe + era * 400 + (month <= 2 ? 1 : 0));
		int hour = mod / 3_600_000;
		int minute = mod / 60_000 % 60;
		int second = mod / 1000 % 60;
		int milli = mod % 1000;
		return new Fields(year, month, day_of_month, hour, minute, second, milli);
	}

	/**
	 * Converts a Date to ISO-8601 string.
	 * Uses "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" format (UTC timezone).
	 *
	 * @param d the Date to convert (null returns empty string)
	 * @return ISO-8601 formatted string in UTC
	 */
	public static String iso(Date d) {
		if (d == null) return "";
		Fields f = fields(d);
		StringBuilder s = new StringBuilder(24);
		// pad only adds leading zeros and never truncates, so a year with five or more digits
		// prints in full.
		pad(s, f.year, 4).append('-');
		pad(s, f.month, 2).append('-');
		pad(s, f.day, 2).append('T');
		pad(s, f.hour, 2).append(':');
		pad(s, f.minute, 2).append(':');
		pad(s, f.second, 2).append('.');
		pad(s, f.millis, 3).append('Z');
		return s.toString();
	}

	// ---- GPS epoch conversions ----

	/**
	 * UTC instant of a GPS week number plus seconds of the week, corrected by the
	 * given GPS-UTC leap-second offset.
	 */
	public static Date fromGpsTime(long gps_week, double seconds_of_week, int leap_seconds) {
		// GPS weeks and seconds are counted from the GPS epoch, so that epoch's Unix millis are
		// added. Seconds are rounded to the nearest millisecond.
		long gpsMillis = gps_week * MILLIS_IN_WEEK
				+ GPS_EPOCH_UNIX_MILLIS + Math.round(seconds_of_week * 1000.0);
		// GPS time runs ahead of UTC by the leap-second offset, so the offset is subtracted. For
		// example, week 0, second 0 and offset 18 give GPS_EPOCH_UNIX_MILLIS minus 18000.
		return new Date(gpsMillis - (long) leap_seconds * 1000L);
	}

	/** Milliseconds of the GPS week (in GPS time, [0, MILLIS_IN_WEEK)) for an instant. */
	public static long gpsMillisOfWeek(Date d, int leap_seconds) {
		// This reverses fromGpsTime: it adds the offset back, rebases the value to the GPS epoch
		// and wraps it into a single week. floorMod keeps the result in [0, MILLIS_IN_WEEK) even
		// before the GPS epoch.
		return Math.floorMod(d.getTime() + (long) leap_seconds * 1000L - GPS_EPOCH_UNIX_MILLIS, MILLIS_IN_WEEK);
	}

	// ---- Internal helpers ----

	private static final long NANOS_PER_MILLI = 1_000_000L;

	/** Days since 1970-01-01 for a UTC calendar date. */
	static long daysFromCivil(long y, int m, int d) {
		// Months 1 and 2 are counted as the end of the previous March-based year, which is the
		// mirror image of fields().
		long yy = m <= 2 ? y - 1 : y;
		long era = Math.floorDiv(yy, 400);
		long yoe = yy - era * 400;
		// Maps March to 0 through February to 11. For example, month 1 gives (153*10+2)/5 = 306
		// days before it in the shifted year.
		long doy = (153 * ((m > 2 ? m - 3 : m + 9)) + 2) / 5 + d - 1;
		long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
		// Subtracting 719468 makes day 0 the Unix epoch day. For example, 1970, 1, 1 gives yy
		// 1969, era 4, yoe 369, doe 135080, and 584388+135080-719468 = 0.
		return era * 146097 + doe - 719468;
	}

	private static boolean isLeapYear(long y) {
		// && binds tighter than ||, so this reads as divisible by 4 but not by 100, or divisible
		// by 400.
		return y % 4 == 0 && y % 100 != 0 || y % 400 == 0;
	}

	private static int daysInMonth(long y, int m) {
		switch (m) {
			case 2:
				return isLeapYear(y) ? 29 : 28;
			case 4:
			case 6:
			case 9:
			case 11:
				return 30;
			default:
				return 31;
		}
	}

	private static void check(int value, int min, int max, String field) {
		if (value < min || value > max)
			throw new IllegalArgumentException("Invalid " + field + ": " + value
					+ " (expected " + min + "-" + max + ")");
	}

	private static StringBuilder pad(StringBuilder s, int n, int width) {
		String t = Integer.toString(n);
		for (int i = t.length(); i < width; ++i) s.append('0');
		return s.append(t);
	}
}
