/*
 * Decodes, encodes and validates Applanix group and control-message frames. Each frame is a 4-byte
 * ASCII preamble, a little-endian 16-bit id, a 16-bit count of the bytes that follow it, the
 * payload, a 16-bit checksum and a 2-byte terminator. Decoding happens in the constructors and
 * checks only structure. assertValid rebuilds the frame with getBuffer and verifies that all its
 * 16-bit words sum to zero modulo 65536. encodeMessage works in the opposite direction, producing
 * bytes whose checksum passes that same test.
 */
package nl.zendefen.core.parsing.frames;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.exceptions.CorruptFrameException;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.utils.Binary;

public class ApplanixFrame implements IFrame {
    public static final String FRAMETYPE = "ApplanixGroup";
    public static final byte[] PREAMBLE_GROUP = "$GRP".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] PREAMBLE_MESSAGE = "$MSG".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] TERMINATOR = "$#".getBytes(StandardCharsets.US_ASCII);
    public static final int TRAILER_SIZE = 4;
    public static final int HEADERS_SIZE = 8;

    // Minimum frame size: 12 bytes
    // Note that TRAILER_SIZE + HEADERS_SIZE is always even, so the checksum calculation doesn't
    // have to keep track of leftover bytes as long as the payload is even
    public static final int MINIMAL_FRAME_SIZE = TRAILER_SIZE + HEADERS_SIZE;

    /**
     * Sums the range as little-endian 16-bit words and returns the low 16 bits; a well-formed
     * frame, checksum included, yields 0. Odd lengths are rejected, so a decoded frame with an odd
     * payload makes assertValid throw IllegalArgumentException.
     */
    public static int calculateChecksumRemainder(byte[] bytes, int offset, int length)
    {
        Objects.requireNonNull(bytes);

        if (bytes.length - offset < length) {
            throw new IllegalArgumentException("Offset and length parameters result in out of bounds array indexation!");
        }

        if (length % 2 != 0) {
            throw new IllegalArgumentException("Applanix frames consist of whole 16 bit words, so the length must be even!");
        }

        // Calculate the 16 bit sum of everything
        // Note: due to the width of a single word being 16 bits and the width of the integer being
        // 32 bits, the sum will only overflow after 65536 sums, which is not very probable.

        int sum = 0;

        int mark = offset + length;

        for (int i = offset; i < mark; i += 2) {
            sum += Binary.readUInt16LE(bytes, i);
        }

        return sum & 0xFFFF;    // Mask off any overflow
    }

    /** Encodes an Applanix control message with the given ID, payload and transaction number */
    public static byte[] encodeMessage(int id, byte[] payload, int transaction_number) {
        Objects.requireNonNull(payload);

        if (payload.length < 2) {
            throw new IllegalArgumentException("An Applanix control payload starts with a two byte transaction number!");
        }

        if (payload.length % 2 != 0) {
            throw new IllegalArgumentException("Applanix frames consist of whole 16 bit words, so the payload length must be even!");
        }

        int payload_length = payload.length;
        // Header 8 plus trailer 4 plus payload: a 2-byte payload gives a 14-byte frame whose
        // length field, written below, is 6.
        int total_length = HEADERS_SIZE + TRAILER_SIZE + payload_length;
        byte[] result = new byte[total_length];

        // Fill preamble
        System.arraycopy(PREAMBLE_MESSAGE, 0, result, 0, PREAMBLE_MESSAGE.length);

        Binary.encodeUInt16LE(result, PREAMBLE_MESSAGE.length, id);
        Binary.encodeUInt16LE(result, PREAMBLE_MESSAGE.length + 2, payload_length + TRAILER_SIZE);
        System.arraycopy(payload, 0, result, PREAMBLE_MESSAGE.length + 4, payload.length);

        // Write injected transaction number
        Binary.encodeUInt16LE(result, PREAMBLE_MESSAGE.length + 4, transaction_number);

        // Finalize packet with terminator
        result[result.length - 2] = TERMINATOR[0];
        result[result.length - 1] = TERMINATOR[1];

        // Calculate checksum and encode it
        int checksum = -calculateChecksumRemainder(result, 0, total_length) & 0xFFFF;
        Binary.encodeUInt16LE(result, result.length - 4, checksum);

        return result;
    }

    private static boolean matchesPreamble(byte[] applanix_gnss_message, int offset, byte[] preamble) {
        for (int i = 0; i < preamble.length; ++i) {
            if (applanix_gnss_message[offset + i] != preamble[i]) {
                return false;
            }
        }

        return true;
    }

    private void decodeFromBytes(byte[] applanix_gnss_message, int offset, int length) throws FrameParserException {
        if (applanix_gnss_message == null)
            throw new NullPointerException("Cannot decode Applanix frame from null byte array!");

        // Clamps the declared length to the bytes actually present, so a short array is reported
        // as incomplete before any field is read.
        length = Math.min(length, applanix_gnss_message.length - offset);

        if (length < MINIMAL_FRAME_SIZE) {
            throw new IncompleteFrameException(FRAMETYPE, length, MINIMAL_FRAME_SIZE);
        }

        // Verify preamble. Because preambles are multi-byte sequences, we have to manually check
        // the bytes and can't just compare the arrays

        boolean is_group = matchesPreamble(applanix_gnss_message, offset, PREAMBLE_GROUP);
        boolean is_message = matchesPreamble(applanix_gnss_message, offset, PREAMBLE_MESSAGE);

        // Either preamble is accepted; the exception always names the group preamble as the
        // expected one.
        if (!is_group && !is_message) {
            throw new PreambleMismatchException(FRAMETYPE, PREAMBLE_GROUP, applanix_gnss_message, offset, PREAMBLE_GROUP.length);
        }

        System.arraycopy(applanix_gnss_message, offset, preamble, 0, preamble.length);

        // Read the rest of the message
        id = Binary.readUInt16LE(applanix_gnss_message, offset + PREAMBLE_GROUP.length);

        int bytes_after_length_indicator = Binary.readUInt16LE(applanix_gnss_message, offset + PREAMBLE_GROUP.length + 2);

        if (bytes_after_length_indicator < TRAILER_SIZE) {
            throw new CorruptFrameException(FRAMETYPE, TRAILER_SIZE, bytes_after_length_indicator);
        }

        // The length field counts the bytes after itself, so the whole frame needs field plus 8
        // bytes: a field of 6 needs 14.
        if (bytes_after_length_indicator + PREAMBLE_GROUP.length + 4 > length) {
            throw new IncompleteFrameException(FRAMETYPE, length, bytes_after_length_indicator + PREAMBLE_GROUP.length + 4);
        }

        // Payload starts at index + preamble + 2 + 2 bytes, and is declared to be of length length - trailer_size as given by the
        // header length specifier
        int payload_start = offset + PREAMBLE_GROUP.length + 4;
        // Payload ends 4 bytes before the declared end, leaving room for the checksum and
        // terminator read right after it.
        int payload_end = payload_start + bytes_after_length_indicator - TRAILER_SIZE;

        payload = Arrays.copyOfRange(applanix_gnss_message, payload_start, payload_end);

        // The checksum is only stored here; it is verified in assertValid.
        checksum = Binary.readUInt16LE(applanix_gnss_message, payload_end);

        if (applanix_gnss_message[payload_end + 2] != TERMINATOR[0] || applanix_gnss_message[payload_end + 3] != TERMINATOR[1]) {
            throw new CorruptFrameException(FRAMETYPE,
                    Binary.readUInt16LE(TERMINATOR, 0), Binary.readUInt16LE(applanix_gnss_message, payload_end + 2));
        }
    }

    public ApplanixFrame(byte[] applanix_gnss_message, int offset, int length) throws FrameParserException {
        decodeFromBytes(applanix_gnss_message, offset, length);
    }

    public ApplanixFrame(byte[] applanix_gnss_message, int offset) throws FrameParserException {
        this(applanix_gnss_message, offset, applanix_gnss_message == null ? 0 : applanix_gnss_message.length - offset);
    }

    public boolean isGroup() {
        // The fourth byte is the first one that differs between the two accepted preambles, so it
        // alone decides the kind.
        return preamble[3] == PREAMBLE_GROUP[3];
    }

    public boolean isMessage() {
        return !isGroup();
    }

    // Immutable fields
    private final byte[] preamble = new byte[PREAMBLE_GROUP.length];
    private int id, checksum;
    private byte[] payload;

    @Override
    public int getFrameLengthBytes() {
        // Equals the length field plus 8, the same size decodeFromBytes required.
        return payload.length + HEADERS_SIZE + TRAILER_SIZE;
    }

    @Override
    public void assertValid() throws FrameParserException {
        // Checks the reserialized frame rather than the original bytes; a nonzero remainder is
        // reported as the actual value against an expected 0.
        byte[] payload = Binary.byteBuffToArray(getBuffer());

        int checkResult = calculateChecksumRemainder(payload, 0, payload.length);

        if (checkResult != 0) {
            throw new CorruptFrameException(FRAMETYPE, 0, checkResult);
        }
    }

    @Override
    public ByteBuffer getBuffer() {
        // Rebuilds the frame in wire order; the short casts keep the low 16 bits, and the position
        // is rewound to 0 so readers start at the preamble.
        ByteBuffer result = ByteBuffer.allocate(getFrameLengthBytes());
        result.order(ByteOrder.LITTLE_ENDIAN);

        result.put(this.preamble);
        result.putShort((short)this.id);
        result.putShort((short)(this.payload.length + TRAILER_SIZE));
        result.put(this.payload);
        result.putShort((short)this.checksum);
        result.put(TERMINATOR);

        ((Buffer) result).position(0);

        return result;
    }

    public int getChecksum() {
        return this.checksum;
    }

    @Override
    public String getFrameType()
    {
        return FRAMETYPE;
    }

    public int getId() {
        return this.id;
    }

    public byte[] getPayload() {
        return this.payload;
    }
}
