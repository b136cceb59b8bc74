/*
 * Custom $XBOUT sentence: the output configuration of an XSens device (its MTData2 outputs), one
 * group of four fields per output, comma separated after "$XBOUT":
 *   data identifier (XDataIdentifier name), precision (XDataType name),
 *   coordinate system (XCRS name), output frequency in Hz (0 or 65535: at every update).
 * The groups are decoded into entries when the sentence is built.
 */
package nl.zendefen.core.nmea.messages.custom.xsens;

import java.util.ArrayList;
import java.util.List;

import nl.zendefen.core.gps.xbus.protocol.mt2.enums.XCRS;
import nl.zendefen.core.gps.xbus.protocol.mt2.enums.XDataIdentifier;
import nl.zendefen.core.gps.xbus.protocol.mt2.enums.XDataType;
import nl.zendefen.core.nmea.exceptions.NMEAGeneralException;
import nl.zendefen.core.nmea.messages.NMEAMessage;

public class XBusOutputConfigMessage extends NMEAMessage {
    public static final String SENTENCE = "XBOUT";

    /** One configured output. */
    public static class OutputConfigEntry {
        private final XDataIdentifier dataIdentifier;
        private final XDataType dataType;
        private final XCRS crs;
        private final int frequency;

        OutputConfigEntry(XDataIdentifier dataIdentifier, XDataType dataType, XCRS crs, int frequency) {
            this.dataIdentifier = dataIdentifier;
            this.dataType = dataType;
            this.crs = crs;
            this.frequency = frequency;
        }

        public XDataIdentifier getDataIdentifier() {
            return dataIdentifier;
        }

        public XDataType getDataType() {
            return dataType;
        }

        public XCRS getCRS() {
            return crs;
        }

        public int getFrequency() {
            return frequency;
        }
    }

    private final List<OutputConfigEntry> entries = new ArrayList<>();

    public XBusOutputConfigMessage(String[] parts) throws NMEAGeneralException {
        super("", SENTENCE, parts);
        int count = parts.length == 1 && parts[0].isEmpty() ? 0 : parts.length; // "$XBOUT," has no outputs
        if (count % 4 != 0)
            throw new NMEAGeneralException(toString(false), "XBOUT fields must come in groups of four!");
        try {
            for (int i = 0; i < count; i += 4)
                entries.add(new OutputConfigEntry(XDataIdentifier.valueOf(parts[i]), XDataType.valueOf(parts[i + 1]),
                        XCRS.valueOf(parts[i + 2]), Integer.parseInt(parts[i + 3])));
        } catch (IllegalArgumentException e) {
            throw new NMEAGeneralException(toString(false), "Bad XBOUT output entry: " + e.getMessage());
        }
    }

    public List<OutputConfigEntry> getEntries() {
        return entries;
    }
}
