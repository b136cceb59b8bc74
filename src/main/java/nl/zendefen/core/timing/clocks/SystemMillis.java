/*
 * Clock of the wall-clock Unix time in milliseconds (System.currentTimeMillis). It jumps when the
 * system time is set.
 */
package nl.zendefen.core.timing.clocks;

import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.Timestamp;

public class SystemMillis extends Clock {
    public static final String ID = "SYSTEM_MILLIS";

    public SystemMillis() {
        super(ID, "Milliseconds since the Unix epoch (UTC), system wall clock");
    }

    @Override
    public Timestamp getNow() {
        return new Timestamp(this, TimeUnit.MILLISECOND, System.currentTimeMillis());
    }

    /** Unknown */
    @Override
    public long getAccuracyNanos() {
        return -1;
    }

    @Override
    public long getPrecisionNanos() {
        return 1_000_000;
    }

    @Override
    public TimeUnit getUnit() {
        return TimeUnit.MILLISECOND;
    }
}
