/*
 * UBX-RXM-SPARTNKEY (class 0x02, id 0x36): the dynamic keys that decrypt a SPARTN correction
 * stream. Payload: version, number of keys, two reserved bytes, then per key a reserved byte,
 * the key length, the GPS week and time of week (s) from which it is valid, and after all those
 * headers the key bytes themselves, one key after the other. u-blox PointPerfect sends this
 * frame on its MQTT key topic.
 */
package nl.zendefen.core.gps.ubx.protocol.rxm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.zendefen.core.gps.ubx.protocol.UBXFrame;
import nl.zendefen.core.parsing.exceptions.CorruptFrameException;
import nl.zendefen.core.parsing.exceptions.FrameParserException;

public class RxmSpartnKey extends UBXFrame {
    public static final short MESSAGE_ID = 0x36;
    public static final int HEADER_SIZE = 4;
    public static final int KEY_INFO_SIZE = 8;

    public static class Key {
        public final int validFromWeek;
        public final long validFromTimeOfWeekSeconds;
        public final byte[] key;

        Key(int validFromWeek, long validFromTimeOfWeekSeconds, byte[] key) {
            this.validFromWeek = validFromWeek;
            this.validFromTimeOfWeekSeconds = validFromTimeOfWeekSeconds;
            this.key = key;
        }
    }

    private final List<Key> keys = new ArrayList<>();

    public RxmSpartnKey(byte[] data, int offset) throws FrameParserException {
        super(data, offset);
        ByteBuffer p = ByteBuffer.wrap(ubx_payload).order(ByteOrder.LITTLE_ENDIAN);
        if (ubx_payload.length < HEADER_SIZE)
            throw new CorruptFrameException("UBX-RXM-SPARTNKEY", HEADER_SIZE, ubx_payload.length);
        int count = p.get(1) & 0xFF;
        int key_offset = HEADER_SIZE + count * KEY_INFO_SIZE;
        for (int i = 0; i < count; ++i) {
            int info = HEADER_SIZE + i * KEY_INFO_SIZE;
            int length = info + 1 < ubx_payload.length ? p.get(info + 1) & 0xFF : 0;
            if (info + KEY_INFO_SIZE > ubx_payload.length || key_offset + length > ubx_payload.length)
                throw new CorruptFrameException("UBX-RXM-SPARTNKEY", Math.max(info + KEY_INFO_SIZE, key_offset + length), ubx_payload.length);
            keys.add(new Key(p.getShort(info + 2) & 0xFFFF, p.getInt(info + 4) & 0xFFFFFFFFL,
                    Arrays.copyOfRange(ubx_payload, key_offset, key_offset + length)));
            key_offset += length;
        }
    }

    /** The keys in frame order: the current key first, then the next one. */
    public List<Key> getKeys() {
        return this.keys;
    }
}
