/*
 * Reports problems and recoveries of a resolved GPS source to a listener. start subscribes a
 * GpsSourceMonitor to the telemetry source and reports an unknown source at once; after that the
 * caller calls poll with the current monotonic time, and the monitor's state decides whether a
 * problem or a recovery is emitted. problemRaised ties the two paths together so that each problem
 * episode is reported once and each recovery follows a reported problem. close releases the
 * subscription and can be called more than once.
 */
package nl.zendefen.multicam.mms;

import nl.zendefen.multicam.telemetry.GpsSourceMonitor;
import nl.zendefen.multicam.telemetry.TelemetrySource;

/**
 * GPS-source liveness watch.
 *
 * <p>Behavior:
 * <ul>
 *   <li>An <em>unknown</em> source ({@link GpsSourceChoices.Status#UNKNOWN}) is reported as a
 *       problem once at start; if fixes arrive later the recovered message is emitted.</li>
 *   <li>A <em>resolved</em> source that delivers no fixes within the grace window is reported
 *       once; when fixes resume the recovered message resets the cycle.</li>
 * </ul>
 *
 * <p>Lifecycle: create after GPS resolution, {@link #poll} periodically, and {@link #close}
 * when the GPS dependency ends.
 */
final class GpsSourceWatch implements AutoCloseable {

    /** Grace window for a source before "no positions" is reported. */
    static final long GRACE_NANOS = 5_000_000_000L;

    /** Status callback of a watch. */
    interface Listener {
        /** A fresh problem episode. */
        void onProblem(String message);

        /** Fixes are flowing again after a problem. */
        void onRecovered(String message);
    }

    private final GpsSourceChoices.Resolution resolution;
    private final Listener listener;
    private final GpsSourceMonitor monitor;

    /**
     * Null until subscribe succeeds, and set back to null by close.
     */
    private AutoCloseable subscription;
    /**
     * Set by start for an unknown source and by poll; a recovery is emitted only while this is
     * true.
     */
    private boolean problemRaised;

    private GpsSourceWatch(GpsSourceChoices.Resolution resolution,
                           Listener listener, GpsSourceMonitor monitor) {
        this.resolution = resolution;
        this.listener = listener;
        this.monitor = monitor;
    }

    /**
     * Starts a watch for {@code resolution}, or returns {@code null} when none is needed
     * (no GPS source configured). Subscribes to the source right away; an unknown source is
     * reported as a problem immediately.
     *
     * @param startNanos monotonic time when the GPS dependency starts
     */
    static GpsSourceWatch start(GpsSourceChoices.Resolution resolution,
                                TelemetrySource source, Listener listener,
                                long startNanos) {
        // Callers must handle the null return when no source is configured.
        if (resolution.status == GpsSourceChoices.Status.NONE) {
            return null;
        }
        // The grace window is measured from startNanos, which must come from the same monotonic
        // clock as the later poll times.
        GpsSourceWatch watch = new GpsSourceWatch(resolution, listener,
                new GpsSourceMonitor(startNanos, GRACE_NANOS));
        try {
            // Fixes flow from the source straight into the monitor; the watch itself only reads
            // the monitor's state in poll.
            watch.subscription = source.subscribe(watch.monitor::onFix);
        } catch (RuntimeException e) {
            // without a subscription no fixes arrive, which the monitor reports as no positions
            if (resolution.status == GpsSourceChoices.Status.UNKNOWN) {
                watch.problemRaised = true;
                listener.onProblem("GPS source '" + resolution.stored
                        + "' is not available (" + resolution.note
                        + "); GoPro metadata will contain no coordinates");
            }
            return watch;
        }
        // Because problemRaised starts true for an unknown source, a later NO_POSITIONS poll does
        // not report again, while the first OK poll emits a recovery.
        if (resolution.status == GpsSourceChoices.Status.UNKNOWN) {
            watch.problemRaised = true;
            listener.onProblem("GPS source '" + resolution.stored
                    + "' is not available (" + resolution.note
                    + "); GoPro metadata will contain no coordinates");
        }
        return watch;
    }

    /** Evaluates the watch once at {@code nowNanos}. */
    void poll(long nowNanos) {
        GpsSourceMonitor.State state = monitor.evaluate(nowNanos);
        // Example: with the 5-second grace window, a resolved source with no fixes reports once
        // when the monitor first returns NO_POSITIONS; an OK poll then emits the recovery and
        // re-arms the report.
        if (state == GpsSourceMonitor.State.NO_POSITIONS && !problemRaised) {
            problemRaised = true;
            listener.onProblem("GPS source '" + resolution.stored
                    + "' delivers no positions; GoPro metadata will contain no coordinates");
        } else if (state == GpsSourceMonitor.State.OK && problemRaised) {
            problemRaised = false;
            listener.onRecovered("GPS source '" + resolution.stored + "' delivers positions");
        }
    }

    /** Closes the source subscription. Idempotent; swallows errors. */
    @Override
    public void close() {
        // The field is cleared before closing, so a second close, or one after a failed close,
        // does nothing.
        AutoCloseable sub = subscription;
        subscription = null;
        if (sub != null) {
            try {
                sub.close();
            } catch (Exception ignored) {
            }
        }
    }
}
