/*
 * The NovAtel L-Band tracking status log (LBANDTRACKSTAT) in ASCII form: a channel count followed
 * by one block of sixteen fields per channel (beam name, frequency, baud rate, service id,
 * tracking status (hex), reserved, Doppler, C/N0, phase error, lock time and the unique-word and
 * Viterbi statistics).
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import nl.zendefen.core.gps.novatel.bitfields.LBandSignalTrackingStatus;
import nl.zendefen.core.utils.Hex;

public class LBANDTRACKSTATAMessage extends NovatelASCIIMessage {
    
    public static final int OFFSET_CHANNEL_COUNT = 0;
    public static final int FIELDS_PER_CHANNEL = 16;
    public static final int CHANNEL_OFFSET_NAME = 0;
    public static final int CHANNEL_OFFSET_FREQUENCY = 1;
    public static final int CHANNEL_OFFSET_STATUS = 4;
    public static final int CHANNEL_OFFSET_CN0 = 7;
    
    public LBANDTRACKSTATAMessage(NovatelASCIIMessage source) {
        super(source);
    }
    
    private String getChannelField(int channel, int field) { return getField(1 + channel * FIELDS_PER_CHANNEL + field); }
    
    public int getChannelCount() { return Integer.parseInt(getField(OFFSET_CHANNEL_COUNT)); }
    public String getBeamName(int channel) { return getChannelField(channel, CHANNEL_OFFSET_NAME).replace("\"", ""); }
    public long getFrequencyHz(int channel) { return Long.parseLong(getChannelField(channel, CHANNEL_OFFSET_FREQUENCY)); }
    public LBandSignalTrackingStatus getTrackingStatus(int channel) { return new LBandSignalTrackingStatus(Hex.decodeHexInt(getChannelField(channel, CHANNEL_OFFSET_STATUS))); }
    public double getCN0(int channel) { return Double.parseDouble(getChannelField(channel, CHANNEL_OFFSET_CN0)); }
}
