/*
 * Wraps an output stream and flushes it automatically in one of three modes: after every write,
 * once a byte count since the last flush is reached, or once a time span since the last flush has
 * passed. Each write goes straight to the inner stream and bumps the byte counter, then needsFlush
 * compares the active mode's threshold against the reference point that the last flush recorded.
 * Changing the mode installs that mode's default threshold. Setting a threshold resets the
 * reference point to zero.
 */
package nl.zendefen.core.io.streams.decorators;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import nl.zendefen.core.io.enums.AutoFlushMode;

public class OutputFlushedStream extends OutputStream
{
	//-- Defaults -----------------------------------------------------------------------------------------------------------------------
	
	private static final long DEFAULT_THRESHOLD_COUNT = 4*1024;
	/**
	 * Five minutes in milliseconds, the TimeBased default; the CountBased default above is 4096
	 * bytes.
	 */
	private static final long DEFAULT_THRESHOLD_TIME = 5*60*1000;
	
	//-- Attributes ---------------------------------------------------------------------------------------------------------------------
	
	private AutoFlushMode flushMode = AutoFlushMode.Always;
	/**
	 * Bytes for CountBased, milliseconds for TimeBased, ignored for Always. It stays 0 after
	 * construction because the initial mode is already Always, so setFlushMode returns early.
	 */
	private long flushThreshold = 0;
	/**
	 * Reference point of the last flush: a bytesWritten total in CountBased mode, a wall-clock
	 * millisecond value in TimeBased mode.
	 */
	private long lastFlush = 0;
	private long bytesWritten = 0;
	/**
	 * Set to null by close, which is how the stream marks itself closed.
	 */
	private OutputStream innerStream;
	
	//-- Constructor --------------------------------------------------------------------------------------------------------------------
	
	/** Constructs a flushing stream around the given inner stream, defaults to flushing after every write
	 * @param stream Inner stream to mirror writes to */
	public OutputFlushedStream(OutputStream stream)
	{
		// Setup
		this.innerStream = Objects.requireNonNull(stream);
		
		// Defer to property to get correct buffer/threshold for instance
		this.setFlushMode(AutoFlushMode.Always);
		
		// Done
	}
	
	//-- Class specific methods ---------------------------------------------------------------------------------------------------------
	
	/** Wraps given output stream
	 * 	Only if given output stream is not yet an OutputFlushedStream
	 * @param stream Inner stream
	 * @return Given stream if already OutputFlushedStream, new OutputFlushedStream instance wrapping original stream */
	public static OutputStream wrapIfNotFlushed(OutputStream stream)
	{
		// Sanity
		Objects.requireNonNull(stream);
		
		// Check
		if( stream instanceof OutputFlushedStream )
			return stream;
		
		// Wrap and return
		return new OutputFlushedStream(stream);
	}
	
	/** Detects whether we need to flush at this point, based on settings and write count
	 * @return True if flush should occur, false if not */
	private boolean needsFlush()
	{
		// Default to flushing around
		boolean flush = true;
		
		// Check on flush mode
		switch( flushMode )
		{
			case Always:
				break;
			
			// bytesWritten is a running total, so right after setFlushThreshold resets lastFlush
			// to 0, a stream that has already written 4096 bytes flushes on its next write. Later,
			// with lastFlush at 4096 and the default threshold, the next flush comes once the
			// total reaches 8192.
			case CountBased: flush = bytesWritten >= lastFlush+flushThreshold;
				break;
				
			// lastFlush starts at 0 after a threshold change, so the first write in TimeBased mode
			// always flushes, since the current clock far exceeds 0 plus five minutes.
			case TimeBased: flush = System.currentTimeMillis() >= lastFlush+flushThreshold;
				break;
			
			default: throw new IllegalArgumentException("Unsupported flush mode");
		}
		
		// Done
		return flush;
	}
	
	//-- OutputStream override ----------------------------------------------------------------------------------------------------------
	
	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		// Sanity
		Objects.requireNonNull(buffer);
		if( length > buffer.length - offset )
			throw new IllegalArgumentException("Offset/Count out of range!");
		
		// Write to stream
		innerStream.write(buffer, offset, length);
		// The counter is bumped before needsFlush so that the bytes just written count toward the
		// threshold.
		bytesWritten += length;
		
		// Check if flush is needed
		if( needsFlush() )
			this.flush();
	}
	
	@Override
	public void write(int value) throws IOException
	{ 
		// Forward
		innerStream.write(value);
		bytesWritten += 1;
		
		// Check if flush is needed
		if( needsFlush() )
			this.flush();
	}
	
	/**
	 * A second close finds innerStream null and does nothing.
	 */
	@Override
	public void close() throws IOException
	{
		// Cleanup if not yet closed
		if( this.innerStream != null )
		{
			// Flush buffered bytes to inner stream
			this.flush();
			
			// Pass on closed
			innerStream.close();
		}
		
		// Mark us as closed by removing reference to inner stream
		this.innerStream = null;
	}
	
	/**
	 * Explicit flushes also restart the count or the timer. In Always mode no reference point is
	 * kept.
	 */
	@Override
	public void flush() throws IOException
	{
		// Forward
		innerStream.flush();		
		
		// Set threshold depending on current mode
		switch(flushMode)
		{
			case CountBased: lastFlush = bytesWritten;
				break;
			
			case TimeBased: lastFlush = System.currentTimeMillis();
				break;
				
			default:
				break;
		}
	}
	
	//-- Properties ---------------------------------------------------------------------------------------------------------------------
	
	/** Sets flushing mode to given. Automatically sets threshold!
	 * @param mode New flush mode */
	public void setFlushMode(AutoFlushMode mode)
	{
		// Already active?
		if(this.flushMode.equals(mode))
			return;
		
		// Assign flush mode
		this.flushMode = Objects.requireNonNull(mode);
		
		// Depending on mode, set default threshold
		switch( mode )
		{
			case Always: 
				break;
			
			// This goes through setFlushThreshold, which replaces any custom threshold and resets
			// lastFlush, so a custom threshold has to be set after choosing the mode.
			case CountBased: setFlushThreshold(DEFAULT_THRESHOLD_COUNT);
				break;
			
			case TimeBased: setFlushThreshold(DEFAULT_THRESHOLD_TIME);
				break;
			
			default: throw new IllegalArgumentException("Illegal flush mode!");
		}
	}
	
	/** @return Auto-flush mode used */
	public AutoFlushMode getFlushMode()
	{ return this.flushMode; }
	
	/** @return Number of bytes written or number of milliseconds after last flush until auto-flushing */
	public long getFlushThreshold()
	{ return this.flushThreshold; }
	
	/** Sets a new flush threshold, consequence depends on applicable <code>setFlushMode</code>
	 * @param flushThreshold New flush threshold */
	public void setFlushThreshold(long flushThreshold)
	{ 
		// Assign threshold
		this.flushThreshold = flushThreshold;
		
		// Reset threshold time/count
		lastFlush = 0;
	}
}
