/*
 * Clock of the nanoseconds since boot, including time spent in deep sleep (Android's
 * SystemClock.elapsedRealtimeNanos). Its id "BOOT_NANOS" is the clock Window prefers when it
 * orders measurements.
 */
package nl.zendefen.core.timing.clocks;

import android.os.SystemClock;

import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.Timestamp;

public class BootTime extends Clock {
    public static final String ID = "BOOT_NANOS";

    public BootTime() {
        super(ID, "Nanoseconds since boot, including time spent in sleep");
    }

    public static long getNanosSinceBoot() {
        return SystemClock.elapsedRealtimeNanos();
    }

    @Override
    public Timestamp getNow() {
        return new Timestamp(this, TimeUnit.NANOSECOND, getNanosSinceBoot());
    }

    /** Unknown */
    @Override
    public long getAccuracyNanos() {
        return -1;
    }

    @Override
    public long getPrecisionNanos() {
        return 1;
    }

    @Override
    public TimeUnit getUnit() {
        return TimeUnit.NANOSECOND;
    }
}
