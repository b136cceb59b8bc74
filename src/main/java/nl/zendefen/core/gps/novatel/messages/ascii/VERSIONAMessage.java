/*
 * The NovAtel receiver version log (VERSION) in ASCII form, the type NovatelASCIIMessage.parse
 * returns for it; its fields are read through the base class.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class VERSIONAMessage extends NovatelASCIIMessage {
    
    public VERSIONAMessage(NovatelASCIIMessage source) {
        super(source);
    }
}
