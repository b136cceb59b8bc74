/*
 * Proprietary PRDID sentence (attitude): pitch, roll and heading in degrees; an empty field means
 * the value is not available.
 */
package nl.zendefen.core.nmea.messages;

public class PRDIDMessage extends NMEAMessage {
    public static final String SENTENCE = "PRDID";

    public PRDIDMessage(String[] parts) {
        super("", SENTENCE, parts);
    }

    public boolean hasPitch() {
        return getHasField(0);
    }

    public double getPitch() {
        return Double.parseDouble(dataparts[0]);
    }

    public double getRoll() {
        return Double.parseDouble(dataparts[1]);
    }

    public double getYaw() {
        return Double.parseDouble(dataparts[2]);
    }
}
