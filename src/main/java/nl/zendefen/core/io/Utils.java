/*
 * Stream helpers shared by the library: copying one stream into another, reading a stream to its
 * end as text (or into the log line by line), and reading an exact number of bytes, which fails
 * with EOFException when the stream ends first.
 */
package nl.zendefen.core.io;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import nl.zendefen.core.Logger;

public class Utils
{
	private final static String logtag = "IOUtils";
	
	/** Copies until the source ends, in 8 KiB chunks; neither stream is closed.
	 * @return Number of bytes copied */
	public static long copyStream(InputStream in, OutputStream out) throws IOException
	{
		return copyStream(in, out, 8192, false);
	}
	
	/** Copies until the source ends; neither stream is closed.
	 * @param stopOnError True if an IOException (such as a socket closed by the counterpart) ends the copy
	 *        and the count so far is returned, false if it is passed to the caller
	 * @return Number of bytes copied */
	public static long copyStream(InputStream in, OutputStream out, int bufsize, boolean stopOnError) throws IOException
	{
		byte[] buff = new byte[bufsize];
		long total = 0;
		int read;
		
		try
		{
			while((read = in.read(buff, 0, buff.length)) >= 0)
			{
				out.write(buff, 0, read);
				total += read;
			}
		}
		catch(IOException ex)
		{
			if(!stopOnError)
				throw ex;
			
			Logger.debug(logtag, "Stream copy stopped after " + total + " bytes: " + ex);
		}
		
		return total;
	}
	
	/** Reads the stream to its end as UTF-8 text
	 * @param bufsize Read buffer size in chars
	 * @param close Close the stream afterwards? */
	public static String readAllText(InputStream in, int bufsize, boolean close) throws IOException
	{
		try
		{
			InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			StringBuilder sb = new StringBuilder();
			char[] buff = new char[bufsize];
			int read;
			
			while((read = reader.read(buff)) >= 0)
				sb.append(buff, 0, read);
			
			return sb.toString();
		}
		finally
		{
			if(close)
				in.close();
		}
	}
	
	/** Writes every line of the stream to the log at the given level
	 * @param close Close the stream afterwards? */
	public static void logAllText(InputStream in, String tag, Logger.LogLevel level, boolean close) throws IOException
	{
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			
			while((line = reader.readLine()) != null)
				Logger.writeLog(level, tag, line);
		}
		finally
		{
			if(close)
				in.close();
		}
	}
	
	public static void readFull(InputStream in, byte[] buffer) throws IOException
	{
		readFull(in, buffer, 0, buffer.length);
	}
	
	/** Reads exactly len bytes into buffer at off
	 * @throws EOFException when the stream ends before len bytes were read */
	public static void readFull(InputStream in, byte[] buffer, int off, int len) throws IOException
	{
		while(len > 0)
		{
			int read = in.read(buffer, off, len);
			
			if(read < 0)
				throw new EOFException("Stream ended with " + len + " bytes still to read!");
			
			off += read;
			len -= read;
		}
	}
}
