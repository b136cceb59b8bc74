/*
 * Wraps a Writer and flushes it automatically after writes: on every write, once the character
 * count since the last flush reaches a threshold, or once a time span has passed. lastFlush holds
 * either a character count or a timestamp depending on the mode, which is why changing the mode
 * resets it.
 */
package nl.zendefen.core.io.writers.decorators;

import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

import nl.zendefen.core.io.enums.AutoFlushMode;

public class FlushWriter extends Writer
{
	public final static long DEFAULT_THRESHOLD_BYTES = 4096;
	public final static long DEFAULT_THRESHOLD_MILLIS = 5 * 60000; // 5 minutes	
	
	private Writer mWriter;
	private AutoFlushMode flushMode = AutoFlushMode.Always;
	private long flushThreshold = 0;
	private long lastFlush = 0;
	private long bytesWritten = 0;
	
	public FlushWriter(Writer w)
	{
		mWriter = Objects.requireNonNull(w);
	}
	
	/**
	 * Wraps given writer in a new FlushWriter if it's not already a FlushWriter.
	 */
	public static Writer wrapIfNotFlusher(Writer w)
	{
		Objects.requireNonNull(w);
		
		return (w instanceof FlushWriter ? w : new FlushWriter(w));
	}
	
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		Objects.requireNonNull(cbuf);
		
		if(len > cbuf.length - off)
			throw new IllegalArgumentException("Offset/Length out of range!");
		
		mWriter.write(cbuf, off, len);
		
		bytesWritten += len;
		
		if(needsFlush())
			flush();
	}
	
	@Override
	public void flush() throws IOException
	{
		mWriter.flush();
		
		switch(flushMode)
		{
		case CountBased:
			lastFlush = bytesWritten;
			break;
		case TimeBased:
			lastFlush = System.currentTimeMillis();
			break;				
		}
	}

	@Override
	public void close() throws IOException
	{
		// This check makes a second close do nothing instead of failing on the cleared writer.
		if(mWriter != null)
		{
			flush();
			
			mWriter.close();
		}
		
		mWriter = null;
	}
	
	private boolean needsFlush()
	{
		boolean result = true;
		
		switch(flushMode)
		{
		case TimeBased:
			long t = lastFlush + flushThreshold;
			
			// Because setFlushMode resets lastFlush to 0, the first write after switching to this
			// mode always flushes, since the current time is already past the threshold.
			result = System.currentTimeMillis() < t ? false : true;
			break;
		
		case CountBased:
			// For example, with a threshold of 4096 and a last flush at 4100 characters, the next
			// flush comes once the total reaches 8196.
			t = lastFlush + flushThreshold;
			
			result = bytesWritten < t ? false : true;				
			break;
				
		case Always:
			break;
		
		default: // Paranoia...
			
			throw new IllegalArgumentException("Illegal flush mode!");
		}
		
		return result;
	}
	
	public void setFlushMode(AutoFlushMode mode)
	{
		if(flushMode.equals(mode))
			return;

		flushMode = Objects.requireNonNull(mode);
		lastFlush = 0;
		
		// Always keeps whatever threshold was set before, while the other modes get their
		// defaults; a custom threshold therefore has to be set after the mode.
		switch(mode)
		{
		case CountBased:
			setFlushThreshold(DEFAULT_THRESHOLD_BYTES);
			break;
		case TimeBased:
			setFlushThreshold(DEFAULT_THRESHOLD_MILLIS);
			break;
		}				
	}
	
	public AutoFlushMode getFlushMode()
	{
		return flushMode;
	}

	public long getFlushThreshold()
	{
		return flushThreshold;
	}

	public void setFlushThreshold(long flushThreshold)
	{
		this.flushThreshold = flushThreshold;
	}
}
