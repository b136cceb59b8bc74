/*
 * Thrown when a complete frame holds a wrong value where a fixed or computed one is expected
 * (checksum, terminator, length), giving both values.
 */
package nl.zendefen.core.parsing.exceptions;

public class CorruptFrameException extends FrameParserException {
    public CorruptFrameException(String frameType, int expected, int actual) {
        super(frameType, "Corrupt " + frameType + " frame: expected " + expected + " but got " + actual);
    }
}
