/*
 * Holds an immutable position snapshot that also carries IMU yaw, pitch and roll and the caller's
 * monotonic capture time. The from factory reads each optional GPSState and ImuState field: unset
 * position, speed, time and quality fields become zero, and unset angles become NaN. ZERO is the
 * shared instance returned when no state exists.
 */
package nl.zendefen.multicam.telemetry;

import java.util.Date;

import nl.zendefen.core.gps.GPSState;
import nl.zendefen.core.imu.ImuState;

/**
 * Frozen snapshot of position state at a moment in time.
 */
public final class GpsFix {

  /** A "no fix" sentinel (all position values zero, IMU angles NaN). */
  public static final GpsFix ZERO = new GpsFix(
          0.0, 0.0, 0.0, 0.0, 0.0, 0L, 0, 0L, Double.NaN, Double.NaN, Double.NaN);

  public final double latDeg;
  public final double lonDeg;
  public final double altM;          // altitude MSL
  public final double speed2dMps;
  public final double speed3dMps;
  /**
   * Stays 0 when the GPS state has no datetime or its Date is null.
   */
  public final long   utcEpochMs;
  public final int    fixQuality;
  /**
   * Taken from the caller, not from GPSState, so it orders fixes by the local clock even when
   * utcEpochMs is 0.
   */
  public final long   capturedMonotonicNs;
  /**
   * NaN here means no IMU value, so a real angle of 0 stays distinct from a missing one.
   */
  public final double imuYawDeg;
  public final double imuPitchDeg;
  public final double imuRollDeg;

  public GpsFix(double latDeg,
                double lonDeg,
                double altM,
                double speed2dMps,
                double speed3dMps,
                long utcEpochMs,
                int fixQuality,
                long capturedMonotonicNs,
                double imuYawDeg,
                double imuPitchDeg,
                double imuRollDeg) {
    this.latDeg = latDeg;
    this.lonDeg = lonDeg;
    this.altM = altM;
    this.speed2dMps = speed2dMps;
    this.speed3dMps = speed3dMps;
    this.utcEpochMs = utcEpochMs;
    this.fixQuality = fixQuality;
    this.capturedMonotonicNs = capturedMonotonicNs;
    this.imuYawDeg = imuYawDeg;
    this.imuPitchDeg = imuPitchDeg;
    this.imuRollDeg = imuRollDeg;
  }

  /** Builds a fix from a raw GPSState, with sentinel/NaN handling. */
  public static GpsFix from(GPSState s, ImuState imu, long capturedMonotonicNs) {
    // A null GPS state returns ZERO, and any IMU angles passed in are dropped.
    if (s == null) return ZERO;
    // An unset latitude or longitude becomes 0.0, so a state with neither set gives 0,0, which
    // GpsSourceMonitor.isRealFix rejects.
    double lat = s.location_latitude_deg.isSet() ? s.location_latitude_deg.getValue().doubleValue() : 0.0;
    double lon = s.location_longitude_deg.isSet() ? s.location_longitude_deg.getValue().doubleValue() : 0.0;
    double alt = s.location_altitude_msl.isSet() ? s.location_altitude_msl.getValue().doubleValue() : 0.0;
    double gs = s.ground_speed_mps.isSet() ? s.ground_speed_mps.getValue().doubleValue() : 0.0;
    long utcMs = 0L;
    if (s.datetime.isSet()) {
      Date d = s.datetime.getValue();
      if (d != null) utcMs = d.getTime();
    }
    int q = s.fix_quality.isSet() ? s.fix_quality.getValue().intValue() : 0;

    double yaw = Double.NaN, pitch = Double.NaN, roll = Double.NaN;
    if (imu != null) {
      yaw   = imu.rotation_yaw.isSet()   ? imu.rotation_yaw.getValue().doubleValue()   : Double.NaN;
      pitch = imu.rotation_pitch.isSet() ? imu.rotation_pitch.getValue().doubleValue() : Double.NaN;
      roll  = imu.rotation_roll.isSet()  ? imu.rotation_roll.getValue().doubleValue()  : Double.NaN;
    }

    // Ground speed fills speed2dMps; fixes built here always carry 0.0 for speed3dMps.
    return new GpsFix(lat, lon, alt, gs, 0.0, utcMs, q, capturedMonotonicNs, yaw, pitch, roll);
  }

  @Override public String toString() {
    // Leaves out speed3dMps and the three IMU angles.
    return "GpsFix{lat=" + latDeg + ", lon=" + lonDeg + ", alt=" + altM
            + ", spd2d=" + speed2dMps + ", utcMs=" + utcEpochMs
            + ", q=" + fixQuality + ", mono=" + capturedMonotonicNs + "}";
  }
}
