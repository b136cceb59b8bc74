/*
 * Polls a Clock to decide whether a TimeDelta interval has passed since the last reset. It does
 * not run on its own: callers must call tick or hasElapsed repeatedly. When the interval has
 * elapsed, tick runs the optional callback and then restarts the interval from the current time.
 * The constructors without a clock use Clock.systemNanos().
 */
package nl.zendefen.core.timing;

import java.util.Objects;

import nl.zendefen.core.framework.delegates.Action;
import nl.zendefen.core.timing.clocks.Clock;

public class Timer {
	private Clock clock;
	private TimeDelta interval;
	private Timestamp lastTime;
	private Action callback;
	
	public Timer(Clock clock, TimeDelta interval, Action callback) {
		this.clock=Objects.requireNonNull(clock);
		this.interval=Objects.requireNonNull(interval);
		// The first interval is counted from construction time.
		this.lastTime= clock.getNow();
		this.callback= callback;
	}
	
	public Timer(Clock clock, TimeDelta interval) {
		this(clock, interval, null);
	}
	
	public Timer(TimeDelta interval, Action callback) {
		this(Clock.systemNanos(), interval, callback);
	}
	
	public Timer(TimeDelta interval) {
		this(interval, null);
	}
	
	public Timer(long interval, TimeUnit unit, Action callback) {
		this(new TimeDelta(interval, unit), callback);
	}
	
	public Timer(long interval, TimeUnit unit) {
		this(interval, unit, null);
	}
	
	public Timer(long interval, Action callback) {
		// A bare long interval is taken to be in microseconds.
		this(new TimeDelta(interval, TimeUnit.MICROSECOND), callback);
	}
	
	public Timer(long interval) {
		// The cast chooses Timer(long, Action) over Timer(long, TimeUnit), since a plain null
		// would fit both.
		this(interval, (Action) null);
	}
	
	public void setInterval(TimeDelta nu) {
		this.interval=Objects.requireNonNull(nu);
	}
	
	public void reset() {
		this.lastTime=clock.getNow();
	}
	
	public void tick() throws Exception {
		if (hasElapsed()) {
			if (callback!=null) callback.invoke();
			// The reset happens after the callback returns, so time spent in the callback does not
			// count toward the next interval. If the callback throws, no reset happens and the
			// next tick fires again.
			reset();
		}
	}
	
	public boolean hasElapsed(boolean reset_if_elapsed) {
		Timestamp t_now=clock.getNow();
		// The interval is converted into the clock's unit on every call, so setInterval takes
		// effect at the next check.
		long itvl_clockunits= TimeUnit.convert(interval.getUnit(), clock.getUnit(), interval.getValue());
		
		// Reaching the interval exactly counts as elapsed.
		boolean elapsed= t_now.getValue()-lastTime.getValue()>=itvl_clockunits;
		if (elapsed && reset_if_elapsed) reset();
		return elapsed;
	}
	
	public boolean hasElapsed() {
		return hasElapsed(false);
	}

	public Clock getClock() {
		return clock;
	}

	public TimeDelta getInterval() {
		return interval;
	}
	
	public Timestamp getLastReset() {
		return lastTime;
	}

	public void setCallback(Action doOnInterval) {
		this.callback= doOnInterval;
	}
}
