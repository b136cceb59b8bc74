/*
 * Tests of the XSens XBus decoder: frames become sentences, GNSS commands are wrapped, corrupt and
 * incomplete frames are rejected or wait for their rest.
 */
package nl.zendefen.core.gps.xbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.gps.xbus.protocol.mt2.enums.XCRS;
import nl.zendefen.core.gps.xbus.protocol.mt2.enums.XDataIdentifier;
import nl.zendefen.core.gps.xbus.protocol.mt2.enums.XDataType;
import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.nmea.messages.custom.NFMessage;
import nl.zendefen.core.nmea.messages.custom.SFMessage;
import nl.zendefen.core.nmea.messages.custom.xsens.XBusOutputConfigMessage;
import nl.zendefen.core.parsing.exceptions.CorruptFrameException;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.utils.Hex;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XBusDecoderTest {

	static byte[] xbus(int mid, byte[] payload) {
		// The length is one byte, so this helper only suits payloads of up to 255 bytes.
		ByteBuffer b = ByteBuffer.allocate(payload.length + 5);
		b.put((byte) 0xFA).put((byte) 0xFF).put((byte) mid).put((byte) payload.length).put(payload);
		int sum = 0;
		// Sums every byte after the first preamble byte up to, but not including, the checksum
		// slot.
		for (int i = 1; i < b.capacity() - 1; ++i)
			sum += b.get(i);
		// Negating the sum makes those bytes plus the checksum add up to 0 mod 256.
		return b.put((byte) -sum).array();
	}

	static byte[] mtData2() {
		// Four packets, each a 2-byte identifier, a 1-byte size and the data: 3 + 12 + 3 + 16 + 3
		// + 8 + 3 + 94 = 142 bytes.
		ByteBuffer p = ByteBuffer.allocate(3 + 12 + 3 + 16 + 3 + 8 + 3 + 94);
		p.putShort((short) 0x1010).put((byte) 12).putInt(0).putShort((short) 2024).put(new byte[]{2, 4, 12, 30, 15, 7});
		// Full-precision doubles that the SF sentence keeps. NF instead shows the 1e-7-scaled ints
		// of the 94-byte packet, such as 521234568 → 52.1234568.
		p.putShort((short) 0x5043).put((byte) 16).putDouble(52.1234567891).putDouble(5.9876543219);
		p.putShort((short) 0x5023).put((byte) 8).putDouble(45.25);
		// Time of week in ms (403742000), as NF reports it.
		p.putShort((short) 0x7010).put((byte) 94).putInt(403742000).putShort((short) 2024).put(new byte[]{2, 4, 12, 30, 15, 0});
		// Byte 3 gives Fix3D and 14 the satellite count. Heights of 45250 and 1250 mm come out as
		// 45.25 m and 1.25 m.
		p.putInt(0).putInt(0).put(new byte[]{3, 0, 14, 0}).putInt(59876543).putInt(521234568).putInt(45250).putInt(1250);
		// 12345678 at 1e-5 scale gives a heading of 123.45678°.
		p.position(p.position() + 24).putInt(12345678).position(p.position() + 12);
		// At 0.01 scale, 150, 90 and 120 give the asserted position, horizontal and vertical DOPs
		// of 1.5, 0.9 and 1.2; 200 and 100 are not checked.
		p.putShort((short) 200).putShort((short) 150).putShort((short) 100).putShort((short) 120).putShort((short) 90);
		return xbus(0x36, p.array());
	}

	@Test
	public void xbusFramesBecomeSentencesAndGnssCommandsAreWrapped() throws Exception {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		// The lone 0xFA looks like a frame start, so the decoder must resynchronize past it.
		in.write(new byte[]{0x12, (byte) 0xFA, 0x00}); // noise, including a false preamble
		in.write(mtData2());
		// Two 4-byte entries, each an identifier then a frequency; 0x0064 is the 100 asserted, and
		// the second entry carries 0xFFFF.
		in.write(xbus(0xC1, Hex.decodeHex("50430064" + "1010FFFF")));
		// A one-byte payload of 40 comes out as "$XBERR,40".
		in.write(xbus(0x42, new byte[]{40}));
		byte[] bytes = in.toByteArray();

		XBusDecoder decoder = new XBusDecoder();
		// The split at 50 falls inside the data frame, so a partial frame has to be buffered
		// across feeds.
		decoder.feed(bytes, 0, 50);
		decoder.feed(bytes, 50, bytes.length - 50);
		// Every byte is consumed, including the leading noise.
		assertEquals(0, decoder.getQueuedByteCount());

		// One data frame yields two sentences, NF then SF.
		String[] data = decoder.dequeue();
		NFMessage nf = (NFMessage) NMEAMessage.parse(data[0], true);
		assertEquals(403742000, nf.getTimeOfWeekMillis());
		assertEquals(NFMessage.FixType.Fix3D, nf.getFixType());
		assertEquals(14, nf.getNumberOfSatellites());
		assertEquals(52.1234568, nf.getLatitudeDegrees(), 1e-9);
		assertEquals(5.9876543, nf.getLongitudeDegrees(), 1e-9);
		assertEquals(45.25, nf.getHeightAboveEllipsoidMeters(), 1e-9);
		assertEquals(1.25, nf.getHeightAboveMSLMeters(), 1e-9);
		assertEquals(123.45678, nf.getHeadingOfMotionDegrees(), 1e-9);
		assertEquals(1.5f, nf.getDillutionOfPrecisionPosition(), 0);
		assertEquals(0.9f, nf.getDillutionOfPrecisionHorizontal(), 0);
		assertEquals(1.2f, nf.getDillutionOfPrecisionVertical(), 0);
		SFMessage sf = (SFMessage) NMEAMessage.parse(data[1], true);
		assertEquals(2024, sf.getYear());
		assertEquals(30, sf.getMinute());
		assertEquals(52.1234567891, sf.getLatitudeDegrees(), 1e-9);
		assertEquals(45.25, sf.getAltitudeWGS84(), 1e-9);

		List<XBusOutputConfigMessage.OutputConfigEntry> outputs =
				((XBusOutputConfigMessage) NMEAMessage.parse(decoder.dequeue()[0], true)).getEntries();
		assertEquals(XDataIdentifier.LatLon, outputs.get(0).getDataIdentifier());
		assertEquals(XDataType.Float64, outputs.get(0).getDataType());
		assertEquals(XCRS.ENU, outputs.get(0).getCRS());
		assertEquals(100, outputs.get(0).getFrequency());
		assertEquals(0xFFFF, outputs.get(1).getFrequency());
		// Splitting at '*' drops the sentence checksum before comparing.
		assertEquals("$XBERR,40", decoder.dequeue()[0].split("\\*")[0]);
		// Returns an empty array once the queue is drained.
		assertEquals(0, decoder.dequeue().length);

		// Back towards the device: the commands of the XSens preset are encodeGNSS vectors.
		assertArrayEquals(Hex.decodeHex("FAFFE211B562068A0900000100007B01912001C890D7"),
				Utils.encodeGNSS(Hex.decodeHex("B562068A0900000100007B01912001C890")));
		assertArrayEquals(Hex.decodeHex("FAFFE220B562068A18000001000009009120014803912001A702912001050031100103F0F2"),
				Utils.encodeGNSS(Hex.decodeHex("B562068A18000001000009009120014803912001A702912001050031100103F0")));
		byte[] large = Utils.encodeGNSS(new byte[300]);
		// 300 bytes do not fit one length byte, so the frame puts 0xFF and then a two-byte length,
		// 0x012C = 300.
		assertArrayEquals(Hex.decodeHex("FAFFE2FF012C"), java.util.Arrays.copyOf(large, 6));
		in.reset();
		in.write(large);
		in.write(mtData2());
		ByteArrayInputStream stream = new ByteArrayInputStream(in.toByteArray());
		// The wrapped command produces no sentences; the data frame that follows produces two.
		assertEquals(0, decoder.readSingleFromStream(stream, true).length);
		assertEquals(2, decoder.readSingleFromStream(stream, true).length);
	}

	@Test
	public void corruptAndIncompleteFramesAreRejected() throws Exception {
		byte[] bad = mtData2();
		// Flips one bit of the checksum.
		bad[bad.length - 1] ^= 1;
		XBusDecoder decoder = new XBusDecoder();
		assertThrows(CorruptFrameException.class, () -> decoder.readSingleFromStream(new ByteArrayInputStream(bad), true));
		// With false, a checksum mismatch is not fatal and the frame still yields both sentences.
		assertEquals(2, decoder.readSingleFromStream(new ByteArrayInputStream(bad), false).length);
		// The extended length promises 16 bytes that the stream never delivers.
		assertThrows(FrameParserException.class, () -> decoder.readSingleFromStream(
				new ByteArrayInputStream(Hex.decodeHex("FAFFE2FF0010")), true));

		// Fed: the bad frame is skipped, an incomplete one waits for its remaining bytes.
		byte[] good = xbus(0x42, new byte[]{40});
		// The bad frame is skipped on feed and leaves nothing queued.
		decoder.feed(bad, 0, bad.length);
		decoder.feed(good, 0, 4);
		assertEquals(0, decoder.dequeue().length);
		// Only the 4 bytes of the partial good frame remain, so the bad frame was dropped in full.
		assertEquals(4, decoder.getQueuedByteCount());
		decoder.feed(good, 4, good.length - 4);
		// The remaining bytes complete the frame, which then yields one sentence.
		assertEquals(1, decoder.dequeue().length);
	}
}
