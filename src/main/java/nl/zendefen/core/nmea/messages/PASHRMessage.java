/*
 * Proprietary PASHR sentence (attitude): time, true heading, 'T', roll, pitch, heave, then the
 * roll, pitch and heading accuracies (degrees), GPS quality and INS status.
 */
package nl.zendefen.core.nmea.messages;

public class PASHRMessage extends NMEAMessage {
    public static final String SENTENCE = "PASHR";

    public PASHRMessage(String[] parts) {
        super("", SENTENCE, parts);
    }

    public double getHeading() {
        return Double.parseDouble(dataparts[1]);
    }

    public double getPitchDegrees() {
        return Double.parseDouble(dataparts[4]);
    }

    public double getPitchAccuracyDegrees() {
        return Double.parseDouble(dataparts[7]);
    }

    public double getHeadingAccuracyDegrees() {
        return Double.parseDouble(dataparts[8]);
    }
}
