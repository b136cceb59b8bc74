/*
 * The NovAtel TerraStar subscription information log (TERRASTARINFO) in ASCII form, the type
 * NovatelASCIIMessage.parse returns for it; its fields are read through the base class.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class TERRASTARINFOAMessage extends NovatelASCIIMessage {
    
    public TERRASTARINFOAMessage(NovatelASCIIMessage source) {
        super(source);
    }
}
