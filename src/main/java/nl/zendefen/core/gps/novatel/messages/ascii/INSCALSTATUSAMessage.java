/*
 * The NovAtel SPAN calibration status log (INSCALSTATUS) in ASCII form, the type
 * NovatelASCIIMessage.parse returns for it; its fields are read through the base class.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class INSCALSTATUSAMessage extends NovatelASCIIMessage {
    
    public INSCALSTATUSAMessage(NovatelASCIIMessage source) {
        super(source);
    }
}
