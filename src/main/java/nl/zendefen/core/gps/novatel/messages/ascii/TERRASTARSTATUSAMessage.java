/*
 * The NovAtel TerraStar decoder and subscription status log (TERRASTARSTATUS) in ASCII form, the
 * type NovatelASCIIMessage.parse returns for it; its fields are read through the base class.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class TERRASTARSTATUSAMessage extends NovatelASCIIMessage {
    
    public TERRASTARSTATUSAMessage(NovatelASCIIMessage source) {
        super(source);
    }
}
