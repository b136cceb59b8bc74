/*
 * The NovAtel SPAN raw distance measurement instrument log (RAWDMI) in ASCII form: GNSS week,
 * milliseconds of week, the counts of up to four DMIs and the mask of the DMIs present.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import nl.zendefen.core.utils.Hex;

public class RAWDMIAMessage extends NovatelASCIIMessage {
    
    public static final int OFFSET_WEEK = 0;
    public static final int OFFSET_MILLISECONDS = 1;
    public static final int OFFSET_DMI1 = 2;
    public static final int OFFSET_MASK = 6;
    
    public RAWDMIAMessage(NovatelASCIIMessage source) {
        super(source);
    }
    
    /** Count of DMI 1..4. */
    public long getDMICount(int dmi) { return Long.parseLong(getField(OFFSET_DMI1 + dmi - 1)); }
    public int getMask() { return Hex.decodeHexInt(getField(OFFSET_MASK)); }
}
