/*
 * Clock of the JVM's monotonic nanosecond counter (System.nanoTime), whose origin is arbitrary:
 * only differences between its readings mean something.
 */
package nl.zendefen.core.timing.clocks;

import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.Timestamp;

public class SystemNanoTime extends Clock {
    public static final String ID = "SYSTEM_NANOS";

    public SystemNanoTime() {
        super(ID, "Nanoseconds of the JVM's monotonic timer (arbitrary origin)");
    }

    @Override
    public Timestamp getNow() {
        return new Timestamp(this, TimeUnit.NANOSECOND, System.nanoTime());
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
