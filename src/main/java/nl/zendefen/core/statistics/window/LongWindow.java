/*
 * Window of long measurements (e.g. byte counts) that can report their sum per second over the
 * span of the window, i.e. a data rate.
 */
package nl.zendefen.core.statistics.window;

import nl.zendefen.core.datastructures.TimedValue;

public class LongWindow extends Window<Long> {
	public LongWindow(int max_measurements, long max_measurement_age_micros) {
		super(max_measurements, max_measurement_age_micros);
	}

	/**
	 * Sum of the values divided by the time between the first and the last measurement; 0 while
	 * the window spans no time (fewer than two measurements).
	 * @param prune drop measurements that are too old first
	 */
	public double getWindowTimeAveragePerSec(boolean prune) {
		synchronized(lock) {
			if(prune) pruneOldMeasurementsUnlocked();
			long dur_micros = getWindowDurationMicros();
			if(dur_micros <= 0) return 0;
			long sum = 0;
			for(TimedValue<Long> m : measurements) sum += m.getValue();
			return sum * 1E6 / dur_micros;
		}
	}
}
