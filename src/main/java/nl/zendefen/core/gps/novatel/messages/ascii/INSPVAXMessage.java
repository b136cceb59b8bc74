/*
 * The NovAtel SPAN extended INS position/velocity/attitude log (INSPVAX) in ASCII form, the type
 * NovatelASCIIMessage.parse returns for it; its fields are read through the base class.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class INSPVAXMessage extends NovatelASCIIMessage {
    
    public INSPVAXMessage(NovatelASCIIMessage source) {
        super(source);
    }
}
