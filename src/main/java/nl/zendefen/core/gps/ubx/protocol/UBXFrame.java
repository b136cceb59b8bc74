/*
 * Represents one UBX packet: two preamble bytes, class, message id, a 16-bit little-endian payload
 * length, the payload, and two checksum bytes. A frame is built either by decoding a byte array,
 * which checks length and preamble but not the checksum, or from its parts, which computes the
 * checksum. assertValid recomputes the checksum from class, id and payload and compares it with
 * the stored one. getBuffer serialises the fields again with a freshly computed checksum. The
 * static calculateChecksum and encodeStartHeader also work as standalone helpers for building
 * frames.
 */
package nl.zendefen.core.gps.ubx.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Objects;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.exceptions.CorruptFrameException;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.utils.Binary;

/**
 * Data structure representing a UBX-formatted data packet.
 */
public class UBXFrame implements IFrame {
    public final static String frameType = "UBX";
    /**
     * Every frame starts with these two sync bytes; decoding rejects data whose first two bytes
     * differ, and encoding writes them first.
     */
    public static final byte[] ubx_frame_preamble = new byte[] {(byte) 0xb5, (byte) 0x62};
    /**
     * Fixed overhead per frame: six header bytes (two preamble, class, id, two length) plus two
     * trailing checksum bytes, so a frame's size is always its payload length plus 8.
     */
    public static final int HEADERS_SIZE = 8;

    /**
     * Calculates the UBX checksum for the given byte data.
     *
     * Exposed for convenience to use a standalone utility.
     *
     * @param data        The input byte data
     * @param startOffset the index into the byte buffer where to begin processing
     * @param length      data to process in bytes
     * @throws NullPointerException if {@code data} is null
     * @throws IllegalArgumentException if {@code startOffset + length} is greater than data.length
     * @return 2-elements byte array containing the checksum-a and checksum-b values respectively
     */
    public static byte[] calculateChecksum(byte[] data, int startOffset, int length){
        // Rejects a span that runs past the array end; for example, a 10-byte array with offset 8
        // and length 4 fails because only 2 bytes remain.
        if(Objects.requireNonNull(data).length - startOffset < length){
            throw new IllegalArgumentException("Offset and length parameters result in out of bounds array indexation!");
        }

        byte ck_a = (byte) 0;
        byte ck_b = (byte) 0;

        for(int i=0; i<length; ++i) {
            // The running sums use byte arithmetic and so wrap modulo 256. ck_b adds up each
            // intermediate ck_a, which makes it depend on byte order as well as byte values; for
            // example, bytes 1,2 give ck_a=3 and ck_b=1+3=4.
            ck_a += data[startOffset + i];
            ck_b += ck_a;
        }
        return new byte[]{ck_a, ck_b};
    }

    private byte ubx_class;
    private byte ubx_msg_id;
    protected byte[] ubx_payload;

    protected byte[] ubx_checksum;

    /**
     * Encodes first UBX frame header and class and message IDs to given byte payload output
     *
     * @param out the target byte array to encode headers to
     * @param out_offset the offset after which to encode
     * @param ubx_class UBX class field
     * @param ubx_msg_id UBX message ID field
     * @param ubx_len UBX length field in host byte order
     */
    protected static void encodeStartHeader(byte[] out, int out_offset, byte ubx_class, byte ubx_msg_id,
                                            int ubx_len) {
        Objects.requireNonNull(out);
        // Only the six start-header bytes are written; the caller must append the payload and the
        // two checksum bytes after them.
        if (6 > out.length - out_offset)
            throw new IllegalArgumentException("Need at least six bytes in buffer to encode UBX start headers");
        out[out_offset] = ubx_frame_preamble[0];
        out[out_offset + 1] = ubx_frame_preamble[1];
        out[out_offset + 2] = ubx_class;
        out[out_offset + 3] = ubx_msg_id;

        // Encode payload length field in little-endian (harware) byte order:
        Binary.encodeUInt16LE(out, out_offset + 4, ubx_len);
    }

    private void decodeFromBytes(byte[] data, int offset) throws FrameParserException {
        if(data == null)
            throw new NullPointerException("Cannot decode UBX frame from null byte array!");

        // available counts bytes from offset to the array end, so any bytes beyond this frame's
        // size are ignored.
        final int available = data.length - offset;
        // Fewer than 8 bytes cannot hold even an empty-payload frame; the exception reports how
        // many bytes were present and how many are needed.
        if(available < HEADERS_SIZE)
            throw new IncompleteFrameException(frameType, available, HEADERS_SIZE);
        int index = offset;

        // Check header mismatch
        if (!(data[index++] == UBXFrame.ubx_frame_preamble[0] &&
                data[index++] == UBXFrame.ubx_frame_preamble[1]))
            throw new PreambleMismatchException(frameType);

        // extract message header
        ubx_class = data[index++];
        ubx_msg_id = data[index++];

        // Extract payload lenght from header
        final int payload_size = Binary.readUInt16LE(data, index);
        // The length comes from frame bytes 4 and 5, low byte first, so it ranges from 0 to 65535.
        index += 2;

        // Check payload size
        final int frame_size = payload_size + HEADERS_SIZE;
        // For example, a payload length of 4 needs 12 bytes; with only 10 available this throws
        // with 10 and 12. The checksum is copied below but not verified; assertValid does that.
        if (frame_size > available)
            throw new IncompleteFrameException(frameType, available, frame_size);

        // Extract payload data
        ubx_payload = Arrays.copyOfRange(data, index, index + payload_size);
        // index now points at the two checksum bytes, which sit at offset + 6 + payload length.
        index += payload_size;

        // Read checksum
        ubx_checksum = Arrays.copyOfRange(data, index, index + 2);
    }

