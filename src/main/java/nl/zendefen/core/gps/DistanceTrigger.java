/*
 * Decides, for a stream of GNSS positions, when the movement since the last accepted position
 * reaches a threshold. Each submitted position is converted to radians and compared by Haversine
 * distance with the stored reference. On a trigger, the reference moves to the new position and
 * the counters advance. The reference, the latest position and the statistics are plain fields
 * updated without any locking.
 */
package nl.zendefen.core.gps;

import java.util.Objects;

import nl.zendefen.core.gps.math.Haversine;
import nl.zendefen.core.math.AngleUnit;

/**
 * Keeps track of submitted GNSS positions and triggers every time the distance
 * between the previous trigger and the most recent reported input position
 * is at least a certain configurable limit.
 */
public class DistanceTrigger {
  /**
   * This default is always overwritten by the constructor through setMinDistanceMeters.
   */
  private double cfg_min_dist_meters = 5;           // minimum distance between two triggers
  private boolean cfg_initial_trigger = true;       // set to true to also trigger the *first* submitted location
  private WGS84 last_trigger = null;                // reference position for the last trigger
  private WGS84 last_pos = null;                    // the last submitted position
  private long stat_trigger_count = 0;              // the number of triggers we have reported since instantiation.
  private double stat_dist_recorded_meters = 0;     // the cumulative distance recorded between triggers.

  /**
   * Creates a new DistanceTrigger.
   *
   * @param minDistanceMeters       The minimum distance between the last positions to trigger a new report, in meters.
   * @param initialTriggerEnabled   Set to true to trigger the first submitted location.
   */
  public DistanceTrigger(double minDistanceMeters, boolean initialTriggerEnabled) {
    setMinDistanceMeters(minDistanceMeters);
    setEnableInitialTrigger(initialTriggerEnabled);
  }


  /**
   * @param minDistanceMeters the minimum trigger distance in meters, zero or greater
   */
  public void setMinDistanceMeters(double minDistanceMeters) {
    // Zero is allowed and makes every submission trigger, since any distance is at least zero.
    if (minDistanceMeters < 0)
      throw new IllegalArgumentException("Minimum trigger distance must be zero or greater!");

    this.cfg_min_dist_meters = minDistanceMeters;
  }

  /**
   * Submits a location to the trigger.
   *
   * @param location The current location.
   * @return True if the location triggered the call, false otherwise.
   */
  public boolean submitLocation(WGS84 location) {
    Objects.requireNonNull(location);
    // Computed before last_trigger is set below, so it is true only for the very first submission
    // and only while the initial trigger is enabled.
    boolean internal_trigger = (last_trigger == null) && cfg_initial_trigger;

    // Positions are stored in radians, so the reference and the latest position share one unit for
    // Haversine.
    if (location.unit != AngleUnit.RADIANS)
      location = location.convertTo(AngleUnit.RADIANS);

    last_pos = location;

    // With the initial trigger disabled, the first position becomes the reference without
    // triggering. Its distance to itself is 0, so it triggers only when the minimum distance is 0.
    if (last_trigger == null)
      last_trigger = location;

    if (!internal_trigger) {
      double dist = Haversine.calculateDistanceM(last_trigger, last_pos);
      if (dist < cfg_min_dist_meters) {
        // Not yet triggering.
        return false;
      } else {
        // Only the distance of non-initial triggers is summed, and the initial trigger adds
        // nothing. Example: with a minimum of 5 and the reference at A, positions 3 m and then 6 m
        // from A give false and then true, adding 6 to the total.
        stat_dist_recorded_meters += dist;
      }
    }

    // If we reached here, then either internal_trigger=true, or (dist >= cfg_min_dist_meters)
    // and we have a new trigger. We already added the last triggered distance to the statistics, so
    // just need to increment the trigger count and set the new reference point.
    stat_trigger_count++;
    // Moving the reference means the next distance is measured from here, not from the first
    // position.
    last_trigger = location;
    return true;
  }

  /**
   * Gets the distance in meters between the last trigger and the current location.
   *
   * @return The distance or 0 if either the last trigger or the last position has not been set.
   */
  public double getDistanceSinceLastMeters() {
    // Both stay null until the first submission.
    if (last_trigger == null || last_pos == null)
      return 0;

    return Haversine.calculateDistanceM(last_trigger, last_pos);
  }

  /**
   * Gets whether the initial trigger is enabled.
   */
  public boolean getEnableInitialTrigger() {
    return cfg_initial_trigger;
  }

  /**
   * Gets the currently configured minimum trigger distance in meters.
   */
  public double getMinDistanceMeters() {
    return cfg_min_dist_meters;
  }

  /**
   * Gets the cumulative distance in meters recorded since the introduction of this DistanceTrigger.
   */
  public double getRecordedDistanceMeters() {
    return stat_dist_recorded_meters;
  }

  /**
   * Gets the number of times the trigger has reported.
   */
  public long getTriggerCount() {
    return stat_trigger_count;
  }

  /**
   * Configures whether to initially trigger upon the very first consumed position.
   *
   * @param enableInitialTrigger true to trigger on the first submitted position
   */
  public void setEnableInitialTrigger(boolean enableInitialTrigger) {
    this.cfg_initial_trigger = enableInitialTrigger;
  }
}
