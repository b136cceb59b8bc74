/*
 * An output stream that only feeds the bytes written to it into a message digest. close
 * finishes the digest, and getHash returns it; closing twice keeps the first result.
 */
package nl.zendefen.core.io.streams.output;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashStream extends OutputStream
{
	private final MessageDigest digest;
	private byte[] hash = null;
	
	public HashStream(MessageDigest digest)
	{
		this.digest = digest;
	}
	
	public static HashStream createMD5() throws NoSuchAlgorithmException
	{
		return new HashStream(MessageDigest.getInstance("MD5"));
	}
	
	@Override
	public void write(int b)
	{
		digest.update((byte)b);
	}
	
	@Override
	public void write(byte[] b, int off, int len)
	{
		digest.update(b, off, len);
	}
	
	@Override
	public void close()
	{
		if(hash == null)
			hash = digest.digest();
	}
	
	/** @return The digest of everything written, or null before close */
	public byte[] getHash()
	{
		return hash;
	}
}
