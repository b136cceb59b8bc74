/*
 * The NovAtel SPAN short INS position/velocity/attitude log (INSPVAS) in abbreviated ASCII form,
 * the type NovatelAbbreviatedASCIIMessage.parse returns for it; its fields are read through the
 * base class.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class INSPVASAMessage extends NovatelAbbreviatedASCIIMessage {
    
    public INSPVASAMessage(NovatelAbbreviatedASCIIMessage source) {
        super(source);
    }
}
