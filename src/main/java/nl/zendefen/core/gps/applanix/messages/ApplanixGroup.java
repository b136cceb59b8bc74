/*
 * Base for decoded Applanix group messages. The constructor checks that the frame is a group with
 * the expected ID and a long enough payload. It then decodes the common preamble of two
 * timestamps, a distance tag and two type bytes. Subclasses supply their group ID and minimum
 * length, and the payload stays available to them.
 */
package nl.zendefen.core.gps.applanix.messages;

import java.util.Objects;

import nl.zendefen.core.gps.applanix.enums.GroupID;
import nl.zendefen.core.gps.applanix.enums.TimeType;
import nl.zendefen.core.parsing.exceptions.CorruptFrameException;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;
import nl.zendefen.core.utils.Binary;

/**
 * <p>Represents a group message decoded from an Applanix frame.</p>
 */
public abstract class ApplanixGroup {
  /**
   * Preamble layout: three little-endian 64-bit floats at offsets 0, 8 and 16, then one byte each
   * at 24 and 25, for 26 bytes in all.
   */
  public static final int OFFSET_TIME1 = 0;
  public static final int OFFSET_TIME2 = 8;
  public static final int OFFSET_DISTANCE_TAG = 16;
  public static final int OFFSET_TIME_TYPES = 24;
  public static final int OFFSET_DISTANCE_TYPE = 25;
  public static final int PREAMBLE_SIZE = 26;

  /**
   * Protected, so subclasses can decode fields that follow the preamble.
   */
  protected final byte[] payload;
  private final double time1;
  private final double time2;
  private final double distanceTag;
  /**
   * One byte holds both time types, and the two getters decode time1 and time2 from it separately
   * through TimeType.
   */
  private final byte timeTypes;
  private final byte distanceType;

  /**
   * Initializes an ApplanixGroup from the given frame's payload with the specified expected group ID and minimum length.
   *
   * @param packet     The packet to be read.
   * @param groupID    The expected group ID.
   * @param minLengthB The minimum payload length in bytes, or less will trigger an exception.
   * @throws FrameParserException if the payload is shorter than the minimum length
   */
  protected ApplanixGroup(ApplanixFrame packet, GroupID groupID, int minLengthB) throws FrameParserException {
    Objects.requireNonNull(packet);

    // A frame of the wrong kind or with the wrong ID raises IllegalArgumentException, while a
    // short payload is reported as a corrupt frame.
    if (!packet.isGroup() || packet.getId() != groupID.value)
      throw new IllegalArgumentException("Cannot decode a " + groupID.name() + " group from frame with id " + packet.getId() + "!");

    this.payload = packet.getPayload();
    // Checked before any read, so the preamble reads below stay in range whenever minLengthB is at
    // least PREAMBLE_SIZE.
    if (this.payload.length < minLengthB) // not long enough.
      throw new CorruptFrameException("ApplanixGroup", minLengthB, this.payload.length);

    this.time1 = Binary.readFloat64LE(payload, OFFSET_TIME1);
    this.time2 = Binary.readFloat64LE(payload, OFFSET_TIME2);
    this.distanceTag = Binary.readFloat64LE(payload, OFFSET_DISTANCE_TAG);
    this.timeTypes = payload[OFFSET_TIME_TYPES];
    this.distanceType = payload[OFFSET_DISTANCE_TYPE];
  }

  /**
   * The group ID.
   */
  public abstract GroupID getGroupID();


  /**
   * Reports the type of the first timestamp (time1).
   */
  public TimeType getTime1Type() {
    return TimeType.time1FromByte(timeTypes);
  }

  /**
   * Reports the type of the second timestamp (time2).
   */
  public TimeType getTime2Type() {
    return TimeType.time2FromByte(timeTypes);
  }

  public double getTime1() {
    return time1;
  }

  public double getTime2() {
    return time2;
  }

  public double getDistanceTag() {
    return distanceTag;
  }

  public byte getDistanceType() {
    return distanceType;
  }
}
