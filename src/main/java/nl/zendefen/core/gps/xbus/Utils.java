/*
 * XBus framing helpers. encodeGNSS wraps a message for the GNSS receiver inside an Xsens device
 * (e.g. a UBX command for the u-blox in an MTi-680G) in the XBus pass-through message 0xE2:
 * FA FF E2 <length> <payload> <checksum>, with the extended length form (FF, then two bytes
 * big-endian) from 255 bytes on. The checksum makes all bytes from the bus id on sum to zero.
 */
package nl.zendefen.core.gps.xbus;

import java.util.Objects;

public final class Utils {
    public static final byte PREAMBLE = (byte) 0xFA;
    public static final byte BUSID_MASTER = (byte) 0xFF;
    public static final byte MID_FORWARD_GNSS_DATA = (byte) 0xE2;
    public static final int MAX_PAYLOAD = 2048;

    private Utils() {
    }

    public static byte[] encodeGNSS(byte[] payload) {
        Objects.requireNonNull(payload);
        if (payload.length > MAX_PAYLOAD)
            throw new IllegalArgumentException("XBus payloads are at most " + MAX_PAYLOAD + " bytes!");
        boolean extended = payload.length >= 0xFF;
        int header = extended ? 6 : 4;
        byte[] frame = new byte[header + payload.length + 1];
        frame[0] = PREAMBLE;
        frame[1] = BUSID_MASTER;
        frame[2] = MID_FORWARD_GNSS_DATA;
        if (extended) {
            frame[3] = (byte) 0xFF;
            frame[4] = (byte) (payload.length >> 8);
            frame[5] = (byte) payload.length;
        } else {
            frame[3] = (byte) payload.length;
        }
        System.arraycopy(payload, 0, frame, header, payload.length);
        int sum = 0;
        for (int i = 1; i < frame.length - 1; ++i)
            sum += frame[i];
        frame[frame.length - 1] = (byte) -sum;
        return frame;
    }
}
