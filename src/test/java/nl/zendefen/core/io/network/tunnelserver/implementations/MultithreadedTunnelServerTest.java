/*
 * Test that the tunnel server forwards both ways and closes its tunnels and clients.
 */
package nl.zendefen.core.io.network.tunnelserver.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.io.network.tunnelserver.interfaces.ITunnel;
import nl.zendefen.core.io.network.tunnelserver.interfaces.TunnelOptions;
import nl.zendefen.core.utils.json.SerializableBase;

/**
 * Builds a real tunnel between a client socket and a loopback echo server, sends a line through
 * it, and then closes the tunnel server to check that tunnels, clients and later requests are all
 * shut down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MultithreadedTunnelServerTest {
	private static final InetAddress LO = InetAddress.getLoopbackAddress();

	/** Options as a config file gives them: listen on a free loopback port, forward to the given one. */
	private static TunnelOptions options(int forwardPort) throws Exception {
		// Listen port 0 makes the tunnel bind a free port, which the test reads back through
		// getListenAddress; the forward endpoint is the echo server.
		return SerializableBase.parseJson("{\"listen_endpoint\": {\"host\": \"127.0.0.1\", \"port\": 0}, \"forward_endpoint\": {\"host\": \"127.0.0.1\", \"port\": "
				+ forwardPort + "}, \"max_clients\": 5}", StandardCharsets.UTF_8, TunnelOptions.class);
	}

	@Test
	public void tunnelForwardsBothWaysAndCloses() throws Exception {
		try (ServerSocket echo = new ServerSocket(0, 5, LO)) {
			// The echo thread accepts a single connection and copies its input back to its output
			// until the stream ends. Exceptions are ignored because closing the tunnel is what
			// ends the copy.
			Thread echoThread = new Thread(() -> {
				try (Socket s = echo.accept()) {
					nl.zendefen.core.io.Utils.copyStream(s.getInputStream(), s.getOutputStream());
				} catch (Exception ignored) { }
			});
			echoThread.start();

			MultithreadedTunnelServer server = new MultithreadedTunnelServer();
			ITunnel tunnel = server.requestTunnel(options(echo.getLocalPort()));
			// requestTunnel already listens when it returns, so isOpen is true before any client
			// has connected.
			assertTrue(tunnel.isOpen());
			try (Socket client = new Socket()) {
				client.connect(tunnel.getListenAddress(), 5000);
				client.setSoTimeout(5000);
				client.getOutputStream().write("ping\n".getBytes());
				// Getting "ping" back proves forwarding in both directions, from the client to the
				// echo server and back again.
				assertEquals("ping", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
				assertEquals(1, tunnel.getConnectedClients().length);
				// The client address the tunnel records must equal the client socket's local
				// address.
				assertEquals(client.getLocalSocketAddress(), tunnel.getConnectedClients()[0].getClientAddress());

				// Closing the server must close every tunnel, empty the active list and cut each
				// connected client.
				server.close();
				assertFalse(tunnel.isOpen());
				assertEquals(0, server.getActiveTunnels().length);
				assertEquals(-1, client.getInputStream().read()); // the client was cut too
			}
			// Waits up to five seconds for the echo thread to finish once its forwarded connection
			// has been closed.
			echoThread.join(5000);
			// After close, the server refuses new tunnels with IllegalStateException.
			assertThrows(IllegalStateException.class, () -> server.requestTunnel(options(echo.getLocalPort())));
		}
	}
}
