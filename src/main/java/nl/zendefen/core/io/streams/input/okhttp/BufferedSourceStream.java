/*
 * Presents an okio BufferedSource (such as an OkHttp response body) as an InputStream. Closing
 * closes the source only when this stream owns it.
 */
package nl.zendefen.core.io.streams.input.okhttp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import okio.BufferedSource;

public class BufferedSourceStream extends InputStream
{
	private final BufferedSource source;
	private final InputStream stream;
	private final boolean ownsSource;
	
	public BufferedSourceStream(BufferedSource source, boolean ownsSource)
	{
		this.source = Objects.requireNonNull(source);
		this.stream = source.inputStream();
		this.ownsSource = ownsSource;
	}
	
	@Override
	public int read() throws IOException
	{
		return stream.read();
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		return stream.read(b, off, len);
	}
	
	@Override
	public int available() throws IOException
	{
		return stream.available();
	}
	
	@Override
	public void close() throws IOException
	{
		if(ownsSource)
			source.close();
	}
}
