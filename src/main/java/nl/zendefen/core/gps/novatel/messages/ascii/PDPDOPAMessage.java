/*
 * The NovAtel dilution-of-precision log of the PDP position filter (PDPDOP) in ASCII form, laid
 * out like PSRDOP: GDOP, PDOP, HDOP, HTDOP, TDOP, elevation cut-off, number of satellites and
 * their PRNs.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class PDPDOPAMessage extends NovatelASCIIMessage {
    
    public static final int OFFSET_GDOP = 0;
    public static final int OFFSET_PDOP = 1;
    public static final int OFFSET_HDOP = 2;
    public static final int OFFSET_HTDOP = 3;
    public static final int OFFSET_TDOP = 4;
    public static final int OFFSET_ELEVATION_CUTOFF = 5;
    public static final int OFFSET_PRN_COUNT = 6;
    public static final int OFFSET_PRNS = 7;
    
    public PDPDOPAMessage(NovatelASCIIMessage source) {
        super(source);
    }
    
    public double getPDOP() { return Double.parseDouble(getField(OFFSET_PDOP)); }
    public double getHDOP() { return Double.parseDouble(getField(OFFSET_HDOP)); }
    public int getNumberOfSatellites() { return Integer.parseInt(getField(OFFSET_PRN_COUNT)); }
}
