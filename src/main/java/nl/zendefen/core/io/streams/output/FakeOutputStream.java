/*
 * Discards written bytes while counting them, and can also log them as hex at debug level through
 * Logger under a settable tag. A single byte is logged as one hex string. A byte range is turned
 * into strings by a HexAsciiWriter, whose options callers can adjust through getHexOptions.
 */
package nl.zendefen.core.io.streams.output;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.Binary;
import nl.zendefen.core.utils.Hex;
import nl.zendefen.core.utils.HexAsciiWriter;

public class FakeOutputStream extends OutputStream
{
	private boolean logHex = false;
	private String logtag = "HEXDUMP";
	private HexAsciiWriter hexWriter = new HexAsciiWriter();
	private long bytesWritten = 0L;
	
	public FakeOutputStream() { }
	
	/**
	 * Passing a tag turns hex logging on; the no-argument constructor leaves it off.
	 */
	public FakeOutputStream(String logtag)
	{
		this.logHex = true;
		this.logtag = Objects.requireNonNull(logtag);
	}
	
	public void setLogTag(String logtag)
	{
		this.logtag = Objects.requireNonNull(logtag);
	}

	@Override
	public void write(int X) throws IOException
	{
		// The high 24 bits are ignored, as the OutputStream contract specifies.
		if(logHex)
			Logger.debug(logtag, Hex.byteToHex(Binary.readUInt8((byte)X)));
		
		bytesWritten++;
	}
	
	@Override
    public void write(byte[] data, int off, int len)
    {
		Objects.requireNonNull(data);
		
    	if(len > data.length - off)
    		throw new IllegalArgumentException("Index/Length out of range!");
    	
    	bytesWritten += len;
    	    	
    	if(logHex)
    	{
    		// it's dirty, but it works...
    		
    		if(off != 0 || len != data.length)
    		{
	    		byte[] t = new byte[len];
	    		
	    		System.arraycopy(data, off, t, 0, len);
	    		
	    		data = t;
    		}
    		
    		String[] slist = hexWriter.getHexStrings(data);
    		
    		for(String s : slist)
    			Logger.debug(logtag, s);
    	}
    }
	
	@Override
    public void write(byte[] data)
    {
		write(data, 0, data.length);
	}

	public HexAsciiWriter.Options getHexOptions()
	{
		return hexWriter.getOptions();
	}

	public long getBytesWritten()
	{
		return bytesWritten;
	}

	public boolean getLogHex()
	{
		return logHex;
	}

	public String getLogTag()
	{
		return logtag;
	}

	public void setLogHex(boolean logHex)
	{
		this.logHex = logHex;
	}
}
