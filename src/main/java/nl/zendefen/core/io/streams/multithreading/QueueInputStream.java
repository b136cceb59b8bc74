/*
 * Reads bytes from ByteBuffers queued in a shared QueueStreamHelper, taking buffers in queue order
 * and removing each one only after it has been fully drained, so a partly read buffer stays at the
 * head for the next read. While the queue is empty, a read waits until data arrives or until close
 * sets the helper's shutdown flag under the helper's lock; after shutdown, an empty queue ends the
 * read.
 */
package nl.zendefen.core.io.streams.multithreading;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

import nl.zendefen.core.Logger;

public class QueueInputStream extends InputStream
{
	private final static String logtag = "QueueInputStream";
	private QueueStreamHelper helper;
	
	QueueInputStream(QueueStreamHelper helper)
	{
		this.helper = helper;
	}

	public int read() throws IOException
	{
		byte[] b = new byte[1];
			
		// A zero-byte result only happens when the queue is empty after shutdown, so it is
		// reported as end of stream (-1).
		return read(b, 0, 1) == 0 ? -1 : b[0] & 0xFF;
	}
	
	public int read(byte[] b, int off, int len) throws IOException
	{
		Objects.requireNonNull(b);
		
		if(len > b.length - off)
			throw new IllegalArgumentException("Offset/Length out of range!");
		
		int bytes_read = 0;

		while(bytes_read < len)
		{			
			int bytes_left = len - bytes_read;
			
			while(helper.queue.size() == 0)
			{
				synchronized(helper.lock)
				{					
					if(helper.isShutdown)
						break;
				}
			}
			
			ByteBuffer buf = helper.queue.peek();
			
			if(buf == null)
				return bytes_read;
			
			int remaining = buf.remaining();
			
			// Copies at most what the head buffer still holds: for example, with 10 bytes wanted
			// and 4 remaining, it copies 4, removes that buffer and loops for the other 6.
			if(remaining <= bytes_left)
				bytes_left = remaining;
						
			if(bytes_left > 0)
			{				
				buf.get(b, off, bytes_left);
				bytes_read += bytes_left;
				off += bytes_left;
			}
				
			if(buf.remaining() == 0)
			{
				try
				{
					helper.queue.take();
				}
				catch(InterruptedException ex)
				{
					Logger.warning(logtag, "QueueInputStream read got interrupted by queue.take()");
					
					break;
				}				
			}
		}
		
		return bytes_read;
	}
	
	public void close()
	{
		synchronized(helper.lock)
		{		
			helper.isShutdown = true;
		}
	}
}
