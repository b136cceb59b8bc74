/*
 * Maps the numeric solution status of an Applanix receiver to named constants. It also classifies
 * each status as differential, RTK or RTK fixed, and maps it to the closest NMEA GPS quality.
 * Numbers are turned into constants through fromValue, which never returns null.
 */
package nl.zendefen.core.gps.applanix.enums;

import nl.zendefen.core.nmea.enums.GPSQuality;

public enum GNSSSolutionStatus {
  /**
   * Returned by fromValue for any number without a matching constant.
   */
  Unknown(-1),
  NoDataFromReceiver(0),
  HorizontalCA(1),                  // Single point with 2D position.
  ThreeDimensionCA(2),              // Single point with 3D position.
  HorizontalDGPS(3),                // Differentially corrected single point solution with 2D position.
  ThreeDimensionDGPS(4),            // Differentially corrected single point solution with 3D position.
  FloatRTK(5),                      // RTK float ambiguity position solution
  IntegerWideLaneRTK(6),            // RTK integer ambiguity solution with wide-lane ambiguity resolution
  IntegerNarrowLaneRTK(7),          // RTK integer ambiguity solution with narrow-lane ambiguity resolution
  ConvergingPPP(8),                 // Precise Point Positioning (PPP) solution that is still converging.
  ConvergedPPP(9);                  // Precise Point Positioning (PPP) solution that has converged.


  public final int value;

  GNSSSolutionStatus(int value) {
    this.value = value;
  }

  /**
   * Linear search over all constants. Any unmatched number, such as 10 or -5, maps to Unknown, and
   * -1 maps to Unknown through its own value.
   */
  public static GNSSSolutionStatus fromValue(int value) {
    for (GNSSSolutionStatus s : GNSSSolutionStatus.values())
      if (s.value == value)
        return s;

    return GNSSSolutionStatus.Unknown;
  }

  /**
   * Checks whether this solution status denotes a differential fix (including RTK solutions).
   *
   * @return true if differential, false otherwise.
   */
  public boolean isDifferential() {
    // PPP solutions are not counted as differential here, although getNMEAQualityEquivalent maps
    // them to the differential and RTK float qualities.
    return this == HorizontalDGPS || this == ThreeDimensionDGPS || isRTK();
  }

  /**
   * Gets the NMEA GPS Quality most closely corresponding to this GNSS Solution Status.
   *
   * @return the closest NMEA GPS quality
   */
  public GPSQuality getNMEAQualityEquivalent() {
    switch (this) {
      case NoDataFromReceiver:
        return GPSQuality.NoFix;
      case HorizontalCA:
      case ThreeDimensionCA:
        return GPSQuality.SinglePoint;
      case HorizontalDGPS:
      case ThreeDimensionDGPS:
      case ConvergingPPP:
        // Probably not correct, but there is no better NMEA equivalent, so make it a partial sloppy match.
        return GPSQuality.PseudoRangeDifferential;
      case FloatRTK:
      case ConvergedPPP:
        // A converged PPP solution is reported with the same NMEA quality as a float RTK solution.
        return GPSQuality.RTKFloatingAmbiguity;
      case IntegerNarrowLaneRTK:
      case IntegerWideLaneRTK:
        return GPSQuality.RTKFixedAmbiguity;
      default:
        // Reached only by Unknown, since every other constant has its own case.
        return GPSQuality.NoFix;
    }
  }

  public boolean isRTK() {
    return this == FloatRTK || this == IntegerWideLaneRTK || this == IntegerNarrowLaneRTK;
  }

  public boolean isRTKFixed() {
    // Float RTK counts as RTK but not as fixed.
    return this == IntegerWideLaneRTK || this == IntegerNarrowLaneRTK;
  }
}
