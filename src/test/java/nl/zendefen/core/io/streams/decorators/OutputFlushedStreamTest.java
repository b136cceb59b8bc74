/*
 * Test that the flushing stream and writer flush by count and by time.
 */
package nl.zendefen.core.io.streams.decorators;

import static org.junit.Assert.assertEquals;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import org.junit.Test;

import nl.zendefen.core.io.enums.AutoFlushMode;
import nl.zendefen.core.io.writers.decorators.FlushWriter;

public class OutputFlushedStreamTest {

	@Test
	public void streamAndWriterFlushByCountAndTime() throws Exception {
		// Buffered sinks: bytes only reach the sink when the decorator flushes.
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		OutputFlushedStream s = new OutputFlushedStream(new BufferedOutputStream(sink, 1024));
		s.write(1);
		assertEquals(1, sink.size()); // Always: every write
		s.setFlushMode(AutoFlushMode.CountBased);
		s.setFlushThreshold(10);
		s.write(new byte[8], 0, 8);
		assertEquals(1, sink.size()); // 9 written in total, below the threshold
		s.write(new byte[5], 0, 5);
		assertEquals(14, sink.size()); // 14 >= 0 + 10 flushes
		s.write(new byte[9], 0, 9);
		assertEquals(14, sink.size()); // 23 < 14 + 10
		s.setFlushMode(AutoFlushMode.TimeBased);
		s.write(2);
		assertEquals(24, sink.size()); // the first timed write flushes
		s.write(3);
		assertEquals(24, sink.size()); // then not again for five minutes
		s.close();
		assertEquals(25, sink.size());

		StringWriter text = new StringWriter();
		FlushWriter w = new FlushWriter(new BufferedWriter(text, 1024));
		w.setFlushMode(AutoFlushMode.CountBased);
		w.setFlushThreshold(8);
		w.write("1234567");
		assertEquals("", text.toString());
		w.write("8");
		assertEquals("12345678", text.toString());
		w.setFlushMode(AutoFlushMode.Always);
		w.write("9");
		assertEquals("123456789", text.toString());
		w.close();
		w.close(); // a second close is harmless
	}
}
