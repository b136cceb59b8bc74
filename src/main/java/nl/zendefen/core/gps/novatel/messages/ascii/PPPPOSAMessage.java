/*
 * The NovAtel precise point positioning (PPPPOS) log in ASCII form. Its fields follow the shared position-log layout read by
 * NovatelPositionASCIIMessage.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class PPPPOSAMessage extends NovatelPositionASCIIMessage {
    
    public PPPPOSAMessage(NovatelASCIIMessage source) {
        super(source);
    }
}
