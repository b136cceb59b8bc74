/*
 * Test of the stream helpers' rules: readFull, copyStream on a failing source, readAllText.
 */
package nl.zendefen.core.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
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
	public void readFullAndCopyStreamRules() throws Exception {
		// readFull gathers short reads (two streams in sequence) and fails when the stream ends early.
		InputStream in = new SequenceInputStream(new ByteArrayInputStream(new byte[] { 1, 2 }), new ByteArrayInputStream(new byte[] { 3, 4, 5 }));
		byte[] buf = new byte[6];
		Utils.readFull(in, buf, 1, 4);
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 0 }, buf);
		assertThrows(EOFException.class, () -> Utils.readFull(in, buf));

		// A failing source: passed on, or ends the copy with the count so far.
		InputStream failing = new SequenceInputStream(new ByteArrayInputStream(new byte[3]), new InputStream() {
			@Override
			public int read() throws IOException { throw new IOException("Socket closed"); }
		});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(3, Utils.copyStream(failing, out, 2, true));
		assertThrows(IOException.class, () -> Utils.copyStream(new SequenceInputStream(new ByteArrayInputStream(new byte[1]), new InputStream() {
			@Override
			public int read() throws IOException { throw new IOException("broken"); }
		}), out));
		assertEquals("ok\nfine", Utils.readAllText(new ByteArrayInputStream("ok\nfine".getBytes()), 3, true));
	}
}
