/*
 * Wraps a caller-owned byte array holding one NovAtel binary frame and reads every header field on
 * demand from fixed offsets relative to the frame start. The constructor checks the preamble and
 * checks that the buffer holds the header length plus the body length plus a 4-byte checksum. It
 * stores only the array and the offset, and every getter reads straight from that array, so later
 * changes to the array change what the getters return. The whole-frame, body and checksum views
 * are ByteBuffers that wrap the same array, and the nested MessageType decodes the packed
 * message-type byte.
 */
package nl.zendefen.core.parsing.frames;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Objects;

import nl.zendefen.core.gps.Constants;
import nl.zendefen.core.gps.novatel.bitfields.ReceiverStatus;
import nl.zendefen.core.gps.novatel.enums.MessageID;
import nl.zendefen.core.gps.novatel.enums.TimeStatus;
import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.utils.Binary;
import nl.zendefen.core.utils.Hex;

/**
 * This frame parses the NovAtel binary format.<br>
 */
public class NovAtelBinaryFrame implements IFrame {

/**
 * Smallest accepted frame. The last fixed header field, the software version at 26, ends at byte
 * 28, and the 4-byte checksum brings the total to 32. The constructor also uses this as the lower
 * bound for the size computed from the header.
 */
public static final int MINIMAL_FRAME_SIZE = 32;
/**
 * Byte offsets of the header fields, counted from the frame start; multi-byte fields are read
 * through Binary's little-endian readers.
 */
public static final int OFFSET_PREAMBLE = 0;
public static final int OFFSET_HEADER_LENGTH = 3;
public static final int OFFSET_MESSAGE_ID = 4;
public static final int OFFSET_MESSAGE_TYPE = 6;
public static final int OFFSET_PORT_ADDRESS = 7;
public static final int OFFSET_MESSAGE_LENGTH = 8;
public static final int OFFSET_SEQUENCE = 10;
public static final int OFFSET_IDLE_TIME = 12;
public static final int OFFSET_TIME_STATUS = 13;
public static final int OFFSET_WEEK = 14;
public static final int OFFSET_MILLIS_OF_WEEK = 16;
public static final int OFFSET_RECEIVER_STATUS = 20;
public static final int OFFSET_RESERVED = 24;
public static final int OFFSET_RECEIVER_SW_VERSION = 26;

/**
 * The constructor compares these three start bytes one by one, and NovAtelBinaryParser advertises
 * this array as its preamble.
 */
public static final byte[] PREAMBLE = new byte[]{(byte) 0xaa, 0x44, 0x12};
public static final String FRAMETYPE = "NovAtelBinary";


private final byte[] data;
private final int offset;
private final int framelength;

public NovAtelBinaryFrame(byte[] bytes, int offset, int length) throws FrameParserException {
	Objects.requireNonNull(bytes);
	// Keeps offset plus length inside the array, so once length is at least 32 the preamble and
	// fixed-header reads cannot run past the array.
	if(length > bytes.length - offset)
		throw new IllegalArgumentException("Length/Offset out of range!");
	if(length < MINIMAL_FRAME_SIZE)
		throw new IncompleteFrameException(FRAMETYPE, length, MINIMAL_FRAME_SIZE);
	if(bytes[offset] != PREAMBLE[0] || bytes[offset+1] != PREAMBLE[1] || bytes[offset+2] != PREAMBLE[2])
		throw new PreambleMismatchException(FRAMETYPE);
	// These must be assigned before the size computation, because getHeaderLength and
	// getMessageBodyLength read through data and offset.
	this.data = bytes;
	this.offset = offset;

	// Header length byte plus body length field plus 4 checksum bytes; e.g. a header of 28 and a
	// body of 44 give 76, so a length of 60 throws IncompleteFrameException naming 76.
	int calculated_frame_size = getHeaderLength() + getMessageBodyLength() + 4;
	if(length < calculated_frame_size)
		throw new IncompleteFrameException(FRAMETYPE, length, calculated_frame_size);
	// A header length byte that is too small can push the sum below 32, e.g. a header of 10 with
	// an empty body gives 14; this is rejected as a parse error, not as an incomplete frame.
	if(calculated_frame_size < MINIMAL_FRAME_SIZE)
		throw new FrameParserException(FRAMETYPE, "Header length is set incorrectly!");
	this.framelength = calculated_frame_size;
}

/**
 * Treats the whole array, from index 0, as the available length.
 */
public NovAtelBinaryFrame(byte[] bytes) throws FrameParserException {
	this(bytes, 0, Objects.requireNonNull(bytes).length);
}


//Header information

/** Length of the whole header, which can differ between message types */
public short getHeaderLength() {
	return Binary.readUInt8(data[offset + OFFSET_HEADER_LENGTH]);
}

/** Gets the NovAtel identifier for this message type. */
public int getMessageIdInt() {
	return Binary.readUInt16LE(data, offset + OFFSET_MESSAGE_ID);
}

/**
 * Gets the message ID as enum.
 * @return  a parsed message ID
 * @see nl.zendefen.core.gps.novatel.enums.MessageID*/
public MessageID getMessageID() {
	return MessageID.fromDecimal(getMessageIdInt());
}

/** Gets the message type. See also {@link MessageType}.
 * @return Message type for this NovAtel frame*/
public MessageType getMessageType() {
	return new MessageType(data[offset + OFFSET_MESSAGE_TYPE]);
}

/** Gets the port address byte as an unsigned value. */
public short getPortAddressU8() {
	return Binary.readUInt8(data[offset + OFFSET_PORT_ADDRESS]);
}

/** Length of this message, excluding header and checksum.  */
public int getMessageBodyLength() {
	return Binary.readUInt16LE(data, offset + OFFSET_MESSAGE_LENGTH);
}

/** Sequence number of the message.  */
public int getSequenceNumber() {
	return Binary.readUInt16LE(data, offset + OFFSET_SEQUENCE);
}

public short getIdleTimeRaw() {
	// In units of half seconds
	return Binary.readUInt8(data[offset + OFFSET_IDLE_TIME]);
}

public TimeStatus getTimeStatus() {
	return TimeStatus.fromDecimal(Binary.readUInt8(data[offset + OFFSET_TIME_STATUS]));
}

/** Returns the GPS week number since GPS Epoch. */
public int getGPSWeekNumber() {
	return Binary.readUInt16LE(data, offset + OFFSET_WEEK);
}

/** Returns the milliseconds since the start beginning of the current GPS week. */
public long getMillisOfWeek() {
	return Binary.readUInt32LE(data, offset + OFFSET_MILLIS_OF_WEEK);
}


/**
 * Returns a timestamp of the message, computed from the GPS epoch.<br>
 * NovAtel transmits the time of message as (weeknr, time_in_week) instead of the more common "millis since 1970".*/
public Date getDateTime() {
	// 604800000 is the number of milliseconds in a week (7 × 86400 × 1000); e.g. week 2 and 1000
	// ms into the week give GPS_EPOCH plus 1,209,601,000 ms. No leap-second correction is added.
	return new Date(Constants.GPS_EPOCH.getTime() + getGPSWeekNumber() * 604800000L + getMillisOfWeek() );
}

/**
 * Returns the receiver software version.*/
public int getReceiverSoftwareVersion() {
	return Binary.readUInt16LE(data, offset + OFFSET_RECEIVER_SW_VERSION);
}

public ReceiverStatus getReceiverStatus() {
	return new ReceiverStatus(Binary.readUInt32LE(data, offset+OFFSET_RECEIVER_STATUS));
}

/**
 * Recomputes, from the header bytes in the array, the same sum the constructor validated.
 */
@Override
public int getFrameLengthBytes() {
	return getHeaderLength() + getMessageBodyLength() + 4;
}

@Override
public ByteBuffer getBuffer() {
	// Wraps without copying: position starts at offset, the limit is offset plus the frame length,
	// and the buffer shares the caller's array.
	return ByteBuffer.wrap(this.data, this.offset, getFrameLengthBytes());
}

public ByteBuffer getMessageContent() {
	// The body starts right after the header, and the header's size comes from the length byte at
	// offset 3, not from a fixed constant.
	return ByteBuffer.wrap(this.data, this.offset + getHeaderLength(), getMessageBodyLength());
}

public ByteBuffer getChecksumBytes() {
	// The 4 bytes directly after the body, returned raw and not verified here.
	return ByteBuffer.wrap(this.data, this.offset + getHeaderLength() + getMessageBodyLength(), 4);
}


@Override
public void assertValid() throws Exception {
	//todo checksum
}

@Override
public String getFrameType() {
	return FRAMETYPE;
}

@Override
public String toString() {
	// Builds a multi-line human-readable dump; the body is copied out of its buffer so it can be
	// hex-encoded.
	StringBuilder sb = new StringBuilder("Binary NovAtel message of length ");
	MessageType contentinfo = getMessageType();
	Date timestamp = getDateTime();
	TimeStatus timestatus = getTimeStatus();

	sb.append(getFrameLengthBytes());
	sb.append("\nContent type: ").append(getMessageID()).append(" (").append(getMessageIdInt()).append(")");
	sb.append("\nContent format: ");

	sb.append(getMessageType().toString());
	sb.append("\nTimestamp: ").append(timestamp.toString());
	sb.append("\nTime status: ").append(timestatus.toString());

	sb.append("\nReceiver status:\n").append(getReceiverStatus().toString());
	sb.append("\nSequence #: ").append(getSequenceNumber());
	sb.append("\nBody length: ").append(getMessageBodyLength());

	ByteBuffer content = getMessageContent();
	// remaining() equals the body length, because the wrapped buffer's limit was set to it.
	byte[] contentbytes = new byte[content.remaining()];
	content.get(contentbytes);

	sb.append("\nBody: ").append(Hex.bytesToHex(contentbytes, 0, contentbytes.length));
	return sb.toString();
}


/**
 * Decodes the message-type byte: bits 0–4 hold the measurement source, bits 5–6 the format and bit
 * 7 the response flag. For example, 0xA1 decodes as a response message with source 1 and format
 * ASCII.
 */
public static class MessageType {

