/*
 * NMEA GSA sentence (DOP and active satellites), kept as its raw fields.
 */
package nl.zendefen.core.nmea.messages;

public class GSAMessage extends NMEAMessage {
    public static final String SENTENCE = "GSA";

    public GSAMessage(String[] parts, String talker) {
        super(talker, SENTENCE, parts);
    }
}
