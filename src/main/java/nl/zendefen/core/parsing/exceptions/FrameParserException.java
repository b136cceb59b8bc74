/*
 * Base of the checked exceptions thrown while decoding frames or sentences; carries the name of the
 * frame type that failed.
 */
package nl.zendefen.core.parsing.exceptions;

public class FrameParserException extends Exception {
    private final String frameType;

    public FrameParserException(String frameType, String message) {
        super(message);
        this.frameType = frameType;
    }

    public String getFrameType() {
        return frameType;
    }
}
