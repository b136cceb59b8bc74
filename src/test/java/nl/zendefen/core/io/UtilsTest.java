/*
 * Test of readFull, through which the binary frame parsers read their frames: it gathers the short
 * reads a socket or serial port gives and fails when the stream ends early.
 */
package nl.zendefen.core.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsTest {

	@Test
	public void readFullGathersShortReadsAndFailsWhenTheStreamEndsEarly() throws Exception {
		// two streams in sequence: the first read is short
		InputStream in = new SequenceInputStream(new ByteArrayInputStream(new byte[] { 1, 2 }), new ByteArrayInputStream(new byte[] { 3, 4, 5 }));
		byte[] buf = new byte[6];
		Utils.readFull(in, buf, 1, 4);
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 0 }, buf);
		assertThrows(EOFException.class, () -> Utils.readFull(in, buf));
	}
}
