/*
 * Applanix group 3, the primary GNSS status: after the time/distance fields come the solution
 * status (signed byte), the number of satellites tracked, the byte count of the per-channel
 * status records, those records, then HDOP, VDOP, DGPS latency (floats), reference station id,
 * GPS/UTC week and offset, navigation message latency and geoidal separation. Everything after
 * the channel records is found by skipping their byte count.
 */
package nl.zendefen.core.gps.applanix.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nl.zendefen.core.gps.applanix.enums.GNSSSolutionStatus;
import nl.zendefen.core.gps.applanix.enums.GroupID;
import nl.zendefen.core.parsing.exceptions.CorruptFrameException;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;

public class PrimaryGNSSStatus extends ApplanixGroup {
  public static final int OFFSET_SOLUTION_STATUS = 26;
  public static final int OFFSET_SATELLITES_TRACKED = 27;
  public static final int OFFSET_CHANNEL_STATUS_BYTE_COUNT = 28;
  public static final int OFFSET_CHANNEL_STATUS = 30;
  /** Offsets of the fields after the channel records, counted from their end. */
  public static final int TAIL_OFFSET_HDOP = 0;
  public static final int TAIL_OFFSET_GEOIDAL_SEPARATION = 30;
  public static final int TAIL_LENGTH = 42;
  public static final int MIN_LENGTH = OFFSET_CHANNEL_STATUS + TAIL_LENGTH;

  private final ByteBuffer data;
  private final int tail;

  public PrimaryGNSSStatus(ApplanixFrame frame) throws FrameParserException {
    super(frame, GroupID.PrimaryGNSSStatus, MIN_LENGTH);
    this.data = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
    this.tail = OFFSET_CHANNEL_STATUS + (data.getShort(OFFSET_CHANNEL_STATUS_BYTE_COUNT) & 0xFFFF);
    if (payload.length < tail + TAIL_LENGTH)
      throw new CorruptFrameException("PrimaryGNSSStatus", tail + TAIL_LENGTH, payload.length);
  }

  @Override
  public GroupID getGroupID() {
    return GroupID.PrimaryGNSSStatus;
  }

  public GNSSSolutionStatus getSolutionStatus() { return GNSSSolutionStatus.fromValue(payload[OFFSET_SOLUTION_STATUS]); }
  public int getSatellitesTracked() { return payload[OFFSET_SATELLITES_TRACKED] & 0xFF; }
  public float getHDOP() { return data.getFloat(tail + TAIL_OFFSET_HDOP); }
  public float getGeoidalSeparation() { return data.getFloat(tail + TAIL_OFFSET_GEOIDAL_SEPARATION); }
}
