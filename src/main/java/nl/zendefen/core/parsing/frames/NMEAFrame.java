/*
 * Wraps a range of an NMEA sentence's bytes without copying and derives its text, checksum
 * position and XOR checksum on demand. checksumMatches compares the XOR of the bytes between the
 * leading '$' and the first '*' with the two hex characters after that '*'. assertValid combines
 * this comparison with the '$' check.
 */
package nl.zendefen.core.parsing.frames;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.utils.Hex;

/** Maintains an NMEA sentence which can be read into parsers */
public class NMEAFrame implements IFrame {
    private static final String logtag = "NMEAFrame";
    private byte[] stringBytes;
    private int offset = -1, maxlen = 0;

    /**
     * XORs every byte in the range; a zero length returns 0.
     */
    public static byte calculateChecksum(byte[] sentenceBytes, int offset, int length) {
        Objects.requireNonNull(sentenceBytes, "Cannot calculate NMEA checksum for null data!");

        if (length < 0) {
            throw new IllegalArgumentException("Maximum length must be equal to or greater than zero!");
        }

        byte result = 0;

        for (int i = offset, mark = offset + length; i < mark; ++i) {
            result ^= sentenceBytes[i];
        }

        return result;
    }

    /**
     * Keeps the caller's array and range; a negative maxlen means up to the array's end, and later
     * changes to the array show up in every method.
     */
    public NMEAFrame(byte[] stringBytes, int offset, int maxlen) {
        this.stringBytes = Objects.requireNonNull(stringBytes, "Cannot create NMEAFrame from null byte array!");

        if (maxlen < 0) {
            maxlen = stringBytes.length - offset;
        }

        if (offset + maxlen > stringBytes.length) {
            throw new IllegalArgumentException("Offset and maxlen parameters result in out-of-bounds array index!");
        }

        this.offset = offset;
        this.maxlen = maxlen;
    }

    public NMEAFrame(byte[] stringBytes) {
        this(stringBytes, 0, Objects.requireNonNull(stringBytes).length);
    }

    public NMEAFrame(String sentence) {
        this(Objects.requireNonNull(sentence, "Cannot create NMEAFrame from null NMEA sentence!").getBytes(StandardCharsets.UTF_8));
    }

    public String decodeString() {
        return new String(stringBytes, offset, maxlen, StandardCharsets.UTF_8);
    }

    /**
     * Returns the position of the first '*' relative to offset, or -1 when the range has none.
     */
    public int getChecksumIndex() {
        int mark = offset + maxlen;

        for (int i = offset; i < mark; ++i) {
            if (stringBytes[i] == '*') {
                return i - offset;
            }
        }

        return -1;
    }

    public boolean hasChecksum() {
        return getChecksumIndex() >= 0;
    }

    public String getIncludedChecksumHex() {
        int index = getChecksumIndex();

        if (index < 0) {
            return null;
        }

        index += offset;

        // Up to two hexadecimal characters after the asterisk, within the frame range
        int length = Math.min(2, offset + maxlen - index - 1);
        return new String(stringBytes, index + 1, length, StandardCharsets.UTF_8);
    }

    /**
     * Skips the byte at offset, expected to be '$', and stops before '*': for "$AB*03" it XORs 'A'
     * (0x41) and 'B' (0x42) to 0x03, which matches the included "03".
     */
    public byte calculateChecksum() {
        int start = offset + 1, end;

        int index = getChecksumIndex();

        if (index >= 0) {
            // Don't consider the hex checksum bytes as part of the checksum
            end = offset + index;
        }
        else {
            // Checksum omitted: consider whole length
            // But still never consider the dollar sign
            end = offset + maxlen;
        }

        return calculateChecksum(stringBytes, start, end - start);
    }

    public boolean checksumMatches() {
        String included_hex = getIncludedChecksumHex();

        // A sentence without '*' carries no checksum and is accepted.
        if (included_hex == null) {
            return true;
        }
        else if (included_hex.length() != 2) {
            return false;
        }
        else {
            byte orig = Hex.decodeHex(included_hex)[0],
                    check = calculateChecksum();

            return check == orig;
        }
    }

    @Override
    public void assertValid() throws Exception {
        if (stringBytes[offset] != '$') { // Leading dollar sign
            throw new Exception("NMEA sentence does not start with $ sign!");
        }
        else if (!checksumMatches()) {
            throw new Exception("Got NMEA sentence with bad checksum!");
        }
    }

    @Override
    public ByteBuffer getBuffer() {
        // Shares the backing array, with position at offset and limit at offset plus maxlen.
        return ByteBuffer.wrap(stringBytes, offset, maxlen);
    }

    @Override
    public String toString() {
        return decodeString();
    }

    @Override
    public int getFrameLengthBytes()
    {
        return maxlen;
    }

    @Override
    public String getFrameType()
    {
        return "NMEA";
    }
}
