/*
 * The NovAtel dilution-of-precision log of the PDP position filter (PDPDOP) in ASCII form, the
 * type NovatelASCIIMessage.parse returns for it; its fields are read through the base class.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class PDPDOPAMessage extends NovatelASCIIMessage {
    
    public PDPDOPAMessage(NovatelASCIIMessage source) {
        super(source);
    }
}
