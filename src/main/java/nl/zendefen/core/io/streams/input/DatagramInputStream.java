/*
 * Turns a sequence of UDP datagrams into an InputStream by receiving one datagram at a time into a
 * reusable packet and handing out its bytes until the packet is used up. needsPacket decides when
 * the current datagram is exhausted. fetchNextPacket then blocks on the socket for the next
 * datagram, resets the read position and broadcasts the packet to observers, and the read methods
 * copy bytes out of it. Byte-array reads return at most one datagram's remaining bytes unless
 * full-buffer mode is on, in which case they keep receiving until the request is filled. Closing
 * detaches the socket and closes it only when this instance owns it.
 */
package nl.zendefen.core.io.streams.input;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Objects;

import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.io.network.Endpoint;

/** Wraps a packet socket into a byte stream
 *  Note: Reading individual bytes will force populating a datagram, so even if setting DatagramSize is useless when reading bytewise!*/
public class DatagramInputStream extends InputStream
{
	//-- Defaults -----------------------------------------------------------------------------------------------------------------------
	
	private static final int MAX_PAYLOAD_SIZE = 65507;	// The largest amount of data the UDP API allows you to send is 65,507 bytes
	
	//-- Attributes ---------------------------------------------------------------------------------------------------------------------

	private boolean owns_socket = true;
	private final Object lock = new Object();

	/**
	 * Reused across receives. After a receive, its length is the size of the datagram actually
	 * received.
	 */
	private DatagramPacket last_packet = null;
	/**
	 * Index of the next unread byte in last_packet. A value at or past the packet length means the
	 * datagram is used up.
	 */
	private int packet_buffer_pointer = 0;
	
	private boolean cfg_read_full_buffers = false; 	// Wait for completely filled buffer on read or directly return after each datagram?
	/**
	 * Zero or negative means MAX_PAYLOAD_SIZE per receive. It is read at each allocation, so a
	 * change applies from the next datagram onward.
	 */
	private int cfg_datagram_size = -1;
	
	/**
	 * Observers are handed last_packet itself, the same object that later receives refill.
	 */
	private final SimpleObservable<DatagramPacket> observable_packet = new SimpleObservable<DatagramPacket>();

	private DatagramSocket socket;
	
	//-- Constructor --------------------------------------------------------------------------------------------------------------------
	
	/** Constructs wrapper around existing socket
	 * @param layer_socket Socket to operate on
	 * @param owns_socket Also close provided socket when closing this instance? */
	public DatagramInputStream(DatagramSocket layer_socket, boolean owns_socket)
	{
		this.socket = Objects.requireNonNull(layer_socket); 
		// When false, close only detaches from the socket and leaves it open.
		this.owns_socket = owns_socket;
	}
	
	/** Construct pre-connected datagram input stream
	 * @param local The locally bound UDP interface
	 * @throws SocketException Stream direction opening error */
	public DatagramInputStream(SocketAddress local) throws SocketException
	{ this(new DatagramSocket(local),true); }
	
	/** Construct pre-connected datagram input stream
	 * @param local_port Port of the locally bound UDP interface
	 * @throws SocketException Stream direction opening error */
	public DatagramInputStream(int local_port) throws SocketException
	{ this(new DatagramSocket(local_port),true); }
	
	/** Construct locally bound datagram Input Stream
	 * @param local Local interface UDP bound to
	 * @throws SocketException Stream direction opening error 
	 * @throws UnknownHostException Given local interface id unknown */
	public DatagramInputStream(Endpoint local) throws SocketException,UnknownHostException
	{ this(Objects.requireNonNull(local).createUdpBound(),true); }

	//-- Internal methods ---------------------------------------------------------------------------------------------------------------
	
	/** Provides a packet of desired length
	 * @return Datagram packet, reusing the previous buffer when it is large enough */
	private DatagramPacket allocPacket()
	{
		// Which size?
		int curdgramsize = this.cfg_datagram_size;
		// The old buffer is kept if it is large enough: with size 512 and a previous 65507-byte
		// buffer, it is reused, while raising the size to 1024 after a 512-byte buffer allocates a
		// new one. The length is reset every time because a receive shrinks it to the received
		// datagram's size, which would otherwise cap the next receive.
		if( curdgramsize <= 0 )
			curdgramsize = MAX_PAYLOAD_SIZE;
		
		// Check if current buffer is long enough
		if( this.last_packet != null )
		{
			//	Allocate new buffer if not
			if(last_packet.getData().length < curdgramsize)
				last_packet = null;
		}

		// Allocate a buffer if not yet a packet
		if( last_packet == null )
			last_packet = new DatagramPacket(new byte[curdgramsize],curdgramsize);

		// Limit length to length asked for
		last_packet.setLength(curdgramsize);
		
		// Done
		return last_packet;
	}
	
