/*
 * Feeds the fixes of one TelemetrySource into a GoProMuxSink's GPMF track for one recording.
 * start() hands over the fix the source holds at that moment and then every fix it delivers, each
 * stamped with its capture time (System.nanoTime) but never earlier than the recording start, so
 * a position held when recording began is placed at the start. stop() unsubscribes and must run
 * before the sink stops; fixes arriving after it are dropped.
 */
package nl.zendefen.multicam.telemetry;

import nl.zendefen.core.Logger;
import nl.zendefen.multicam.workers.camera.GoProMuxSink;

public final class GpmfSampler {

  private static final String LOG_TAG = "GpmfSampler";

  private final GoProMuxSink sink;
  private final TelemetrySource source;
  private final long startNanos;
  private volatile boolean running;
  private AutoCloseable subscription;

  public GpmfSampler(GoProMuxSink sink, TelemetrySource source, long startNanos) {
    this.sink = sink;
    this.source = source;
    this.startNanos = startNanos;
  }

  public synchronized void start() {
    running = true;
    GpsFix held = source.latestFix();
    if (held != GpsFix.ZERO) submit(held);
    subscription = source.subscribe(this::submit);
  }

  public synchronized void stop() {
    running = false;
    AutoCloseable sub = subscription;
    subscription = null;
    if (sub == null) return;
    try {
      sub.close();
    } catch (Exception e) {
      Logger.warning(LOG_TAG, "unsubscribe failed: " + e.getMessage());
    }
  }

  private void submit(GpsFix fix) {
    if (!running || fix == null) return;
    // ZERO carries no capture time; it stands for "no position" at the moment it arrives.
    long capturedNs = fix == GpsFix.ZERO ? System.nanoTime() : fix.capturedMonotonicNs;
    sink.submitTelemetry(fix, Math.max(capturedNs, startNanos));
  }
}