    /**
     * Creates a new UBX frame from a byte buffer slice.
     *
     * @throws FrameParserException if given buffer does not
     * contain an entire UBX message at given offset.
     *
     * @param data         buffer from which to read a new message
     * @param offset       offset within the buffer where to start
     */
    public UBXFrame(byte[] data, int offset) throws FrameParserException {
        decodeFromBytes(data, offset);
    }

    /**
     * Create a UBX frame given the parts of the packet.
     *
     * @param messageClass the ubx_class field of a UBX message
     * @param messageId the ubx_msg_id field of a UBX message
     * @param payload the actual payload for the UBX message
     */
    public UBXFrame(byte messageClass, byte messageId, byte[] payload) {
        ubx_class = messageClass;
        ubx_msg_id = messageId;
        ubx_payload = payload;
        // The checksum is derived from the fields, so a frame built this way passes assertValid as
        // long as the payload array is not changed afterwards. The array is stored as passed, not
        // copied.
        ubx_checksum = calculateChecksum();
    }

    /**
     * Retrieve the message class identifier field as a short.
     *
     * @return the message class identifier
     */
    public short getMessageClassId(){
        return Binary.readUInt8(ubx_class);
    }

    /**
     * Get the message class for which this message payload corresponds.
     *
     * @return the message class
     */
    public MessageClassId getMessageClass() {
        return MessageClassId.fromByte(getMessageClassId());
    }

    /**
     * Retrieve the message identifier field as a short.
     *
     * @return the message identifier.
     */
    public short getMessageId() { return Binary.readUInt8(ubx_msg_id); }

    @Override
    public int getFrameLengthBytes() {
        // Counts the stored payload rather than a header length field, so this equals the size of
        // the buffer getBuffer returns.
        return HEADERS_SIZE + ubx_payload.length;
    }

    /** For UBX, this only checks simple checksum. */
    @Override
    public void assertValid() throws FrameParserException {
        // On a mismatch, both checksums go to the exception as 16-bit little-endian values, the
        // stored one first, then the computed one.
        byte[] chk = calculateChecksum();
        if (chk[0] != ubx_checksum[0] ||
                chk[1] != ubx_checksum[1]) {
            throw new CorruptFrameException(frameType,
                    Binary.readUInt16LE(ubx_checksum, 0),
                    Binary.readUInt16LE(chk, 0));
        }
    }

    /**
     * Get the full ByteBuffer with all the data and a zeroed checksum field, for checksum calculation.
     *
     * @return the ByteBuffer with the data contained.
     */
    private ByteBuffer getBufferEmptyChecksum(){
        // Capacity is exactly the frame length. The checksum slot is left zero and the position is
        // reset to 0, so callers read or take the array from the start.
        ByteBuffer buffer = ByteBuffer.allocate(getFrameLengthBytes());
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(ubx_frame_preamble);
        buffer.put(ubx_class);
        buffer.put(ubx_msg_id);
        // putShort under the little-endian order set above produces the same length layout that
        // decodeFromBytes reads.
        buffer.putShort((short) ubx_payload.length);
        buffer.put(ubx_payload);
        buffer.put(new byte[]{(byte)0x00,(byte)0x00});
        ((Buffer) buffer).position(0);

        return buffer;
    }

    /**
     * Get the bytes contained in a ByteBuffer; returns the backing array itself if there is one.
     *
     * @param buffer the ByteBuffer to convert to byte array
     * @return a byte[] with the contents of the buffer
     */
    private static byte[] byteBuffToArr(ByteBuffer buffer){
        if(Objects.requireNonNull(buffer).hasArray()){
            // A buffer from ByteBuffer.allocate is heap-backed, so the path through
            // getBufferEmptyChecksum always returns the backing array directly.
            return buffer.array();
        }
        byte[] res = new byte[buffer.capacity()];
        ((Buffer) buffer).position(0);
        buffer.get(res);
        return res;
    }

    /**
     * Calculate the checksum for the message payload.
     *
     * @return the bytes for the checksum at the end of each UBX message
     */
    public byte[] calculateChecksum(){
        ByteBuffer buffer = getBufferEmptyChecksum();
        byte[] byteBuff = byteBuffToArr(buffer);
        // The range skips the two preamble bytes and the two zeroed checksum slots, covering
        // class, id, length and payload; with an empty payload that is 4 of the 8 bytes.
        return calculateChecksum(byteBuff, 2, byteBuff.length - 4);
    }

    /**
     * Get the ByteBuffer with complete message.
     *
     * @return the buffer with the complete UBX message
     */
    @Override
    public ByteBuffer getBuffer(){
        ByteBuffer buffer = this.getBufferEmptyChecksum();

        // Writes straight into the backing array. The returned buffer, still at position 0,
        // carries the checksum freshly computed from the fields, not the stored ubx_checksum.
        byte[] byteBuff = Objects.requireNonNull(buffer.array());
        byte[] checksum = calculateChecksum(byteBuff, 2, byteBuff.length - 4);
        byteBuff[byteBuff.length-2] = checksum[0];
        byteBuff[byteBuff.length-1] = checksum[1];

        return buffer;
    }

    /**
     * Get the bytes for the checksum at the end of each UBX message.
     *
     * @return the bytes for the checksum at the end of each UBX message
     */
    public byte[] getChecksumBytes(){
        // For a decoded frame these are the checksum bytes as received, which may differ from
        // calculateChecksum(); the array itself is returned, not a copy.
        return ubx_checksum;
    }

    @Override
    public String getFrameType() {
        return frameType;
    }

    public byte[] getPayload() {
        return this.ubx_payload;
    }
}
