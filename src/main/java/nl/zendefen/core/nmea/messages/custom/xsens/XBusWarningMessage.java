/*
 * Custom $XBWRN sentence: a warning reported by an XSens device over XBus, kept as its raw fields.
 */
package nl.zendefen.core.nmea.messages.custom.xsens;

import nl.zendefen.core.nmea.messages.NMEAMessage;

public class XBusWarningMessage extends NMEAMessage {
    public static final String SENTENCE = "XBWRN";

    public XBusWarningMessage(String[] parts) {
        super("", SENTENCE, parts);
    }
}
