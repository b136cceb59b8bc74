/*
 * Connects to an NTRIP caster over a plain TCP socket, asks for the configured mountpoint with an
 * HTTP/1.0 GET request and optional Basic authentication, and passes every received chunk to a
 * listener. The constructor starts a ListenThread right away. That thread calls connect and then
 * readLoop over and over, sleeps three seconds after each failure and counts the passes. readLoop
 * forwards raw bytes, and parses the response header only until the first blank line, reporting
 * status lines through the listener. The socket and stream fields are shared between that thread
 * and callers of sendLocation and disconnect, which write and close the same output stream.
 */
package nl.zendefen.core.gps.ntrip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.rtk.enums.RTKInputFormat;
import nl.zendefen.core.utils.Base64;

/**
 *
 * An NTRIP client.
 *
 */
public class NTRIPClient
{
	private static final String logtag = "NTRIPClient";
	private static final byte crlf[] = new byte[] { (byte) 13, (byte) 10 };

	private final NTRIPConfiguration config;
	/**
	 * Receives data, status and error callbacks. Most of them come from the listen thread, but
	 * sendLocation reports write errors on the caller's thread.
	 */
	private final NTRIPResponseListener listener; // interface callback for an encapsulating object
													// to receive data

	// socket
	private Socket nsocket;
	private InputStream nis = null;
	private OutputStream nos = null;
	/**
	 * GGA sentences are sent once, right after a connect. The listen thread swaps in an empty
	 * array after the first connect returns, so reconnects do not resend them.
	 */
	private String[] cfg_initial_ggas = new String[0];
	/**
	 * Reset to zero when the thread starts, then incremented after every loop pass, whether it
	 * succeeded or failed.
	 */
	private long stat_n_reconnects = 0;
	private ListenThread thread;
	/**
	 * Starts at 0, so the first sendLocation call is never throttled: the current time minus 0
	 * exceeds any configured interval.
	 */
	private long nmea_last_send_time_millis = 0;
	/**
	 * Set when a write fails with a broken pipe. While it is true, each listen loop pass throws
	 * before attempting to connect.
	 */
	private boolean invalid_settings = false;
	/**
	 * Offset just past the blank line that ends the header. For example, a terminator found at
	 * index 40 gives 44.
	 */
	private int headerCharCount = 0; // number of header characters

	/* ctor: Instantiate a new NTRIP client */
	public NTRIPClient(final NTRIPConfiguration config, final NTRIPResponseListener callback,
			final String[] initial_gga_messages)
	{
		this.config = Objects.requireNonNull(config);
		this.listener = Objects.requireNonNull(callback);
		this.cfg_initial_ggas = Objects.requireNonNull(initial_gga_messages);

		Logger.debug(logtag, "Creating NTRIP client for the following connection: \n" + config.toString());
		// now startup a new thread to receive the data
		Logger.debug(logtag, "Starting NTRIP ListenThread for the first time");
		// The thread starts inside the constructor, so connection attempts begin before the
		// constructor returns; the fields above must already be assigned.
		thread = new ListenThread(this);
	}

	public boolean connected()
	{
		// Socket.isConnected stays true after close, so this does not detect a closed socket.
		// sendLocation therefore also checks isClosed.
		return (nsocket != null && nsocket.isConnected());
	}

	/**
	 * Generate the header to be sent when connecting to an NTRIP caster. Uses the authentication
	 * details and the mountpoint from the configuration.
	 * 
	 * @return A String with newline separated header entries
	 */
	private String formatRequestHeadersAndEOL()
	{
		// initialize our strings
		String thead = "";
		String _username = config.getUsername();
		String _pwd = config.getPassword();
		String _mountpoint = config.getMountpoint();

		// create an HTTP request header
		String useragent = "LefebureNTRIPClient/20131124";

		// V1:
		// GET /mpt HTTP/1.0\r\n
		// User-Agent: NTRIP LefebureNTRIPClient/20131124\r\n
		// Accept: */*\r\n
		// Connection: close\r\n
		// \r\n
		//
		if (_pwd == null)
		{
			_pwd = ""; // never send null as password
		}

		// Builds the request line and fixed headers, each ended with CRLF, for the mountpoint from
		// the configuration.
		thead += "GET /" + _mountpoint + " HTTP/1.0\r\n";
		thead += "User-Agent: NTRIP " + useragent + "\r\n";
		thead += "Accept: */*\r\n";
		thead += "Connection: close\r\n";
		// The Authorization header is added only for a non-empty username. A null password has
		// already become empty, so user "u" encodes "u:".
		if (_username != null && !_username.isEmpty())
		{
			String authorization = "Authorization: Basic " + ToBase64(_username + ":" + _pwd);
			thead += authorization + "\r\n";
		}

		// HTTP needs this blank line to end the header block.
		thead += "\r\n"; // end the request header with an empty line
		return thead;
	}

