/*
 * Custom $SMACC sentence, kept as its raw fields.
 */
package nl.zendefen.core.nmea.messages.custom;

import nl.zendefen.core.nmea.messages.NMEAMessage;

public class SMACCMessage extends NMEAMessage {
    public static final String SENTENCE = "SMACC";

    public SMACCMessage(String[] parts) {
        super("", SENTENCE, parts);
    }
}
