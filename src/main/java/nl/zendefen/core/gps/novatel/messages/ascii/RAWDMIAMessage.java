/*
 * The NovAtel SPAN raw distance measurement instrument log (RAWDMI) in ASCII form, the type
 * NovatelASCIIMessage.parse returns for it; its fields are read through the base class.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class RAWDMIAMessage extends NovatelASCIIMessage {
    
    public RAWDMIAMessage(NovatelASCIIMessage source) {
        super(source);
    }
}