	/**
	 * True before the first receive and once every byte of the current datagram has been handed
	 * out.
	 */
	private boolean needsPacket()
	{ return (last_packet == null) || (this.packet_buffer_pointer >= last_packet.getLength()); }
	
	/** Receives the next datagram and resets the read index pointer to its start
	 * @param min_req_bytes Requested byte count, currently unused
	 * @throws IOException Socket read error */
	private void fetchNextPacket(int min_req_bytes) throws IOException
	{
		// Exception check
		if( !this.needsPacket() )
			throw new UnsupportedOperationException("Whole packet needs to be consumed prior to fetching the next one!");
		
		// Verify we can still read
		if( this.socket == null )
			throw new IllegalStateException("Cannot read from DatagramInputStream after it has been disposed!");

		// Allocate a new buffer as needed
		this.last_packet = this.allocPacket();
			
		// Pull next datagram from socket, can block if needed
		socket.receive(last_packet);
		
		// Reset read pointer within datagram
		packet_buffer_pointer =0;

		// Broadcast over observable
		this.observable_packet.notifyObservers(last_packet);
	}
	
	
	//-- InputStream overrides ----------------------------------------------------------------------------------------------------------

	/**Read single byte from datagram stream */
	@Override
	public int read() throws IOException
	{
		// Read ahead as needed
		while( this.needsPacket() )
			this.fetchNextPacket(1);
		
		// Read from packet
		return last_packet.getData()[packet_buffer_pointer++] & 0xFF;
	}
	
	/**
	 * Blocks on the socket until a datagram is available and never returns -1. A zero-length
	 * request returns 0 without touching the socket.
	 */
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		// Sanity
		if( length > (Objects.requireNonNull(buffer).length - offset) )
			throw new IllegalArgumentException("Offset/Length out of range!");
		
		// Zero length buffer means zero byte read
		if( length == 0 )
			return 0;
		
		// Loop through datagrams to read buffer
		int readcount = 0;
		do
		{
			// This is the request minus what has already been copied; it is trimmed below to what
			// is left in the current datagram.
			int cur_readsize = length - readcount;
			
			// Read ahead as needed
			while( this.needsPacket() )
				this.fetchNextPacket(cur_readsize);
			
			// For this operation, is the user asked for more than current to remain?
			int curdgram_bytesleft = last_packet.getLength() - this.packet_buffer_pointer;
			// Trace: a 100-byte request against a fresh 30-byte datagram copies 30 bytes. Without
			// full-buffer mode the call returns 30; with it, the loop fetches the next datagram
			// for the other 70. With a 10-byte request instead, the datagram's other 20 bytes stay
			// for the next read.
			if( cur_readsize >= curdgram_bytesleft )
				cur_readsize = curdgram_bytesleft;
			
			// Read from last packet into buffer
			System.arraycopy(last_packet.getData(), this.packet_buffer_pointer, buffer, offset+readcount, cur_readsize);
			// Advancing the pointer lets the next call resume inside a partly read datagram
			// instead of receiving a new one.
			this.packet_buffer_pointer += cur_readsize;
			readcount += cur_readsize;
		}
		while( this.cfg_read_full_buffers && readcount < length);
		
		// Done
		return readcount;
	}
	
	/**
	 * After close, any read that needs a new datagram throws IllegalStateException, while bytes
	 * left in the current datagram can still be read. A second close does nothing, since socket is
	 * already null.
	 */
	@Override
	public void close()
	{ 
		// Close the socket if we own it
		if( this.socket != null && this.owns_socket )
			this.socket.close();
		
		// Mark socket as closed
		this.socket = null;
	}
	
	//-- Properties ---------------------------------------------------------------------------------------------------------------------

	/** @return Configured datagram packet size. -1 denotes maximum supported by the protocol */
	public int getDatagramSize()
	{ return this.cfg_datagram_size; }
	
	/** @return Observable broadcasting received packets */
	public IObservable<DatagramPacket> getPacketObservable()
	{ return observable_packet; }
	
	/** @return True if wait for completely filled buffer, false if read returns after first datagram when its smaller than requested buffer */
	public boolean getReadFullBuffers()
	{ return this.cfg_read_full_buffers; }
	
	/** Sets size of each internal datagram packet */
	public void setDatagramSize(int size)
	{ cfg_datagram_size = size; }
	
	/** @param readfull True if wait for completely filled buffer, false if read returns after first datagram when its smaller than requested buffer */
	public void setReadFullBuffers(boolean readfull)
	{ this.cfg_read_full_buffers = readfull; }
}
