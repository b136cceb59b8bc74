/*
 * Decodes one UBX frame from a byte array and returns it as the most specific class this library
 * has for it (UBX-RXM-SPARTNKEY as RxmSpartnKey, anything else as a plain UBXFrame). Like the
 * UBXFrame constructor it checks preamble and length but leaves the checksum to assertValid.
 */
package nl.zendefen.core.gps.ubx.protocol;

import nl.zendefen.core.gps.ubx.protocol.rxm.RxmSpartnKey;
import nl.zendefen.core.parsing.exceptions.FrameParserException;

public final class UBXDecoder {

    private UBXDecoder() {
    }

    public static UBXFrame decodeSingle(byte[] data, int offset) throws FrameParserException {
        UBXFrame frame = new UBXFrame(data, offset);
        if (frame.getMessageClass() == MessageClassId.RXM && frame.getMessageId() == RxmSpartnKey.MESSAGE_ID)
            return new RxmSpartnKey(data, offset);
        return frame;
    }
}
