/*
 * Maps the capture time of a telemetry sample (System.nanoTime) onto the video PTS clock of a
 * GoProMuxSink, relative to the first written video frame. decide() finds out from the first
 * drained frame whether the encoder PTS runs on CLOCK_MONOTONIC or CLOCK_BOOTTIME (the frame is
 * at most slackUs old on the right clock; when both fit, the camera's sensor timestamp source
 * breaks the tie) and otherwise anchors the first frame at its drain time. virtual() maps through
 * a FrameClock installed by a synthetic frame source. An anchor is immutable.
 */
package nl.zendefen.multicam.telemetry;

import java.util.Locale;

public final class GpmfClockAnchor {

  /** Clock the encoder PTS was found to run on. */
  public enum Domain { MONOTONIC, BOOTTIME, FALLBACK, VIRTUAL }

  /** Frame clock of a synthetic source: the encoder PTS (us) of a System.nanoTime instant. */
  public interface FrameClock {
    long ptsUsAt(long monotonicNs);
  }

  private final Domain domain;
  private final long firstVideoPtsUs;
  /** Added to a capture time to put it on the encoder's clock (MONOTONIC/BOOTTIME/FALLBACK). */
  private final long offsetNs;
  private final boolean ambiguous;
  private final FrameClock clock;

  private GpmfClockAnchor(Domain domain, long firstVideoPtsUs, long offsetNs, boolean ambiguous,
                          FrameClock clock) {
    this.domain = domain;
    this.firstVideoPtsUs = firstVideoPtsUs;
    this.offsetNs = offsetNs;
    this.ambiguous = ambiguous;
    this.clock = clock;
  }

  /**
   * @param firstVideoPtsUs   encoder PTS of the first written frame
   * @param firstVideoMonoNs  System.nanoTime when that frame was drained
   * @param elapsedRealtimeNs boottime read right after firstVideoMonoNs
   * @param drainMonoNs       System.nanoTime the fallback anchors the first frame at
   * @param slackUs           how old the first frame may be on the clock it runs on
   * @param sensorTsRealtime  camera timestamps on boottime (true), monotonic (false), unknown (null)
   */
  public static GpmfClockAnchor decide(long firstVideoPtsUs, long firstVideoMonoNs,
                                       long elapsedRealtimeNs, long drainMonoNs, long slackUs,
                                       Boolean sensorTsRealtime) {
    boolean monoFits = Math.abs(firstVideoMonoNs / 1000L - firstVideoPtsUs) <= slackUs;
    boolean bootFits = Math.abs(elapsedRealtimeNs / 1000L - firstVideoPtsUs) <= slackUs;
    long bootMinusMonoNs = elapsedRealtimeNs - firstVideoMonoNs;
    if (monoFits && bootFits) {
      boolean boot = Boolean.TRUE.equals(sensorTsRealtime);
      return new GpmfClockAnchor(boot ? Domain.BOOTTIME : Domain.MONOTONIC, firstVideoPtsUs,
              boot ? bootMinusMonoNs : 0L, true, null);
    }
    if (monoFits) return new GpmfClockAnchor(Domain.MONOTONIC, firstVideoPtsUs, 0L, false, null);
    if (bootFits) {
      return new GpmfClockAnchor(Domain.BOOTTIME, firstVideoPtsUs, bootMinusMonoNs, false, null);
    }
    return new GpmfClockAnchor(Domain.FALLBACK, firstVideoPtsUs,
            firstVideoPtsUs * 1000L - drainMonoNs, false, null);
  }

  /** Anchor for a synthetic source whose frame clock is known exactly. */
  public static GpmfClockAnchor virtual(long firstVideoPtsUs, FrameClock clock) {
    return new GpmfClockAnchor(Domain.VIRTUAL, firstVideoPtsUs, 0L, false, clock);
  }

  /** Video PTS (us, first frame = 0) of a sample captured at System.nanoTime {@code capturedNs}. */
  public long toVideoPtsUs(long capturedNs) {
    if (clock != null) return clock.ptsUsAt(capturedNs) - firstVideoPtsUs;
    return Math.floorDiv(capturedNs + offsetNs, 1000L) - firstVideoPtsUs;
  }

  public Domain domain() { return domain; }

  public boolean isFallback() { return domain == Domain.FALLBACK; }

  public boolean isAmbiguous() { return ambiguous; }

  public String describe() {
    return String.format(Locale.US, "anchor=%s, firstVideoPtsUs=%d, offsetUs=%d%s", domain,
            firstVideoPtsUs, offsetNs / 1000L, ambiguous ? " (ambiguous)" : "");
  }
}