	/*
	 * Update headers from an array of strings
	 * 
	 * @param headers array of header elements
	 */
	private void processHeaders(String[] headers)
	{
		// The 401 status line starts with the HTTP version ("HTTP/1.0 401 Unauthorized"); the
		// others match by prefix. Lines that fit none of the three status texts are ignored, and
		// each matching line fires its own callbacks.
		for (String line : headers)
		{
			if (line.contains("401 Unauthorized"))
			{
				listener.OnNTRIPError("NTRIP: Unauthorized!");
				listener.OnNTRIPError(line);
			}
			else if (line.startsWith("ICY 200 OK"))
			{
				listener.OnNTRIPConnect(line);
			}
			else if (line.startsWith("SOURCETABLE 200 OK"))
			{
				listener.OnNTRIPInfo("NTRIP: Downloading stream list");
				listener.OnNTRIPInfo(line);
			}
		}
	}

	/**
	 * Carry out reading in a loop. Reads from the stream and only interprets headers until the end
	 * of the headers has been found.
	 * 
	 * @throws IOException
	 */
	private void readLoop() throws IOException
	{
		byte[] recvbuffer = new byte[4096];

		int len = 0; // length of read bytes
		boolean headers_read = false; // end-of-header flag
		String headers = ""; // headers string to parse at end of headers

		do // now read continously until the connection fails
		{
			// Blocks up to the two-minute socket timeout. A SocketTimeoutException then propagates
			// to the listen thread, which reconnects.
			len = nis.read(recvbuffer, 0, 4096);
			if (len == -1) // EOF on input stream, connection closed/lost
			{
				throw new IOException("NTRIP read returned -1, which means that the connection has been closed or lost!");
			}

			// Copies the bytes so the listener can keep the array while recvbuffer is reused for
			// the next read.
			byte[] data = Arrays.copyOfRange(recvbuffer, 0, len);

			// Report to the callback object that we have received data
			listener.OnNTRIPMessage(data); // make a copy of the data

			// we need to look for the \r\n\r\n in the response
			if (headers_read || headers.length() >= 1024) // skip header reading step as we have
				// already handled it or the data is becoming
				// too large
			{
				continue; // on to the next iteration immediately
			}
			// stream still contains headers
			headers += new String(recvbuffer, 0, len);
			// Header text builds up across reads because the terminator may be split between
			// chunks. Once 1024 characters have built up without it, parsing stops and chunks are
			// only forwarded.
			int offset = headers.indexOf("\r\n\r\n");
			if (offset == -1)
			{
				continue;
			}

			headerCharCount = offset + 4;

			Logger.debug(logtag, "NTRIP content started after " + headerCharCount + " characters of HTTP headers");
			// Drops the terminator, splits the remaining text into lines, and marks the header as
			// done. headers_read is local, so each new connection parses its own header.
			headers = headers.substring(0, offset);

			// process the headers
			String[] headerLines = headers.split("\r\n");
			processHeaders(headerLines);
			headers_read = true;
		}
		while (true);
	}

