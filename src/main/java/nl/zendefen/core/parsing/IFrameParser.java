/*
 * Decodes one frame of a single protocol from a byte range. The preamble lets readers find where a
 * frame of this protocol may start; decodeFrame throws IncompleteFrameException when the range
 * ends before the frame does, and another FrameParserException when the bytes are no such frame.
 */
package nl.zendefen.core.parsing;

import nl.zendefen.core.parsing.exceptions.FrameParserException;

public interface IFrameParser {
    byte[] getPreamble();

    IFrame decodeFrame(byte[] data, int offset, int maxlen) throws FrameParserException;

    String getFrameType();

    int getMinimalFrameSize();
}
