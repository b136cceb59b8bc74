/*
 * The NovAtel time log (TIME) in ASCII form, the type NovatelASCIIMessage.parse returns for it;
 * its fields are read through the base class.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class TIMEAMessage extends NovatelASCIIMessage {
    
    public TIMEAMessage(NovatelASCIIMessage source) {
        super(source);
    }
}
