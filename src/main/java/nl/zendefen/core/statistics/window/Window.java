/*
 * Keeps a time-ordered list of timestamped values. New values are checked against the newest one
 * already held, and the oldest entries are dropped once a count cap or an age limit is exceeded.
 * All changes to the list go through registerMeasurement or pruneOldMeasurements while holding the
 * lock, and the methods ending in Unlocked expect the caller to already hold it. As an IObserver,
 * a Window can be registered directly on an observable, for example as the onStop observer of a
 * StopWatch when T is StopWatchMeasurement.
 */
package nl.zendefen.core.statistics.window;

import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.datastructures.TimedValue;
import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.Timestamp;
import nl.zendefen.core.timing.TimestampCollection;
import nl.zendefen.core.timing.clocks.Clock;

/**
 * Generic sliding-window accumulator. Stores TimedValue measurements and prunes old ones
 * based on count and/or age (max measurement age in µs, max count). Access to the
 * measurements list is guarded by a lock.
 */
public class Window<T> implements IObserver<T> {
	protected LinkedList<TimedValue<T>> measurements= new LinkedList<>();
	protected final Object lock= new Object();
	
	/**
	 * A value of 0 or less turns off pruning by age.
	 */
	private long max_measurement_age_micros;
	/**
	 * A value of 0 or less turns off the count cap.
	 */
	private int max_measurements;

	public Window(int max_measurements, long max_measurement_age_micros) {
		this.max_measurements=max_measurements;
		this.max_measurement_age_micros= max_measurement_age_micros;
	}
	
	public long getWindowDurationMicros() {
		synchronized (lock) {
			// Returns 0 for an empty list. With a single entry, first and last are the same, so the
			// result is also 0.
			TimedValue<T> first=measurements.peekFirst();
			TimedValue<T> last=measurements.peekLast();
			if (first==null) return 0;
			
			TimestampCollection first_meas_ts= first.getTimestamps();
			// The two ends may carry different sets of clocks, so the span is measured on a clock that
			// both of them have. If they share no clock, findFirst().get() throws
			// NoSuchElementException.
			Map<String,Timestamp> intersect_ts= last.getTimestamps().getClockIntersection(first_meas_ts);
			Timestamp intersect_ts_first= intersect_ts.values().stream().findFirst().get();
			Timestamp first_meas_ts_intersect= first_meas_ts.getTimestamp(intersect_ts_first.getClock());
			return TimeUnit.convert(intersect_ts_first.getUnit(), TimeUnit.MICROSECOND, intersect_ts_first.getValue()-first_meas_ts_intersect.getValue());
		}
	}
	
	public int getFirstUsableMeasurementIndex() {
		if (measurements.isEmpty()) return -1;
		// With age pruning turned off, every measurement is usable.
		if (max_measurement_age_micros<=0) return 0;
		int mcount=measurements.size();
		TimestampCollection now_ts= Clock.getTimestamps();
		// Because registerMeasurement keeps the list in time order, the first measurement young
		// enough to keep means every later one is also kept. Returns -1 when all of them are too
		// old.
		for (int idx=0; idx<mcount;++idx) {
			// Age is judged only by the first timestamp of each measurement.
			Timestamp meas_ts= measurements.get(idx).getTimestamps().getTimestamps()[0];
			Timestamp now_ts_used= now_ts.getTimestamp(meas_ts.getClock()); //Current time on the clock of the measurement's first timestamp
			long diff_micros= TimeUnit.convert(now_ts_used.getUnit(), TimeUnit.MICROSECOND, now_ts_used.getValue()-meas_ts.getValue());
			// An age exactly equal to the limit is still kept.
			if (diff_micros<=max_measurement_age_micros)
				return idx;
		}
		return -1;
	}
	
	protected void pruneOldMeasurementsUnlocked() {
		int first_usable_idx=getFirstUsableMeasurementIndex();
		// If every measurement is too old, the whole list is emptied. Otherwise only the entries
		// before the first usable index are removed.
		if (first_usable_idx<0) {
			measurements.clear();
		} else {
			measurements.subList(0, first_usable_idx).clear();
		}
	}
	
