/*
 * GPS worker that reaches its receiver over TCP. connectSensor validates the configured endpoint
 * and connects with a timeout that has a floor, using the configured SocketFactory when one is
 * set. It then publishes the socket's streams to GPSWorkerBase through getGPSInputStream and
 * getGPSOutputStream. interruptSensorInput, stop and deinit close the socket from other call
 * paths, which is why the connection fields are volatile.
 */
package nl.zendefen.mms.gpsworker.worker.implementations;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;

public class TcpGPSWorker extends GPSWorkerBase {

	private static final String logtag = "TcpGPSWorker";

	private final TcpGPSWorkerConfiguration config_gps_tcp;
	
	private volatile Socket socket;
	private volatile InputStream stream_input;
	private volatile OutputStream stream_output;
	
	public TcpGPSWorker(TcpGPSWorkerConfiguration config) throws IOException {
		super(config);
		this.config_gps_tcp = config;
	}

	/**
	 * Lower bound applied to the configured TCP connect timeout.
	 */
	static final int MIN_CONNECT_TIMEOUT_MILLIS = 3000;

	/**
	 * Apply {@link #MIN_CONNECT_TIMEOUT_MILLIS} as a floor for the
	 * configured connect timeout value.
	 */
	static int effectiveConnectTimeoutMillis(final int configuredTimeoutMillis) {
		// A configured 1000 ms becomes 3000, 5000 is kept, and zero or negative values become
		// 3000.
		return Math.max(configuredTimeoutMillis, MIN_CONNECT_TIMEOUT_MILLIS);
	}

	@Override
	protected boolean connectSensor() throws IOException {
		final Endpoint endpoint = this.config_gps_tcp.getEndpoint();
		final String host = endpoint.getHost();

		// A blank host or a non-positive port fails before any socket is created.
		if (host == null || host.trim().isEmpty() || endpoint.getPort() <= 0) {
			throw new IOException("no address configured (endpoint " + endpoint + ")");
		}

		final int timeoutMillis = effectiveConnectTimeoutMillis(this.config_gps_tcp.getConnectionTimeoutMillis());

		Logger.debug(TcpGPSWorker.logtag, "Opening TCP connection to: " + endpoint + " (timeout " + timeoutMillis + " ms)");

		final SocketFactory factory = this.config_gps_tcp.getSocketFactory();
		final Socket localSocket;
		final InetSocketAddress socketAddress;

		// With a factory, the host is resolved here first, preferring IPv4. Without one,
		// InetSocketAddress resolves the name itself and may leave it unresolved.
		if (factory != null) {
			Logger.debug(TcpGPSWorker.logtag, "Using custom SocketFactory for network-bound connection");

			// Resolve hostname to IP address, preferring IPv4
			final InetAddress address = resolveIPv4(host);
			Logger.debug(TcpGPSWorker.logtag, "Resolved " + host + " to " + address.getHostAddress());

			// Create unconnected socket from factory
			localSocket = factory.createSocket();
			socketAddress = new InetSocketAddress(address, endpoint.getPort());
		} else {
			localSocket = new Socket();
			// Create socket address with hostname
			socketAddress = new InetSocketAddress(host, endpoint.getPort());
		}

		// Connect socket in try/catch so we can close it on failure
		try {
			// Only the plain-socket path can produce an unresolved address. Failing here names the
			// host in the error.
			if (socketAddress.isUnresolved()) {
				throw new IOException("cannot resolve " + host);
			}
			localSocket.connect(socketAddress, timeoutMillis);
			if (!localSocket.isConnected()) {
				throw new IOException("Failed to connect to " + endpoint);
			}

			// Set up streams
			stream_input = localSocket.getInputStream();
			stream_output = localSocket.getOutputStream();
		} catch (IOException ex) {
			// The streams are cleared too, so after a failed attempt getGPSInputStream returns
			// null rather than a stream from a closed socket. The original exception is then
			// rethrown.
			try {
				localSocket.close();
			} catch (IOException ignored) {
			}
			this.stream_input = null;
			this.stream_output = null;
			throw ex;
		}

		// Only assign to instance field after everything succeeds (prevents interruptSensor race)
		this.socket = localSocket;
		return true;
	}

	@Override
	protected String getSensorLocation() {
		return this.config_gps_tcp.getEndpoint().toString();
	}

	@Override
	protected void interruptSensorInput() {
		// Closing the TCP socket unblocks any in-flight read on its input stream.
		final Socket s = this.socket;
		// The field is read once into a local, so a concurrent deinit that nulls it cannot slip in
		// between the check and the close.
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				Logger.warning(TcpGPSWorker.logtag, "Could not close the TCP connection to " + getSensorLocation() + ": " + e);
			}
		}
	}

	@Override
	protected String getDeviceName() {
		return this.config_gps_tcp.getEndpoint().toString();
	}

	@Override
	public void stop() {
		// Closing the socket after super.stop unblocks a pending read. The field stays set and is
		// only cleared by deinit.
		super.stop();

		final Socket s = this.socket;
		if (s != null)
			try {
				s.close();
			} catch(IOException e) {
				Logger.error(TcpGPSWorker.logtag, "Got exception while closing TCP connection to GPS device on stop requets! " + e.toString());
			}
	}

	@Override
	public void deinit() {
		// The streams close before the socket, close errors are ignored, and every field is
		// nulled, so the next connectSensor starts clean.
		super.deinit();

		if (this.stream_output != null)
			try {
				this.stream_output.close();
			} catch (IOException e) {}

		this.stream_output = null;

		if (this.stream_input != null)
			try {
				this.stream_input.close();
			} catch (IOException e) {}

		this.stream_input = null;

		if (this.socket != null)
			try {
				this.socket.close();
			} catch (IOException e) {}

		this.socket = null;
	}
	
	/**
	 * Returns the first IPv4 address found. getAllByName throws for an unknown name, so
	 * addresses[0] is only reached when there is at least one result.
	 */
	private static InetAddress resolveIPv4(final String hostname) throws IOException {
		// Prefer IPv4
		final InetAddress[] addresses = InetAddress.getAllByName(hostname);
		for (InetAddress addr : addresses)
			if (addr instanceof Inet4Address)
				return addr;
		// Fall back to whatever we got (pure IPv6 environment)
		return addresses[0];
	}

	@Override
	protected InputStream getGPSInputStream() {
		return this.stream_input;
	}

	@Override
	protected OutputStream getGPSOutputStream() {
		return this.stream_output;
	}
}
