/*
 * The NovAtel SPAN calibration status log (INSCALSTATUS) in ASCII form: which offset is being
 * calibrated, its X/Y/Z values and uncertainties, the source status and the calibration count.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class INSCALSTATUSAMessage extends NovatelASCIIMessage {
    
    public static final int OFFSET_OFFSET_TYPE = 0;
    public static final int OFFSET_X = 1;
    public static final int OFFSET_Y = 2;
    public static final int OFFSET_Z = 3;
    public static final int OFFSET_X_UNCERTAINTY = 4;
    public static final int OFFSET_Y_UNCERTAINTY = 5;
    public static final int OFFSET_Z_UNCERTAINTY = 6;
    public static final int OFFSET_SOURCE_STATUS = 7;
    public static final int OFFSET_COUNT = 8;
    
    public INSCALSTATUSAMessage(NovatelASCIIMessage source) {
        super(source);
    }
    
    public String getOffsetType() { return getField(OFFSET_OFFSET_TYPE); }
    public String getSourceStatus() { return getField(OFFSET_SOURCE_STATUS); }
    public int getCount() { return Integer.parseInt(getField(OFFSET_COUNT)); }
}
