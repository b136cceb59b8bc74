/*
 * The NovAtel SPAN INS attitude log (INSATT) in ASCII form: GNSS week, seconds of week, roll,
 * pitch, azimuth (degrees) and the INS status.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class INSATTAMessage extends NovatelASCIIMessage {
    
    public static final int OFFSET_ROLL = 2;
    public static final int OFFSET_PITCH = 3;
    public static final int OFFSET_AZIMUTH = 4;
    
    public INSATTAMessage(NovatelASCIIMessage source) {
        super(source);
    }
    
    public boolean hasPitch() { return hasField(OFFSET_PITCH); }
    public boolean hasAzimuth() { return hasField(OFFSET_AZIMUTH); }
    public double getRoll() { return Double.parseDouble(getField(OFFSET_ROLL)); }
    public double getPitch() { return Double.parseDouble(getField(OFFSET_PITCH)); }
    public double getAzimuth() { return Double.parseDouble(getField(OFFSET_AZIMUTH)); }
}
