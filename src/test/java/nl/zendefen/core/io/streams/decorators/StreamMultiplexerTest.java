/*
 * Test that the stream multiplexers fan reads and writes out to their outputs and count the byte
 * rate.
 */
package nl.zendefen.core.io.streams.decorators;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.statistics.window.LongWindow;

/**
 * Checks that both multiplexers copy every byte to each registered output and record the byte
 * traffic in a LongWindow, whose average rate is then checked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StreamMultiplexerTest {

	@Test
	public void readsAndWritesFanOutWithByteRate() throws Exception {
		// Two 13-byte sentences, 26 bytes in all, so the first read of 13 bytes takes exactly the
		// first sentence.
		byte[] data = "$GPGGA,1*00\r\n$GPRMC,2*00\r\n".getBytes();
		LongWindow inStats = new LongWindow(-1, 5_000_000);
		ByteArrayOutputStream a = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
		InputStreamMultiplexer in = new InputStreamMultiplexer(new ByteArrayInputStream(data), inStats);
		in.addOutput(a);
		in.addOutput(b);
		// Adding the same stream a second time must not double its copy, so a ends up equal to
		// data rather than twice its length.
		in.addOutput(a); // a duplicate is ignored
		byte[] buf = new byte[13];
		int n = in.read(buf);
		// The sleep spreads the reads over time, so the window's time average is a finite,
		// positive rate.
		Thread.sleep(20);
		while (in.read(buf) > 0) { }
		assertEquals(13, n);
		assertArrayEquals(data, a.toByteArray());
		assertArrayEquals(data, b.toByteArray());
		double rate = inStats.getWindowTimeAveragePerSec(false);
		// The rate must be positive and below 26 000 bytes/s, which means the 26 bytes were
		// counted over more than one millisecond.
		assertTrue("bytes/s " + rate, rate > 0 && rate < data.length * 1000.0);

		LongWindow outStats = new LongWindow(-1, 5_000_000);
		OutputStreamMultiplexer out = new OutputStreamMultiplexer(outStats);
		ByteArrayOutputStream c = new ByteArrayOutputStream(), d = new ByteArrayOutputStream();
		out.addOutput(c);
		out.addOutput(d);
		out.write(data, 0, 13);
		// After removing d, the remaining 13 bytes reach c only, so d keeps just the first
		// sentence.
		out.removeOutput(d);
		Thread.sleep(20);
		out.write(data, 13, data.length - 13);
		assertArrayEquals(data, c.toByteArray());
		assertEquals(13, d.size());
		assertTrue(outStats.getWindowTimeAveragePerSec(false) > 0);
	}
}
