/*
 * Turns a text line into a DataString that holds the line and the NovatelAbbreviatedASCIIMessage
 * parsed from it; unlike the other string parsers it has no checksum option.
 */
package nl.zendefen.core.parsing.strings.parsers;

import java.util.Objects;

import nl.zendefen.core.gps.novatel.messages.ascii.NovatelAbbreviatedASCIIMessage;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.strings.DataString;
import nl.zendefen.core.parsing.strings.IDataString;
import nl.zendefen.core.parsing.strings.IDataStringParser;

public class NovAtelAbbreviatedASCIIPaser implements IDataStringParser {

    public static final String PREAMBLE ="%";

    public NovAtelAbbreviatedASCIIPaser() {
    }

    @Override
    public IDataString parse(String str) throws FrameParserException {
        Objects.requireNonNull(str);
        // A failed parse throws FrameParserException, so no DataString is returned.
        NovatelAbbreviatedASCIIMessage msg = NovatelAbbreviatedASCIIMessage.parse(str);
        return new DataString(str, msg);
    }


    @Override
    public String getPreamble() {
        return PREAMBLE;
    }
}
