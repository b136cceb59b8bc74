/*
 * The NovAtel L-Band tracking status log (LBANDTRACKSTAT) in ASCII form, the type
 * NovatelASCIIMessage.parse returns for it; its fields are read through the base class.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class LBANDTRACKSTATAMessage extends NovatelASCIIMessage {
    
    public LBANDTRACKSTATAMessage(NovatelASCIIMessage source) {
        super(source);
    }
}
