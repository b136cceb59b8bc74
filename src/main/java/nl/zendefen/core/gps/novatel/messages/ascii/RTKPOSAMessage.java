/*
 * The NovAtel RTK low-latency position (RTKPOS) log in ASCII form. Its fields follow the shared position-log layout read by
 * NovatelPositionASCIIMessage.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class RTKPOSAMessage extends NovatelPositionASCIIMessage {
    
    public RTKPOSAMessage(NovatelASCIIMessage source) {
        super(source);
    }
}