	private void connect() throws Exception
	{
		try
		{
			String host = config.getHost();
			String mountpoint = config.getMountpoint();
			String username = config.getUsername();
			int port = config.getPort();

			InetSocketAddress saddr = new InetSocketAddress(host, port); // get socket address and
																			// port
			String msg = "Attempting connection to: " + host + ":" + port + " Using mountpoint: " + mountpoint + " Username:" + username;
			Logger.debug(logtag, msg);
			listener.OnNTRIPInfo(msg);

			// Each connect replaces nsocket with a new socket; disconnect closes whichever socket
			// is current.
			Socket previous = nsocket;
			if (previous != null)
			{
				try
				{
					previous.close(); // also closes its streams
				}
				catch (IOException ex)
				{
					// ignored, the socket may already have been closed
				}
			}
			nsocket = new Socket(); // close is done higher
			// Times out after 10 seconds with a SocketTimeoutException, which is caught below.
			nsocket.connect(saddr, 10000); // connect with timeout

			nsocket.setSoTimeout(1000 * 60 * 2); // input read timeout of 2 minutes

			nis = nsocket.getInputStream();
			nos = nsocket.getOutputStream();

			String headers = formatRequestHeadersAndEOL();

			// send the headers to the server
			nos.write(headers.getBytes(StandardCharsets.UTF_8));
			
			// Only for NMEA_GPGGA input with cached sentences. It first waits the send interval,
			// then writes each sentence ended by CRLF, so two sentences A and B become "A\r\nB\r\n".
			if (config.getRTKInputFormat() == RTKInputFormat.NMEA_GPGGA 
					&& cfg_initial_ggas.length > 0) // send an initial NMEA string if available
			{
				int delaytime = config.getNMEASendIntervalMillis();
				if (delaytime > 0) // wait between the headers and the first NMEA data
				{
					Thread.sleep(delaytime);
				}

				// concatenate cached NMEA initial strings, each ended by the required CRLF
				String allnmeas = String.join("\r\n", cfg_initial_ggas) + "\r\n";
				nos.write(allnmeas.getBytes(StandardCharsets.UTF_8));
			}

			listener.OnNTRIPInfo("Connected to NTRIP socket. Starting read loop");
		}
		catch (SocketTimeoutException ex)
		{
			// Each handler reports through the listener and rethrows. The ListenThread catch then
			// logs, sleeps and retries.
			listener.OnNTRIPError("NTRIP connection timed out!");
			throw ex; // throw the exception further
		}
		catch (SocketException ex)
		{
			listener.OnNTRIPError("NTRIP connection error! " + ex.getMessage());
			throw ex;
		}
		catch (Exception ex)
		{
			listener.OnNTRIPError("NTRIP exception: " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Send a location to the NTRIP caster
	 * @param nmea_message NMEA message to send
	 * @return true if the message was sent, false otherwise
	 */
	public synchronized boolean sendLocation(String nmea_message)
	{
		Objects.requireNonNull(nmea_message);

		// A configuration that is not set to NMEA_GPGGA is treated as a usage error and throws,
		// instead of returning false.
		if (config.getRTKInputFormat() != RTKInputFormat.NMEA_GPGGA)
		{
			throw new IllegalStateException("Rejecting to send NMEA data to an NTRIP connection "
					+ "that is configured not to accept NMEA data");
		}

		if (nsocket == null || !nsocket.isConnected() || nsocket.isClosed())
		{
			Logger.warning(logtag, "Not sending NMEA data to NTRIP server as we are not connected!");
			return false;
		}

		// check whether we may send yet using the update frequency
		long send_millis = System.currentTimeMillis();
		long mis_interval = config.getNMEASendIntervalMillis();
		// Throttling example: with an interval of 5000 and a last send at 10000, a call at 13000
		// returns false (3000 < 5000) and a call at 15000 sends. An interval of 0 or less disables
		// throttling.
		if (mis_interval > 0
				&& ((send_millis - nmea_last_send_time_millis) < mis_interval))
		{
			return false;
		}
		
		Logger.debug(logtag, "Sending NMEA to NTRIP: " + nmea_message);

		if (!nmea_message.endsWith("\r\n"))
		{
			nmea_message += "\r\n"; // add required CRLF
		}

		try
		{
			nos.write(nmea_message.getBytes(StandardCharsets.UTF_8));
			// The timestamp is updated only after a successful write, so a failed send does not
			// delay the next attempt.
			nmea_last_send_time_millis = send_millis;
			return true;
		}
		catch (Exception ex)
		{
			Logger.error(logtag, "Error sending NMEA to NTRIP: " + ex.getMessage());
			// a TCP write error (broken pipe) is treated as caused by invalid settings
			if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("broken pipe")) 
			{
				invalid_settings = true;
			}
			else
			{
				listener.OnNTRIPError("NTRIPClient SendDataToNetwork: Message send failed. "
						+ "Caught an exception: " + ex.getMessage());
			}
		}

		return false;
	}

	/**
	 * Clears the run flag before closing, so the read that fails when the socket closes makes the
	 * thread exit instead of reconnecting. It joins only after closing; joining first could block
	 * until the two-minute read timeout.
	 */
	private void disconnect(boolean join)
	{
		if (join && thread != null)
		{
			thread.stop(false); // trigger the thread to stop but don't wait for it
		}

		try
		{
			if (nsocket != null)
			{
				Logger.debug(logtag, "Disconnecting NTRIP Client");
				if (nis != null)
				{
					nis.close(); // input stream
				}
				if (nos != null)
				{
					nos.close(); // output stream
				}
				nsocket.close();
			}
		}
		catch (Exception ex)
		{
			// ignored, the socket may already have been closed
		}

		// Nulling the fields makes connected() return false and makes sendLocation refuse to send.
		nis = null;
		nos = null;
		nsocket = null;

		if (join && thread != null)
		{
			thread.stop(true); // trigger the thread to stop and wait for it!
		}
		// After this the client has no listen thread; the constructor is the only place shown that
		// creates one.
		thread = null;
	}

	/**
	 * Public interface to the disconnect method. Always waits for threads to finish before
	 * returning.
	 */
	public void disconnect()
	{
		disconnect(true);
	}

	@Override
	protected void finalize()
	{
		// Called when the object is garbage collected; it runs the same joining disconnect.
		disconnect();
	}

	/**
	 * Convert data to base64 encoded string
	 * 
	 * @param text
	 *            Raw text string
	 * @return base64 encoded string
	 */
	private static String ToBase64(String text)
	{
		// rely on library for encoding
		return Base64.encode(text);
	}

	/**
	 * Returns the number of headers characters received, i.e. the number of character bytes
	 * received before data was first received.
	 * 
	 * @return Number of initial header characters, which are not binary data
	 */
	public int getHeaderCharacterCount()
	{
		// Holds the value from the most recent connection whose header end was found, and 0 before
		// that.
		return headerCharCount;
	}

	/**
	 * Get the number of reconnects the listen thread has performed since it was started
	 * 
	 * @return Number of reconnects
	 */
	public long getReconnectCount()
	{
		return stat_n_reconnects;
	}

	/**
	 * Inner thread class
	 *
	 */
	private class ListenThread implements Runnable
	{
		/**
		 * Cleared by stop. run checks it at the top of each pass and in the catch, where false
		 * makes the thread return.
		 */
		private volatile boolean mRun = true;
		private final NTRIPClient mInstance;
		private Thread mThread;

		/**
		 * ctor: Setup and start the thread
		 * 
		 * @param client
		 *            Instancer's Object instance to derive config information from
		 */
		public ListenThread(NTRIPClient client)
		{
			mInstance = Objects.requireNonNull(client);
			// remember the thread so it can be stopped later
			mThread = new Thread(this, "NTRIPClientThread");
			Logger.debug(logtag, "Starting NTRIP client thread");
			mThread.start(); // start it up
		}

		/**
		 * main run loop
		 */
		@Override
		public void run()
		{
			if (!mRun) // stop was requested before we were started
			{
				return;
			}
			mInstance.stat_n_reconnects = 0;

			/*
			 * now go into a loop to wait for data to be received, and automatically try to reconnect
			 * if the socket is not connected
			 */
			while (mRun)
			{

				try
				{
					// a fatal error presumably until a subsequent reconnect is triggered
					if (NTRIPClient.this.invalid_settings)
					{
						throw new Exception("Invalid settings for NTRIP! Please verify ntrip "
								+ "details.");
					}

					// Throws on any connect failure; the catch below handles the retry.
					mInstance.connect();

					// reset the one-time only settings
					mInstance.cfg_initial_ggas = new String[0];

					// readLoop returns only by throwing, so every pass that gets this far ends in
					// the catch below.
					if (NTRIPClient.this.connected() && !NTRIPClient.this.invalid_settings)
					{
						mInstance.readLoop(); // blocks until a socket error occurs
					}

				}
				catch (Exception ex)
				{
					// When stop has cleared the flag, the thread exits at once, without the
					// three-second sleep.
					if (mRun == false)
					{
						Logger.debug(logtag, "Breaking from NTRIPClient thread loop as mRun is false");
						Logger.debug(logtag, "Triggered by exception: " + ex.getMessage());
						return;
					}
					Logger.error(logtag, "NTRIP listener thread encountered fatal "
							+ "error and will attempt reconnection in three seconds! " + ex.getMessage());
					listener.OnNTRIPError("NTRIP: " + ex.getMessage());

					// suspend for a little bit before attempting a reconnect in case the remote
					// end is temporarily unreachable or the connection only failed temporarily
					try
					{
						// An interrupt only cuts the sleep short; the loop still continues while
						// mRun is true.
						Thread.sleep(3000); // sleep for 3 seconds to recover
					}
					catch (InterruptedException e2)
					{
					}
				}

				// reconnecting
				++mInstance.stat_n_reconnects;
			}
		}

		/**
		 * Stop the thread, optionally waiting for it to finish
		 */
		public void stop(boolean join)
		{
			// The thread leaves run only through an exception after this flag is cleared. Joining
			// therefore relies on the socket being closed, which disconnect does before calling
			// stop(true).
			mRun = false;
			
			Logger.debug(logtag, "Triggered stop of NTRIP client thread");

			if (join && mThread != null)
			{
				try
				{
					mThread.join();
				}
				catch (InterruptedException e)
				{
				} // ignored
				mThread = null;
			}
		}

		@SuppressWarnings("unused")
		public Thread getThread()
		{
			return mThread;
		}
	}

}
