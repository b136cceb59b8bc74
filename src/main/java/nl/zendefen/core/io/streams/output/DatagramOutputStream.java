/*
 * Sends each written byte range as one UDP datagram to every endpoint in a list, using either its
 * own socket or one supplied by the caller. A single lock guards both the endpoint list and the
 * socket, so writes, endpoint changes and close never interleave. Once the stream is closed,
 * writes are silently dropped. The rethrow flag decides whether a failed send aborts the write or
 * is only logged.
 */
package nl.zendefen.core.io.streams.output;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.network.Endpoint;

public class DatagramOutputStream extends OutputStream
{
	private final static String logtag = "DatagramOutputSocket";
	
	private DatagramSocket sock;
	/**
	 * When false, close leaves the socket open for the caller who supplied it.
	 */
	private boolean owns_sock = true;
	private final Object lock = new Object();
	private List<Endpoint> endpoints = new ArrayList<Endpoint>();
	private boolean rethrow = true;
	
	public DatagramOutputStream() throws SocketException
	{
		sock = new DatagramSocket();
	}
	
	public DatagramOutputStream(DatagramSocket sock, boolean owns_sock)
	{
		this.sock = Objects.requireNonNull(sock);
		this.owns_sock = owns_sock;
	}
	
	public DatagramOutputStream(SocketAddress local) throws SocketException
	{
		sock = new DatagramSocket(Objects.requireNonNull(local));
	}
	
	public DatagramOutputStream(InetAddress address, int port) throws SocketException
	{
		this(new InetSocketAddress(address, port));
	}
	
	public void setBroadcastEnablement(boolean enabled) throws SocketException
	{		
		sock.setBroadcast(enabled);
	}
	
	/**
	 * Linear search using equals; every caller already holds lock while calling it.
	 */
	private int findEndpoint(Endpoint endpoint)
	{
		Objects.requireNonNull(endpoint);
		
		for(int i = 0; i < endpoints.size(); i++)
		{
			if(endpoints.get(i).equals(endpoint))
				return i;
		}
		
		return -1;
	}
	
	public void clearEndpoints()
	{
		synchronized(lock)
		{
			endpoints.clear();
		}
	}
	
	/**
	 * Replaces the list with a single endpoint, or leaves it empty on null; clearing and adding
	 * take the lock separately.
	 */
	public void setEndpoint(Endpoint endpoint)
	{
		clearEndpoints();
		
		if(endpoint == null)
			return;
		
		synchronized(lock)
		{
			endpoints.add(endpoint);
		}
	}
	
	/**
	 * Returns false and leaves the list unchanged if an equal endpoint is already present.
	 */
	public boolean addEndpoint(Endpoint endpoint)
	{
		Objects.requireNonNull(endpoint);
		
		synchronized(lock)
		{
			if(findEndpoint(endpoint) >= 0)
				return false;
				
			endpoints.add(endpoint);
		}
		
		return true;
	}
	
	public boolean removeEndpoint(Endpoint endpoint)
	{
		Objects.requireNonNull(endpoint);
		
		synchronized(lock)
		{
			int pos = findEndpoint(endpoint);
			
			if(pos < 0)
				return false;
			
			endpoints.remove(pos);
		}
		
		return true;
	}
	
	@Override
	public void write(int X) throws IOException
	{
		// Only the low eight bits are sent; the higher bits are ignored.
		write(new byte[] { (byte)X }, 0, 1);
	}

    @Override
	public void write(byte[] data, int off, int len) throws IOException
	{
    	Objects.requireNonNull(data);
    	
		if(off < 0 || len < 0)
			throw new IllegalArgumentException("Both offset and length must be non-negative numbers!");
    	else if(len > data.length - off)
    		throw new IllegalArgumentException("Offset/Length out of range!");
		
		synchronized(lock)
		{
			if(sock == null) // output has been closed
				return;
			
			// One packet is reused for all endpoints; only its address and port change between
			// sends, which follow list order.
			DatagramPacket packet = new DatagramPacket(data, off, len);
				
			for(Endpoint endpoint : endpoints)
			{
				try
				{
					packet.setAddress(endpoint.getHostAddress());
					packet.setPort(endpoint.getPort());
					
					sock.send(packet);
				}
				catch(Exception ex) // SecurityException, IOException, IllegalArgumentException
				{
					Logger.error(logtag, "Got exception while trying to send " + len + " bytes to UDP endpoint: " + endpoint.toString());
									
					// Rethrowing leaves the loop, so endpoints later in the list get nothing for
					// this write; otherwise sending continues with the next endpoint.
					if(rethrow)
						throw ex;
				}
			}
		}
	}

	@Override
	public void flush()
	{
		// Do nothing, UDP doesn't cache data
	}

	@Override
	public void close()
	{
		synchronized(lock)
		{
			DatagramSocket s = sock;
				
			if(s != null && owns_sock)
				s.close();
			
			// The field is cleared even when the socket is not owned, because a null socket is
			// what marks the stream as closed for write.
			sock = null;
		}
	}
	
	public boolean getRethrowExceptions()
	{
		return rethrow;
	}
	
	/**
	 * If set and if an exception is thrown while trying to write to a given endpoint, the exception is rethrown to the write caller and thus the write process is cancelled.
	 */
	public void setRethrowExceptions(boolean rethrow)
	{
		this.rethrow = rethrow;
	}
}
