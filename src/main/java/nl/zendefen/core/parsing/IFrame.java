/*
 * One frame cut from a byte stream by an IFrameParser: its bytes, its length, its type name and a
 * validity check (checksum, terminator) that callers may run before using it.
 */
package nl.zendefen.core.parsing;

import java.nio.ByteBuffer;

public interface IFrame {
    /** The frame's bytes, positioned at the frame's first byte and limited to its end. */
    ByteBuffer getBuffer();

    /** Throws when the frame's checksum or structure is not valid. */
    void assertValid() throws Exception;

    int getFrameLengthBytes();

    String getFrameType();
}
