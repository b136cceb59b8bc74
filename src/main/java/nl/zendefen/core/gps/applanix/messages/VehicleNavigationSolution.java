/*
 * Applanix group 1, the vehicle navigation solution: after the time/distance fields come
 * latitude, longitude and ellipsoidal altitude (doubles), north/east/down velocity (floats), roll,
 * pitch, heading and wander angle (doubles), then track angle, speed, angular rates and
 * accelerations (floats) and the alignment status. Little-endian, angles in degrees.
 */
package nl.zendefen.core.gps.applanix.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nl.zendefen.core.gps.applanix.enums.GroupID;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;

public class VehicleNavigationSolution extends ApplanixGroup {
  public static final int OFFSET_LATITUDE = 26;
  public static final int OFFSET_LONGITUDE = 34;
  public static final int OFFSET_ALTITUDE = 42;
  public static final int OFFSET_PITCH = 70;
  public static final int OFFSET_HEADING = 78;
  public static final int OFFSET_TRACK_ANGLE = 94;
  public static final int MIN_LENGTH = 128;

  private final ByteBuffer data;

  public VehicleNavigationSolution(ApplanixFrame frame) throws FrameParserException {
    super(frame, GroupID.VehicleNavigationSolution, MIN_LENGTH);
    this.data = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
  }

  @Override
  public GroupID getGroupID() {
    return GroupID.VehicleNavigationSolution;
  }

  public double getLatitude() { return data.getDouble(OFFSET_LATITUDE); }
  public double getLongitude() { return data.getDouble(OFFSET_LONGITUDE); }
  public double getAltitude() { return data.getDouble(OFFSET_ALTITUDE); }
  public double getPitch() { return data.getDouble(OFFSET_PITCH); }
  public double getHeading() { return data.getDouble(OFFSET_HEADING); }
  public float getTrackAngle() { return data.getFloat(OFFSET_TRACK_ANGLE); }
}
