/*
 * Measures one interval with System.nanoTime. Each watch goes through three states: not started,
 * running and stopped. start and stop each take effect only once. On the first stop, every
 * registered observer receives an immutable StopWatchMeasurement. Because close calls stop, a
 * try-with-resources block reports the time spent inside it.
 */
package nl.zendefen.core.statistics.timing;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.core.framework.observable.ObservableBase;

public class StopWatch extends ObservableBase<StopWatch.StopWatchMeasurement> implements AutoCloseable {
	/**
	 * -1 means not started. Any value of 0 or more is a raw System.nanoTime reading, which only
	 * has meaning next to another reading.
	 */
	private long nanos_started=-1;
	private long nanos_stopped=-1;
	private final String tag;

	public StopWatch(String tag, IObserver<StopWatchMeasurement> onStop, boolean startImmediately) {
		this.tag=Objects.requireNonNull(tag);
		if (onStop!=null) registerObserver(onStop);
		if (startImmediately) start();
	}

	public StopWatch(String tag, boolean startImmediately) {
		this(tag, null, startImmediately);
	}
	
	public long getNanosecondsElapsed() {
		// A watch that was never started reports 0. A running watch reports live time up to now. A
		// stopped watch reports the frozen span between start and stop.
		if (nanos_started<0) return 0;
		if (nanos_stopped<0) return System.nanoTime()-nanos_started;
		return nanos_stopped-nanos_started;
	}

	public void start() {
		// Calling start again while already started has no effect, so the original start time is
		// kept.
		if (nanos_started<0) nanos_started= System.nanoTime();
	}

	public void stop() {
		if (nanos_stopped<0) {
			nanos_stopped= System.nanoTime();
			// A measurement object is only built when someone is listening for it.
			if (getObserverCount()>0)
				notifyObserversInternal(new StopWatchMeasurement(tag, nanos_started, nanos_stopped));
		}
	}

	public void reset() {
		// A running watch restarts from now and keeps running. A stopped or unstarted watch goes
		// back to the not-started state. In both cases the stop mark is cleared, so stop can
		// notify observers again.
		if (isRunning()) {
			nanos_started= System.nanoTime();
		} else nanos_started=-1;
		nanos_stopped =-1;
	}

	@Override
	public void close() throws Exception {
		stop();
	}
	
	@Override
	protected void finalize() {
		// Only a watch that was started and never stopped is reported, because its measurement can
		// no longer reach any observer.
		if (isStarted() && !isStopped())
			Logger.warning(tag, "StopWatch finalized before stop! Event will not be logged");
	}
	
	public String getTag() {
		return tag;
	}
	
	public boolean isRunning() {
		return nanos_started>=0 && nanos_stopped<0;
	}
	
	public boolean isStarted() {
		return nanos_started>=0;
	}
	
	public boolean isStopped() {
		return nanos_stopped>=0;
	}
	
	/**
	 * Carries the two raw nanoTime readings rather than a duration, so observers can compare the
	 * start and stop times of different watches.
	 */
	public static class StopWatchMeasurement {
		public final String tag;
		public final long nanos_start;
		public final long nanos_stop;
		public StopWatchMeasurement(String tag, long nanos_start, long nanos_stop) {
			this.tag=Objects.requireNonNull(tag);
			this.nanos_start=nanos_start;
			this.nanos_stop=nanos_stop;
		}
		
		public long getElapsedTimeNanos() {
			return nanos_stop-nanos_start;
		}
	}
}
