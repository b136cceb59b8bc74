/*
 * Turns a text line into a DataString that holds the line and the NMEAMessage parsed from it;
 * checksum checking can be set when it is built or changed later.
 */
package nl.zendefen.core.parsing.strings.parsers;

import java.util.Objects;

import nl.zendefen.core.nmea.exceptions.NMEAGeneralException;
import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.parsing.strings.DataString;
import nl.zendefen.core.parsing.strings.IDataString;
import nl.zendefen.core.parsing.strings.IDataStringParser;

public class NMEAStringParser implements IDataStringParser {

    /**
     * Leading character of the lines this parser handles, reported through getPreamble.
     */
    public static final String PREAMBLE = "$";

    private boolean checkChecksums = true;

    public NMEAStringParser(boolean checkChecksums) {
        this.checkChecksums = checkChecksums;
    }


    @Override
    public IDataString parse(String str) throws NMEAGeneralException {
        Objects.requireNonNull(str);
        // A failed parse throws NMEAGeneralException and no DataString is made.
        NMEAMessage msg = NMEAMessage.parse(str, checkChecksums);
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
