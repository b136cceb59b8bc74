/*
 * The single ingress filter of the GPMF track: every telemetry sample, early or live, passes
 * admit() before it is written. A fix already written (same capture time) is dropped; a sample
 * more than the window before the video start, or more than the window behind the last written
 * sample, is stale and dropped; anything else is written at its PTS, moved just past the last
 * written sample when needed, so the track's PTS starts at 0 or later and strictly increases.
 * Not synchronized: the sink calls it under its muxer lock.
 */
package nl.zendefen.multicam.telemetry;

public final class GpmfSampleGate {

  private final long windowUs;
  private long lastPtsUs = -1;
  private long lastCapturedNs;
  private boolean admittedFix;

  public GpmfSampleGate(long windowUs) {
    this.windowUs = windowUs;
  }

  /** @return the PTS (us) to write the sample at, or -1 to drop it */
  public long admit(boolean zero, long capturedNs, long ptsUs) {
    // ZERO placeholders carry no capture identity, so only real fixes are deduplicated.
    if (!zero && admittedFix && capturedNs == lastCapturedNs) return -1;
    if (ptsUs < -windowUs || ptsUs < lastPtsUs - windowUs) return -1;
    long ts = Math.max(ptsUs, lastPtsUs + 1);
    lastPtsUs = ts;
    if (!zero) {
      lastCapturedNs = capturedNs;
      admittedFix = true;
    }
    return ts;
  }
}
