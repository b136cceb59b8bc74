/*
 * The NovAtel pseudorange position (PSRPOS) log in ASCII form. Its fields follow the shared position-log layout read by
 * NovatelPositionASCIIMessage.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class PSRPOSAMessage extends NovatelPositionASCIIMessage {
    
    public PSRPOSAMessage(NovatelASCIIMessage source) {
        super(source);
    }
}
