/*
 * The NovAtel TerraStar decoder and subscription status log (TERRASTARSTATUS) in ASCII form:
 * access status, decoder sync state, a reserved field, local-area status and geo-gating status.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class TERRASTARSTATUSAMessage extends NovatelASCIIMessage {
    
    public static final int OFFSET_ACCESS_STATUS = 0;
    public static final int OFFSET_SYNC_STATE = 1;
    public static final int OFFSET_LOCAL_AREA_STATUS = 3;
    public static final int OFFSET_GEOGATING_STATUS = 4;
    
    public TERRASTARSTATUSAMessage(NovatelASCIIMessage source) {
        super(source);
    }
    
    public String getAccessStatus() { return getField(OFFSET_ACCESS_STATUS); }
    public String getSyncState() { return getField(OFFSET_SYNC_STATE); }
    public String getLocalAreaStatus() { return getField(OFFSET_LOCAL_AREA_STATUS); }
    public String getGeogatingStatus() { return getField(OFFSET_GEOGATING_STATUS); }
}
