/*
 * Tracks whether any fix with usable coordinates has arrived since a start time, and reports OK,
 * WAITING or NO_POSITIONS against a grace period. onFix and evaluate synchronize on the monitor
 * and share one sticky flag. isRealFix is a static check that needs no instance.
 */
package nl.zendefen.multicam.telemetry;

/**
 * Detects "this device produces no positioning at all" so the UI can surface
 * a persistent warning, distinguishing it from "no real fix acquired yet".
 *
 * Threadsafe: {@link #onFix(GpsFix)} may be called from any thread and
 * {@link #evaluate} from another. State is internal-locked.
 */
public final class GpsSourceMonitor {

  /** Result of an evaluation. */
  public enum State {
    /** No real fix observed yet but grace period hasn't expired. */
    WAITING,
    /** A real fix has been observed at least once. */
    OK,
    /** Grace period elapsed without observing a real fix. */
    NO_POSITIONS
  }

  private final long graceNanos;
  private final long startNanos;

  /**
   * Once set it is never cleared, so after one real fix evaluate always returns OK.
   */
  private boolean realFixSeen;

  /**
   * @param startNanos  monotonic time at which monitoring started
   * @param graceNanos  how long to wait for a real fix before declaring
   *                    {@link State#NO_POSITIONS}
   */
  public GpsSourceMonitor(long startNanos, long graceNanos) {
    this.startNanos = startNanos;
    this.graceNanos = graceNanos;
  }

  /**
   * Records a fix observation. Idempotent; callers can invoke for every
   * snapshot. A fix counts as "real" per {@link #isRealFix}.
   */
  public synchronized void onFix(GpsFix fix) {
    if (isRealFix(fix)) {
      realFixSeen = true;
    }
  }

  /**
   * Predicate for "this fix carries actual position data". Excludes:
   * <ul>
   *   <li>{@code null}</li>
   *   <li>NaN lat/lon</li>
   *   <li>lat/lon outside the valid coordinate range</li>
   *   <li>0,0 (the "no signal" sentinel)</li>
   * </ul>
   */
  public static boolean isRealFix(GpsFix fix) {
    if (fix == null) return false;
    double lat = fix.latDeg;
    double lon = fix.lonDeg;
    if (Double.isNaN(lat) || Double.isNaN(lon)) return false;
    // Rejects out-of-range values, for example lat 91.0 or lon -180.5.
    if (Math.abs(lat) > 90.0 || Math.abs(lon) > 180.0) return false;
    // Rejects only the exact pair 0,0; a fix at lat 0, lon 5 counts as real.
    return lat != 0.0 || lon != 0.0;
  }

  /** Returns the current state given the monotonic clock value {@code nowNanos}. */
  public synchronized State evaluate(long nowNanos) {
    if (realFixSeen) return State.OK;
    // For example start 1000, grace 5000 and now 6000 gives elapsed 5000, which is NO_POSITIONS
    // because the test is inclusive; a now earlier than start gives a negative elapsed and
    // WAITING.
    long elapsed = nowNanos - startNanos;
    return (elapsed >= graceNanos) ? State.NO_POSITIONS : State.WAITING;
  }
}
