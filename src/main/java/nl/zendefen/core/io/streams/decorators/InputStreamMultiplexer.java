/*
 * Copies every byte read from a source input stream to a set of registered output streams, so one
 * read feeds several sinks at once. Each successful read first records the byte count in the
 * optional LongWindow, then writes the same bytes, under a shared lock, to each output in
 * registration order. Outputs can be added or removed from other threads between reads, because
 * the list is only changed inside that lock. Closing closes the source and then every registered
 * output.
 */
package nl.zendefen.core.io.streams.decorators;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;

import nl.zendefen.core.statistics.window.LongWindow;

public class InputStreamMultiplexer extends InputStream
{
	private InputStream src_stream;
	/**
	 * Kept free of duplicates by addOutput, and guarded by lock for adding, removing and fan-out.
	 */
	private ArrayList<OutputStream> out_streams = new ArrayList<OutputStream>();
	private final Object lock = new Object();
	/**
	 * May be null, in which case no throughput is recorded.
	 */
	private LongWindow statistics;

	//-- Constructor --------------------------------------------------------------------------------------------------------------------

	/** Construct throughput-tracking multiplexing inputstream
	 *  @param stream Input stream 
	 *  @param statistics Bytes-over-time statistics
	 *  */
	public InputStreamMultiplexer(InputStream stream, LongWindow statistics)
	{
		// Setup
		src_stream = Objects.requireNonNull(stream);
		this.statistics = statistics;
	}
	
	//-- InputStream override -----------------------------------------------------------------------------------------------------------

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException 
	{
		// Sanity
		Objects.requireNonNull(buffer);
		// Only the end of the range is checked: with a 10-byte buffer, offset 4 and length 7 is
		// rejected because 10 - 4 = 6 < 7.
		if( (buffer.length-offset) < length )
			throw new IllegalArgumentException("Length/Offset out of range!");
		
		// Read from source stream
		int readcount = src_stream.read(buffer, offset, length);
		
		// Check
		if( readcount > 0 )
		{
			// Update the statistics
			if( this.statistics != null )
				this.statistics.registerMeasurement((long)readcount);
			
			// Write the read bytes to all the output streams
			synchronized (lock) 
			{
				// Only readcount bytes are forwarded, not the requested length, so a 3-byte short
				// read into a 100-byte request writes 3 bytes to each output. End of stream (-1)
				// and zero-byte reads skip both statistics and fan-out. An IOException from one
				// output stops the loop and reaches the caller.
				for(OutputStream curstream : out_streams)
					curstream.write(buffer,offset,readcount);
			}
		}
		
		// Return the number of read bytes
		return readcount;
	}
	
	/** Functionally equivalent to read(buffer,0,buffer.length)
	 * @param buffer Byte buffer to read into
	 * @return Number of read bytes 
	 * @throws IOException Stream exception */
	public int read(byte[] buffer) throws IOException
	{ 
		// Sanity
		Objects.requireNonNull(buffer);
		
		// Read into buffer
		return read(buffer,0,buffer.length); 
	}
	
	/** Read a single byte
	 * @return Read byte */
	@Override
	public int read() throws IOException 
	{
		// Read a byte
		int read = src_stream.read();
		
		// Remultiplex this byte
		if( read >= 0 )
		{
			// Update the statistics
			if( this.statistics != null )
				this.statistics.registerMeasurement(1L);
			
			synchronized (lock) 
			{
				for(OutputStream curstream : out_streams)
					curstream.write(read);
			}
		}
		
		// Return byte if there is one
		return read;
	}

	//-- Class specific methods ---------------------------------------------------------------------------------------------------------
	
	/** Add an output stream to multiplex this inputstream to 
	 * @param stream Output stream */
	public void addOutput(OutputStream stream)
	{
		// A stream already present by equals is ignored, so the same output never receives a byte
		// twice.
		Objects.requireNonNull(stream);
		
		synchronized (lock) 
		{
			// Already added?
			if( out_streams.contains(stream ))
				return;
			
			// Add it
			this.out_streams.add(stream);
		}
	}
	
	/** Remove a multiplexed output stream. Prevent it from receiving any more bytes
	 * @param stream The stream to remove */
	public void removeOutput(OutputStream stream)
	{
		// Unlike addOutput, which ignores duplicates, removing a stream that was never added
		// throws IllegalArgumentException.
		Objects.requireNonNull(stream);
		synchronized (lock) 
		{
			// Contained?
			if( !out_streams.contains(stream))
				throw new IllegalArgumentException("This InputStreamMultiplexer does not contain that output stream!");
			
			// Remove from list
			out_streams.remove(stream);
		}
	}
	
	/** Close this multiplexer inputstream. 
	 *  Note: Will close all multiplexed output streams as well! */
	@Override
	public void close() throws IOException
	{
		// Close the source and all the multiplexed streams 
		src_stream.close();
		// Outputs are closed after the source, in registration order.
		synchronized (lock) 
		{
			for(OutputStream curstream : out_streams)
				curstream.close();
		}
	}
	
	/** @return Bytes/sec statistics measurement */
	public LongWindow getStatistics()
	{ return this.statistics; } 
}
