/*
 * Declares the contract for something that supplies GpsFix values, either by polling the latest
 * one or by registering an observer that a close handle removes.
 */
package nl.zendefen.multicam.telemetry;

/**
 * Generic producer of {@link GpsFix} snapshots.
 */
public interface TelemetrySource {

  /** Most recent fix; never {@code null}. Returns {@link GpsFix#ZERO} when empty. */
  GpsFix latestFix();

  /**
   * Subscribe to incoming fixes. Closing the returned handle unsubscribes.
   */
  AutoCloseable subscribe(GpsFixObserver observer);

  /**
   * Whether this source currently produces fixes. Defaults to {@code true}.
   */
  default boolean providesFixes() {
    return true;
  }

  /** Observer callback. May fire on any thread. */
  interface GpsFixObserver {
    void onFix(GpsFix fix);
  }
}
