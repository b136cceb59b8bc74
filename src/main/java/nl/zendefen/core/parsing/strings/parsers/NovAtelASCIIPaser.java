/*
 * Turns a text line into a DataString that holds the line and the NovatelASCIIMessage parsed from
 * it, with checksum checking chosen when it is built and changeable through the setter.
 */
package nl.zendefen.core.parsing.strings.parsers;

import java.util.Objects;

import nl.zendefen.core.gps.novatel.messages.ascii.NovatelASCIIMessage;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.strings.DataString;
import nl.zendefen.core.parsing.strings.IDataString;
import nl.zendefen.core.parsing.strings.IDataStringParser;

public class NovAtelASCIIPaser implements IDataStringParser {

    /**
     * Leading character of the lines this parser handles, reported through getPreamble.
     */
    public static final String PREAMBLE ="#";

    private boolean checkChecksums = true;

    public NovAtelASCIIPaser(boolean checkChecksums) {
        this.checkChecksums = checkChecksums;
    }

    @Override
    public IDataString parse(String str) throws FrameParserException {
        Objects.requireNonNull(str);
        // A failed parse throws FrameParserException and no DataString is returned.
        NovatelASCIIMessage msg = NovatelASCIIMessage.parse(str, checkChecksums);
        return new DataString(str, msg);
    }

    public boolean getCheckChecksums() {
        return checkChecksums;
    }

    @Override
    public String getPreamble() {
        return PREAMBLE;
    }

    public void setCheckChecksums(boolean checkChecksums) {
        this.checkChecksums = checkChecksums;
    }
}