	public static final int BITOFFSET_MEASUREMENT_SOURCE = 0;
	public static final int BITCOUNT_MEASUREMENT_SOURCE = 5;
	public static final int BITOFFSET_FORMAT = 5;
	public static final int BITCOUNT_FORMAT = 2;
	public static final int BITOFFSET_RESPONSE_BIT = 7;

	private final byte value;

	public MessageType(byte value){
		this.value = value;
	}

	/**
	 * Checks the response bit to tell whether this is an original message.<br>  */
	public boolean isOriginalMessage(){
		// value is a signed byte, so when bit 7 is set the shift sign-extends to all ones; masking
		// with 0x1 still isolates a single bit.
		return ((this.value >> BITOFFSET_RESPONSE_BIT) & 0x1) == 0;
	}
	public boolean isResponseMessage(){
		return ((this.value >> BITOFFSET_RESPONSE_BIT) & 0x1) == 1;
	}

	public byte getMeasurementSource(){
		// The mask (1<<5)-1 is 0x1F, which keeps the low five bits, so the result is always 0..31.
		return (byte)(this.value & ((1<<BITCOUNT_MEASUREMENT_SOURCE)-1));
	}

	public Format getFormat(){
		// Shifting by 5 and masking with 0x3 gives 0..3, and every value in that range matches a
		// Format constant, so fromByte never throws when called from here.
		return Format.fromByte((byte)((this.value >> BITOFFSET_FORMAT) & ((1<<BITCOUNT_FORMAT)-1)));
	}

	@Override
	public String toString() {
		return "Original/Response: " + (isOriginalMessage() ? "original" : "response") +
				"\nMeasurement source: " + getMeasurementSource() +
				"\nFormat: " + getFormat().toString();
	}

	public enum Format{
		Binary((byte) 0),
		ASCII((byte) 1),
		ASCIIAbbreviated((byte) 2),
		Reserved((byte) 3);
		public final byte value;
		Format(byte value){
			this.value = value;
		}
		/**
		 * Linear search over the four constants; any value outside 0..3 throws
		 * IllegalArgumentException.
		 */
		public static Format fromByte(byte v){
			for(Format f : values()){
				if(f.value == v)
					return f;
			}
			throw new IllegalArgumentException("Invalid byte value for NovAtel binary message format identifier!");
		}
	}
}
}
