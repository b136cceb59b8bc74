/*
 * Thrown when a byte range ends before the frame in it does; the reader keeps the bytes and tries
 * again once more have arrived. A required size of -1 means the needed length is not known yet.
 */
package nl.zendefen.core.parsing.exceptions;

public class IncompleteFrameException extends FrameParserException {
    public IncompleteFrameException(String frameType, int available, int required) {
        super(frameType, "Incomplete " + frameType + " frame: " + available + " bytes available, "
                + (required < 0 ? "more" : String.valueOf(required)) + " required");
    }
}
