/*
 * Applanix group 2, the vehicle navigation performance metrics: after the time/distance fields
 * come the RMS errors (floats, little-endian) of north/east/down position (m), north/east/down
 * velocity (m/s), roll, pitch and heading (degrees), then the error ellipse.
 */
package nl.zendefen.core.gps.applanix.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nl.zendefen.core.gps.applanix.enums.GroupID;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;

public class NavigationPerformance extends ApplanixGroup {
  public static final int OFFSET_NORTH_POSITION_RMS = 26;
  public static final int OFFSET_EAST_POSITION_RMS = 30;
  public static final int OFFSET_DOWN_POSITION_RMS = 34;
  public static final int OFFSET_PITCH_RMS = 54;
  public static final int MIN_LENGTH = 76;

  private final ByteBuffer data;

  public NavigationPerformance(ApplanixFrame frame) throws FrameParserException {
    super(frame, GroupID.VehicleNavigationPerformance, MIN_LENGTH);
    this.data = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
  }

  @Override
  public GroupID getGroupID() {
    return GroupID.VehicleNavigationPerformance;
  }

  public float getNorthPositionRMS() { return data.getFloat(OFFSET_NORTH_POSITION_RMS); }
  public float getEastPositionRMS() { return data.getFloat(OFFSET_EAST_POSITION_RMS); }
  public float getDownPositionRMS() { return data.getFloat(OFFSET_DOWN_POSITION_RMS); }
  public float getPitchRMS() { return data.getFloat(OFFSET_PITCH_RMS); }
}
