/*
 * Wraps Android's boot-relative elapsed clock, which keeps counting through deep sleep, as a Clock
 * in two resolutions. Each factory binds a fixed ID, a description, a unit and a lambda that reads
 * SystemClock, and getNow wraps the current reading in a Timestamp tagged with this clock and that
 * unit.
 */
package nl.zendefen.android.timing.clocks;

import android.os.SystemClock;

import java.util.Objects;

import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.Timestamp;
import nl.zendefen.core.timing.clocks.Clock;

public class ElapsedRealTime
        extends Clock {

    /**
     * Deferred reader for the raw counter, so one class serves both resolutions and getNow never
     * has to branch on the unit.
     */
    private interface IValueProvider {
        long getValue();
    }

    public static final String ID_NANOS = "ANDROID_SYSCLOCK_ELAPSED_NANOS";
    private static final String DESC_NANOS = "Nanoseconds since boot, including time spent in sleep";
    public static ElapsedRealTime getNanoseconds() {
        return new ElapsedRealTime(ID_NANOS,
                () -> SystemClock.elapsedRealtimeNanos(),
                TimeUnit.NANOSECOND,
                DESC_NANOS
        );
    }

    public static final String ID_MILLIS = "ANDROID_SYSCLOCK_ELAPSED_MILLIS";
    private static final String DESC_MILLIS = "Milliseconds since boot, including time spent in sleep";
    public static ElapsedRealTime getNormal() {
        return new ElapsedRealTime(ID_MILLIS,
                () -> SystemClock.elapsedRealtime(),
                TimeUnit.MILLISECOND,
                DESC_MILLIS
        );
    }

    private final IValueProvider value_provider;
    private final TimeUnit unit;

    /**
     * Private, so instances come only from the two factories; a null id, provider or unit fails at
     * once with NullPointerException, while description is passed on unchecked.
     */
    private ElapsedRealTime(String id, IValueProvider value_provider, TimeUnit unit, String description) {
        super(Objects.requireNonNull(id), description);
        this.value_provider = Objects.requireNonNull(value_provider);
        this.unit = Objects.requireNonNull(unit);
    }

    @Override
    public Timestamp getNow() {
        return new Timestamp(this, unit, value_provider.getValue());
    }

    /**
     * Both accuracy and precision report -1, a value no real nanosecond duration can take.
     */
    @Override
    public long getAccuracyNanos() {
        return -1;
    }

    @Override
    public long getPrecisionNanos() {
        return -1;
    }

    @Override
    public TimeUnit getUnit() {
        return unit;
    }
}
