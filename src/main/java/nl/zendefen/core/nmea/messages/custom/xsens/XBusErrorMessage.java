/*
 * Custom $XBERR sentence: an error reported by an XSens device over XBus, kept as its raw fields.
 */
package nl.zendefen.core.nmea.messages.custom.xsens;

import nl.zendefen.core.nmea.messages.NMEAMessage;

public class XBusErrorMessage extends NMEAMessage {
    public static final String SENTENCE = "XBERR";

    public XBusErrorMessage(String[] parts) {
        super("", SENTENCE, parts);
    }
}