	public void pruneOldMeasurements() {
		synchronized (lock) {
			pruneOldMeasurementsUnlocked();
		}
	}
	
	public void registerMeasurement(TimedValue<T> val) {
		Objects.requireNonNull(val);
		TimestampCollection item_ts= val.getTimestamps();
		// A measurement without timestamps could not be ordered or aged, so it is rejected before
		// taking the lock.
		if (item_ts.getCount()==0)
			throw new IllegalArgumentException("Cannot add measurement without timestamps!");
		
		synchronized (lock) {
			TimedValue<T> buffer_last_measurement= measurements.peekLast();
			
			//First do the measurement time sanity check
			if (buffer_last_measurement!=null) {
				TimestampCollection last_ts= buffer_last_measurement.getTimestamps();
				
				Map<String,Timestamp> common_clocks=item_ts.getClockIntersection(last_ts);
				// BOOT_NANOS is the preferred clock when both measurements have it. Otherwise any
				// shared clock is used, and if there is none, get() throws.
				Timestamp checkper= common_clocks.get("BOOT_NANOS");
				if (checkper==null) checkper= common_clocks.values().stream().findFirst().get();

				Timestamp item_checkper=checkper;
				Timestamp lastmeas_checkper=last_ts.getTimestamp(checkper.getClock());
				// A timestamp equal to the previous one is accepted. Only a timestamp that goes
				// backwards is rejected, which keeps the list sorted for the age pruning.
				if (item_checkper.getValue()<lastmeas_checkper.getValue())
					throw new IllegalArgumentException("Measurement is older than that of the last measurement");
			}
			if (max_measurements>0 && measurements.size()>=max_measurements) {
				// This removes enough entries that, after the add, the list is back at the cap.
				// For example, with a cap of 5 and 5 stored entries, remove_count is 0, one entry
				// is removed, and the add brings the count back to 5.
				int remove_count= measurements.size()-max_measurements;
				measurements.subList(0, remove_count+1).clear();
			}
			// Age pruning runs before the add, so the new value itself is never pruned here.
			pruneOldMeasurementsUnlocked();
			
			measurements.add(val);
		}
	}
	
	public boolean isEmpty() {
		synchronized (lock) {
			return measurements.isEmpty();
		}
	}
	
	public void registerMeasurement(T val) {
		// The empty string is only the name passed to the TimedValue wrapper. The timestamps come
		// from that wrapper, and the overload below rejects them if there are none.
		TimedValue<T> tval= new TimedValue<T>("");//This instance is used to make automatic time stamping easier
		tval.set(val);
		registerMeasurement(tval);
	}
	
	public TimestampCollection getFirstMeasurementTimestamps() {
		synchronized (lock) {
			TimedValue<T> first= measurements.peekFirst();
			if (first==null) return null;
			return first.getTimestamps();
		}
	}
	
	public TimestampCollection getLastMeasurementTimestamps() {
		synchronized (lock) {
			TimedValue<T> last= measurements.peekLast();
			if (last==null) return null;
			return last.getTimestamps();
		}
	}
	
	public double getWindowAverageMeasurementCountPerSecond(boolean prune) {
		synchronized (lock) {
			if (prune) pruneOldMeasurementsUnlocked();
			long dur_micros= getWindowDurationMicros();
			
			// Divides the count of measurements, not the number of gaps between them, by the span.
			// For example, 10 entries spread over 2,000,000 µs give 5.0. A span of 0, as with a
			// single entry, makes this a floating-point division by zero.
			return measurements.size()*1E6 / dur_micros;
		}
	}
	
	@Override
	public void notify(T obj) {
		registerMeasurement(obj);
	}

	public long getMaxMeasurementAgeMicros() {
		return max_measurement_age_micros;
	}

	public int getMaxMeasurements() {
		return max_measurements;
	}

	@Override
	public void notifyDone() {
		//Do nothing
	}

	public void setMaxMeasurementAgeMicros(long max_measurement_age_micros) {
		this.max_measurement_age_micros = max_measurement_age_micros;
	}
	
	public void setMaxMeasurements(int max_measurements) {
		this.max_measurements = max_measurements;
	}
}
