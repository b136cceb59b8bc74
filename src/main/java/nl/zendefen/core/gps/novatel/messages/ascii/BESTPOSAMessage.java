/*
 * The NovAtel best available position (BESTPOS) log in ASCII form. Its fields follow the shared position-log layout read by
 * NovatelPositionASCIIMessage.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class BESTPOSAMessage extends NovatelPositionASCIIMessage {
    
    public BESTPOSAMessage(NovatelASCIIMessage source) {
        super(source);
    }
}
