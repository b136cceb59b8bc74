/*
 * Tests of the frame readers' error paths: corrupt frames skipped, incomplete ones kept, NMEA
 * checksum and format errors.
 */
package nl.zendefen.core.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.nmea.exceptions.NMEAGeneralException;
import nl.zendefen.core.nmea.messages.GGAMessage;
import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.parsing.exceptions.CorruptFrameException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;
import nl.zendefen.core.parsing.frames.NMEAFrame;
import nl.zendefen.core.parsing.frames.parsers.ApplanixMessageParser;
import nl.zendefen.core.parsing.streams.MixedModeTextualStreamParser;
import nl.zendefen.core.parsing.strings.parsers.NMEAStringParser;

/**
 * Drives the Applanix and NMEA readers through damaged input: frames to skip, frames held until
 * their rest arrives, and the NMEA checksum and format errors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameErrorPathsTest {
	private static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
	/**
	 * The same sentence with its checksum changed by one, so it no longer matches the content.
	 */
	private static final String GGA_BAD_CHECKSUM = GGA.replace("*47", "*48");

	@Test
	public void readersSkipCorruptFramesAndKeepIncompleteOnes() throws Exception {
		// A valid Applanix message frame from the encoder; the copies below each damage it in one
		// way.
		byte[] good = ApplanixFrame.encodeMessage(50, new byte[] { 0, 0, 4, 2 }, 1);
		byte[] badTerminator = good.clone();
		// Overwriting the last byte breaks the frame's terminator, so readers must reject this
		// frame and move on to the next one.
		badTerminator[good.length - 1] = '!';
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write("noise".getBytes(StandardCharsets.US_ASCII));
		data.write(badTerminator);
		data.write(good);
		data.write(good);
		// Only the first ten bytes of a good frame, an incomplete tail at the end of the data.
		data.write(good, 0, 10);
		byte[] bytes = data.toByteArray();
		StatelessFrameReader reader = new StatelessFrameReader(Collections.singletonList(new ApplanixMessageParser()));

		// Starting at offset 5 skips "noise". The damaged frame is skipped and two good frames are
		// read, so the first frame begins at 5 + good.length and the read ends at 5 + 3 *
		// good.length, just before the ten-byte tail.
		StatelessFrameReader.FrameReaderResult result = reader.readFrames(bytes, 5, bytes.length - 5);
		assertEquals(2, result.frames.length);
		assertEquals(5 + good.length, result.firstFrameOffset); // absolute offsets
		assertEquals(5 + 3 * good.length, result.endOffset);

		// The stateful reader wraps the stateless one and keeps unread bytes between submitBuffer
		// calls; here the whole array, noise included, is submitted.
		StatefulFrameReader stateful = new StatefulFrameReader(reader);
		stateful.submitBuffer(bytes);
		assertEquals(2, stateful.readFrames().length);
		assertEquals(10, stateful.getCurrentBufferSize()); // the incomplete frame waits for its rest
		// Submitting the rest of the frame completes the ten bytes held back, which yields exactly
		// one frame.
		stateful.submitBuffer(good, 10, good.length - 10);
		assertEquals(1, stateful.readFrames().length);

		assertThrows(CorruptFrameException.class, () -> new ApplanixFrame(badTerminator, 0));
		// Thirteen bytes are too few for a whole frame, so the error must be
		// IncompleteFrameException rather than CorruptFrameException.
		assertThrows(IncompleteFrameException.class, () -> new ApplanixFrame(Arrays.copyOf(good, 13), 0));
		byte[] badChecksum = good.clone();
		// Flipping one bit at byte 10 leaves a frame the constructor accepts, but assertValid must
		// then report it as corrupt.
		badChecksum[10] ^= 1;
		assertThrows(CorruptFrameException.class, () -> new ApplanixFrame(badChecksum, 0).assertValid());
	}

	@Test
	public void nmeaChecksumAndFormatErrors() throws Exception {
		NMEAFrame frame = new NMEAFrame(GGA_BAD_CHECKSUM);
		assertFalse(frame.checksumMatches());
		assertThrows(Exception.class, frame::assertValid);
		// With checking on, a checksum mismatch throws IllegalArgumentException; with checking
		// off, the same text still parses into a GGAMessage.
		assertThrows(IllegalArgumentException.class, () -> NMEAMessage.parse(GGA_BAD_CHECKSUM, true));
		assertTrue(NMEAMessage.parse(GGA_BAD_CHECKSUM, false) instanceof GGAMessage);
		// A sentence cut this short, and a ZDA sentence with too few fields, both throw
		// NMEAGeneralException.
		assertThrows(NMEAGeneralException.class, () -> NMEAMessage.parse("$GPGGA,1*4", true));
		assertThrows(NMEAGeneralException.class, () -> NMEAMessage.parse("$GPZDA,123519,23,03,1994", true));

		// Through a textual stream: a bad checksum skips the line, a malformed sentence fails the parse.
		String lines = GGA + "\r\n" + GGA_BAD_CHECKSUM + "\r\n$GPZDA,123519,23\r\n";
		// The parser checks checksums. Each parse call handles one line: 1 for the good GGA, 0 for
		// the line skipped for its checksum, an exception for the truncated ZDA, and -1 at end of
		// stream.
		MixedModeTextualStreamParser parser = new MixedModeTextualStreamParser(Collections.singletonList(new NMEAStringParser(true)));
		parser.setStream(new ByteArrayInputStream(lines.getBytes(StandardCharsets.US_ASCII)), true);
		assertEquals(1, parser.parse());
		assertEquals(0, parser.parse());
		NMEAGeneralException e = assertThrows(NMEAGeneralException.class, parser::parse);
		// assertSame compares references, so getFrameType must return the very same String object
		// as the literal; a string built at run time with the same text would fail.
		assertSame("NMEA", e.getFrameType());
		assertEquals(-1, parser.parse());
		parser.close();
	}

	@Test
	public void truncatedNmeaChecksumIsABadChecksum() throws Exception {
		// A checksum with one hex digit, or with none, must give false rather than throw.
		assertFalse(new NMEAFrame("$GPGGA,1*4").checksumMatches());
		assertFalse(new NMEAFrame("$GPGGA,1*").checksumMatches());
	}
}
