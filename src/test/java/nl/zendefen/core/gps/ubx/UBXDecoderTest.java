/*
 * Tests of the UBX decoder: frames and SPARTN keys decoded; checksum, length and key errors
 * reported.
 */
package nl.zendefen.core.gps.ubx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.gps.ubx.mqtt.UbloxMQTTConfig;
import nl.zendefen.core.gps.ubx.protocol.MessageClassId;
import nl.zendefen.core.gps.ubx.protocol.UBXDecoder;
import nl.zendefen.core.gps.ubx.protocol.UBXFrame;
import nl.zendefen.core.gps.ubx.protocol.rxm.RxmSpartnKey;
import nl.zendefen.core.parsing.exceptions.CorruptFrameException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.utils.Hex;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UBXDecoderTest {

	/** UBX-CFG-VALSET from the XSens preset (its checksum C8 90 is the receiver's). */
	static final byte[] CFG_VALSET = Hex.decodeHex("B562068A0900000100007B01912001C890");

	/** UBX-RXM-SPARTNKEY with two 16-byte keys, valid from week 2300 s 0 and week 2304 s 0. */
	public static byte[] spartnKeyFrame() {
		// A 4-byte header, then two 8-byte key records, then the two 16-byte keys back to back: 52
		// bytes.
		ByteBuffer p = ByteBuffer.allocate(4 + 2 * 8 + 2 * 16).order(ByteOrder.LITTLE_ENDIAN);
		p.put((byte) 1).put((byte) 2).putShort((short) 0);
		// Each record holds a zero byte, key length 16, the week, and the seconds as an int (0).
		p.put((byte) 0).put((byte) 16).putShort((short) 2300).putInt(0);
		p.put((byte) 0).put((byte) 16).putShort((short) 2304).putInt(0);
		// Key bytes 0 to 31, so the first key reads 00 to 0f and the second 10 to 1f.
		for (int i = 0; i < 32; ++i)
			p.put((byte) i);
		// The frame's bytes are built by UBXFrame itself, so the checksum the decoder checks comes
		// from the same code.
		return new UBXFrame((byte) 0x02, (byte) 0x36, p.array()).getBuffer().array();
	}

	@Test
	public void framesAndSpartnKeysAreDecoded() throws Exception {
		UBXFrame cfg = UBXDecoder.decodeSingle(CFG_VALSET, 0);
		cfg.assertValid();
		assertEquals(MessageClassId.CFG, cfg.getMessageClass());
		assertEquals(0x8A, cfg.getMessageId());
		assertEquals(9, cfg.getPayload().length);

		UBXFrame frame = UBXDecoder.decodeSingle(spartnKeyFrame(), 0);
		assertTrue(frame instanceof RxmSpartnKey);
		frame.assertValid();
		RxmSpartnKey keys = (RxmSpartnKey) frame;
		assertEquals(2, keys.getKeys().size());
		assertEquals(2304, keys.getKeys().get(1).validFromWeek);
		// 16 because the second key starts at byte 16 of that 0 to 31 run.
		assertEquals(16, keys.getKeys().get(1).key[0]);

		UbloxMQTTConfig.MQTTSection.DynamicKeys dyn = new UbloxMQTTConfig.MQTTSection.DynamicKeys();
		dyn.updateFrom(keys);
		assertEquals("000102030405060708090a0b0c0d0e0f", dyn.current.value);
		assertEquals("101112131415161718191a1b1c1d1e1f", dyn.next.value);
		// Weeks 2300 to 2304 make 4 weeks of 604800000 ms each.
		assertEquals(4 * 604800000L, (long) dyn.current.duration);
		// GPS week 2300 starts at 2024-02-04T00:00:00 GPS time, 18 s ahead of UTC.
		assertEquals(1707004800000L - 18000L, (long) dyn.current.start);
	}

	@Test
	public void checksumLengthAndKeyErrorsAreReported() throws Exception {
		byte[] bad = CFG_VALSET.clone();
		// Flips one bit of the last checksum byte. Decoding still succeeds; only assertValid
		// throws.
		bad[bad.length - 1] ^= 1;
		assertThrows(CorruptFrameException.class, () -> UBXDecoder.decodeSingle(bad, 0).assertValid());
		// 12 bytes stop inside the payload, so the frame is reported as incomplete, not as
		// corrupt.
		assertThrows(IncompleteFrameException.class, () -> UBXDecoder.decodeSingle(Arrays.copyOf(CFG_VALSET, 12), 0));
		// A key longer than the payload holds.
		byte[] keyFrame = spartnKeyFrame();
		// 6 skips the frame header, 4 the payload header and 8 the first record; +1 lands on the
		// second record's length byte, set to 40, more than the 16 bytes left.
		keyFrame[6 + 4 + 8 + 1] = 40;
		assertThrows(CorruptFrameException.class, () -> UBXDecoder.decodeSingle(keyFrame, 0));
	}
}
