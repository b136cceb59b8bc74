/*
 * Defines the abstract clock type: each subclass supplies timestamps, a unit, a precision and an
 * accuracy. Also keeps a registry of clocks that is filled once, when the class is first loaded.
 * The static initializer first initializes the common API. It then registers three
 * platform-agnostic clocks, followed by whatever clocks the platform's system time API reports.
 * getTimestamps reads every registered clock in registration order into one collection. If
 * platform registration fails, the failure is only logged, and the registry keeps whatever was
 * added before it.
 */
package nl.zendefen.core.timing.clocks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import nl.zendefen.core.API;
import nl.zendefen.core.Logger;
import nl.zendefen.core.platform.IPlatform;
import nl.zendefen.core.platform.ISystemTimeApi;
import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.Timestamp;
import nl.zendefen.core.timing.TimestampCollection;

public abstract class Clock {
  private static final String logtag = "ClockBase";
  /**
   * Filled only by the static initializer below. Callers get an array copy from
   * getWellknownClocks, so they can't change the list.
   */
  private static final ArrayList<Clock> wellKnownClocks = new ArrayList<>();
  private final String id;
  private final String description;

  /**
   * Gets a clock provider for the unix timestamp in milliseconds.
   * @return a Clock object
   */
  public static Clock systemMillis() {
    // Returns a new instance on every call, so it is a different object from the one registered in
    // the static initializer.
    return new SystemMillis();
  }

  /**
   * Gets a clock provider for the system timestamp in nanoseconds.
   * @return a Clock object
   */
  public static Clock systemNanos() {
    return new SystemNanoTime();
  }

  /**
   * Gets a clock provider for the elapsed time since boot in nanoseconds.
   * @return a Clock object
   */
  public static Clock elapsedSinceBoot() {
    return new BootTime();
  }

  /**
   * Gets a list of well-known clocks (platform-agnostic and platform-specific)
   * @return Array of clocks
   */
  public static Clock[] getWellknownClocks() {
    return wellKnownClocks.toArray(new Clock[0]);
  }

  protected Clock(String id, String description) {
    // A null id or description throws NullPointerException here, which is what lets the getters
    // promise non-null results.
    this.id = Objects.requireNonNull(id);
    this.description = Objects.requireNonNull(description);
  }

  /**
   * Snapshots all well-known clocks, returns collection with timestamps.
   * @return TimestampCollection object
   */
  public static TimestampCollection getTimestamps() {
    TimestampCollection coll = new TimestampCollection();

    // Calls getNow on each clock in registration order and passes each result to setTimestamp on
    // the collection.
    for(Clock clock: wellKnownClocks) {
      coll.setTimestamp(clock.getNow());
    }

    return coll;
  }

  public abstract long getAccuracyNanos();

  /**
   * A descriptive string about the clock. Always non-null.
   * @return Clock description
   */
  public String getDescription() {
    return description;
  }

  /**
   * An identifier string to uniquely identify the clock. Always non-null.
   * @return Clock ID
   */
  public String getId() {
    return id;
  }

  /**
   * Clock implementations may return the same timestamp repeatedly when the precision of the clock is not enough.
   * A monotonous clock should never return a timestamp that is *lower* than a timestamp it provided before.
   * @return A new timestamp in the native unit of the clock.
   */
  public abstract Timestamp getNow();

  /**
   * Returns the precision of the clock in nanoseconds.
   * @return Precision in ns
   */
  public abstract long getPrecisionNanos();

  /**
   * Gets the time unit used by the timestamps in this clock.
   * @return TimeUnit object
   */
  public abstract TimeUnit getUnit();

  static {

    // First initialize the common api
    try {
      API.initialize();
    } catch (IOException e) {
      // The IOException is only logged, so clock registration still goes ahead even if API
      // initialization failed.
      Logger.error(logtag, e.toString());
    }

    Logger.debug(logtag, "Registering (from a Java-perspective) platform-agnostic clock providers");

    // The agnostic clocks are added before any platform lookup, so they stay registered even when
    // the try block below fails.
    wellKnownClocks.add( systemMillis() );
    wellKnownClocks.add( systemNanos() );
    wellKnownClocks.add( elapsedSinceBoot() );

    try {
      Logger.debug(logtag, "Registering (from a Java-perspective) platform-specific clock providers");
      IPlatform platform = API.getPlatform();

      // These throws jump to the catch below, which only logs the message, leaving just the
      // agnostic clocks registered.
      if( platform == null ) throw new Exception("Platform API not implemented for this platform!");

      ISystemTimeApi api = platform.getSystemTimeApi();

      if( api == null ) throw new Exception("Platform API for this platform does not implement the system time sub-api!");

      Clock[] clocks = api.getPlatformClocks();

      // A null array from getPlatformClocks would throw here and also end up in the catch. Any
      // clocks added before such an exception stay registered.
      for (Clock c : clocks) {
        Logger.debug(logtag, "Registering platform clock: " + c.getId());

        wellKnownClocks.add(c);
      }

    } catch (Exception e) {
      Logger.error(logtag, "Failed to register platform-specific clock providers! " + e.toString());
    }

  }
}
