/*
 * Test that the mixed-mode binary stream parser splits a stream of NMEA and Applanix frames,
 * with noise, into its frames across chunks.
 */
package nl.zendefen.core.parsing.streams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.frames.ApplanixFrame;
import nl.zendefen.core.parsing.frames.parsers.ApplanixGroupParser;
import nl.zendefen.core.parsing.frames.parsers.ApplanixMessageParser;
import nl.zendefen.core.parsing.frames.parsers.NMEAFrameParser;

/**
 * Splits a byte stream that mixes noise, NMEA lines and Applanix messages into frames, even when
 * each frame arrives across several small reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MixedModeBinaryStreamParserTest {

	@Test
	public void mixedStreamIsSplitIntoItsFramesAcrossChunks() throws Exception {
		String gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n";
		String rmc = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n";
		// The payload contains '$', CR and LF, bytes that also frame NMEA sentences, so the parser
		// must not split a sentence out of the binary frame.
		byte[] msg1 = ApplanixFrame.encodeMessage(50, new byte[] { 0, 0, '$', '\r', '\n', 7 }, 1);
		byte[] msg2 = ApplanixFrame.encodeMessage(54, new byte[] { 0, 0 }, 2);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(new byte[] { 1, 2, 3 }); // line noise before the first frame
		stream.write(gga.getBytes(StandardCharsets.US_ASCII));
		stream.write(msg1);
		// Noise between two frames must be skipped just like the noise at the start.
		stream.write(new byte[] { 9, 9 });
		stream.write(rmc.getBytes(StandardCharsets.US_ASCII));
		stream.write(msg2);

		MixedModeBinaryStreamParser parser = new MixedModeBinaryStreamParser(
				Arrays.asList(new ApplanixMessageParser(), new ApplanixGroupParser(), new NMEAFrameParser()));
		SimpleObservable<IFrame> observable = new SimpleObservable<>();
		List<IFrame> frames = new ArrayList<>();
		// Each parsed frame is passed to this observer, so the list holds the frames in stream
		// order.
		observable.registerObserver(frames::add);
		parser.setObservable(observable);
		// A seven-byte buffer is shorter than every frame, so each frame has to be put together
		// from several reads.
		parser.setBufferSize(7); // frames arrive split over several reads
		parser.setStream(new ByteArrayInputStream(stream.toByteArray()), true);
		int count = 0, n;
		// parse returns the number of frames found in one pass and a negative value at end of
		// stream; the sum over all passes is the total frame count.
		while ((n = parser.parse()) >= 0)
			count += n;
		parser.close();

		assertEquals(4, count);
		assertEquals(gga, frames.get(0).toString());
		ApplanixFrame first = (ApplanixFrame) frames.get(1);
		assertEquals(50, first.getId());
		// The first payload byte, 0 when encoded, comes back as 1, the last argument given to
		// encodeMessage for msg1; the framing-like bytes after it survive unchanged.
		assertArrayEquals(new byte[] { 1, 0, '$', '\r', '\n', 7 }, first.getPayload());
		first.assertValid();
		assertEquals(rmc, frames.get(2).toString());
		assertEquals(54, ((ApplanixFrame) frames.get(3)).getId());
		// Nothing is left queued after the last frame, so the noise bytes were consumed as well.
		assertEquals(0, parser.getQueuedDataSize());
	}
}
