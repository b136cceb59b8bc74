/*
 * Exception for bytes at a frame start that do not match the expected preamble, optionally
 * carrying the expected bytes and the offending range so callers can inspect both; the message
 * shows them in hex.
 */
package nl.zendefen.core.parsing.exceptions;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.utils.Hex;

public class PreambleMismatchException extends FrameParserException {

    private final byte[] preamble_expected;
    private final int preamble_buffer_offset, preamble_buffer_length;
    private final byte[] preamble_buffer;

    /**
     * Carries no bytes: offset -1 and a null buffer make getActualPreamble return null.
     */
    public PreambleMismatchException(String frametype) {
        super(frametype, "Preamble mismatch for frame type: " + Objects.requireNonNull(frametype));
        this.preamble_expected = null;
        this.preamble_buffer = null;
        this.preamble_buffer_length = 0;
        this.preamble_buffer_offset = -1;
    }

    public PreambleMismatchException(String frametype, byte[] expected, byte[] actual, int actual_offset, int actual_length) {
        super(frametype, String.format(Locale.ROOT, "Expected %s preamble %s, but got %s", Objects.requireNonNull(frametype), Hex.bytesToHex(expected), Hex.bytesToHex(actual, actual_offset, actual_length)));
        this.preamble_expected = expected;
        this.preamble_buffer = actual;
        this.preamble_buffer_offset = actual_offset;
        this.preamble_buffer_length = actual_length;
    }

    /**
     * Wraps the stored array without copying, with position at the offset and limit at offset plus
     * length, so the buffer exposes only the compared bytes.
     */
    public ByteBuffer getActualPreamble() {
        if (this.preamble_buffer == null) {
            return null;
        }
        return ByteBuffer.wrap(this.preamble_buffer, this.preamble_buffer_offset, this.preamble_buffer_length);
    }

    public byte[] getExpectedPreamble() {
        return this.preamble_expected;
    }
}
