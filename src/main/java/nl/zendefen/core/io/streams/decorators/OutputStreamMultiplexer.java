/*
 * Fans every byte written to it out to a list of registered output streams, optionally recording
 * each write's byte count in a LongWindow first. The list is guarded by a private lock, so outputs
 * can be added or removed while other threads write. Outputs receive bytes in the order they were
 * added. Closing closes every registered output.
 */
package nl.zendefen.core.io.streams.decorators;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;

import nl.zendefen.core.statistics.window.LongWindow;

public class OutputStreamMultiplexer extends OutputStream 
{
	private ArrayList<OutputStream> outputs = new ArrayList<OutputStream>();
	private final Object lock = new Object();
	/**
	 * Counting happens before the outputs are written, so bytes are counted even when no outputs
	 * are registered or when an output write throws.
	 */
	private LongWindow statistics;
	
	//-- Constructor --------------------------------------------------------------------------------------------------------------------

	/** Default constructor, no statistics */
	public OutputStreamMultiplexer()
	{ }
	
	/**Construct throughput-tracking multiplexing stream
	 * @param statistics Bytes-over-time statistics */
	public OutputStreamMultiplexer(LongWindow statistics)
	{ this.statistics = statistics; }
	
	//-- OutputStream override ----------------------------------------------------------------------------------------------------------

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException 
	{
		// Sanity
		Objects.requireNonNull(buffer);
		// Only the end of the range is checked: offset 4 with length 7 on a 10-byte buffer is
		// rejected because 6 < 7.
		if( (buffer.length-offset) < length )
			throw new IllegalArgumentException("Length/Offset out of range!");
		
		// Update statistics
		if( this.statistics != null )
			this.statistics.registerMeasurement((long)length);
		
		// Pass on to all the contained streams
		synchronized (lock) 
		{
			for(OutputStream curstream : outputs)
				curstream.write(buffer,offset,length);
		}
	}
	
	/** Writes the entire specified buffer to the multiplexed streams
	 * @param buffer Buffer to write */
	@Override
	public void write(byte[] buffer) throws IOException
	{ 
		Objects.requireNonNull(buffer);
		this.write(buffer,0,buffer.length); 
	}
	
	/** Write a single byte to the multiplexed streams
	 * @param value Byte to write (uses only lower 8 bits of int) 
	 * @throws IOException Stream exception */
	public void write(int value) throws IOException
	{ 
		// Update statistics
		if( this.statistics != null )
			this.statistics.registerMeasurement(1L);
		
		// Write to streams
		synchronized (lock) 
		{
			for(OutputStream curstream : outputs)
				curstream.write(value);
		}
	}

	/** Closes this multiplexer. Closes all underlying streams as well! */
	@Override
	public void close() throws IOException 
	{
		// Outputs are closed in registration order; an IOException from one stops the loop and
		// reaches the caller.
		synchronized (lock) 
		{
			for(OutputStream curstream : outputs)
				curstream.close();
		}
	}
	
	/** Flushes all the multiplexed streams */
	@Override
	public void flush() throws IOException 
	{
		synchronized (lock) 
		{
			for(OutputStream curstream : outputs)
				curstream.flush();
		}
	}
	
	//-- Class specific methods ---------------------------------------------------------------------------------------------------------
	
	/** Adds a stream to the list of multiplexed output streams
	 * @param stream Stream to add */
	public void addOutput(OutputStream stream)
	{
		// Sanity
		Objects.requireNonNull(stream);
		
		// Add it
		synchronized (lock) 
		{
			// There is no duplicate check, so a stream added twice receives every byte twice.
			this.outputs.add(stream);
		}
	}
	
	/** Removes the specified stream from the list of multiplexed streams
	 * @param stream Stream to remove */
	public void removeOutput(OutputStream stream)
	{
		// Do we have a stream?
		if( stream == null )
			return;
		
		// Remove it from the list of multiplexed streams
		synchronized(lock)
		{
			// Removes only the first occurrence of the stream by equals. A stream that was never
			// added is silently ignored.
			this.outputs.remove(stream);
		}
	}
	
	/** @return Bytes/sec statistics measurement */
	public LongWindow getStatistics()
	{ return this.statistics; }
}
