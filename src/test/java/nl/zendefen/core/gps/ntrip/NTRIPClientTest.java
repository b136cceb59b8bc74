/*
 * Test of the NTRIP client against a loopback caster: mountpoint request with credentials,
 * position sent, corrections forwarded.
 */
package nl.zendefen.core.gps.ntrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NTRIPClientTest {
	/**
	 * Sent by the client after the request line and again through sendLocation; the loopback
	 * caster expects it unchanged both times.
	 */
	private static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";

	@Test(timeout = 20000)
	public void clientRequestsMountpointSendsPositionAndForwardsCorrections() throws Exception {
		// Correction bytes that must reach the listener unchanged after the response header.
		byte[] rtcm = { (byte) 0xD3, 0x00, 0x02, 0x11, 0x22, 0x33, 0x44, 0x55 };
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		NTRIPResponseListener listener = new NTRIPResponseListener() {
			@Override public void OnNTRIPMessage(byte[] message) {
				// Synchronized with notifyAll so the caster side can wait until enough bytes have
				// arrived.
				synchronized (received) { received.write(message, 0, message.length); received.notifyAll(); }
			}
			@Override public void OnNTRIPError(String errorMessage) { events.add("error " + errorMessage); }
			@Override public void OnNTRIPInfo(String info) { }
			@Override public void OnNTRIPConnect(String connectMessage) { events.add("connect " + connectMessage); }
		};

		// Port 0 takes any free port, bound to loopback only, with a backlog of 1 for the single
		// client.
		try (ServerSocket caster = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			NTRIPConfiguration cfg = new NTRIPConfiguration("127.0.0.1", caster.getLocalPort(), "MOUNT1");
			cfg.setUsername("user");
			cfg.setPassword("secret");
			cfg.setNmeaSendIntervalMillis(0);
			NTRIPClient client = new NTRIPClient(cfg, listener, new String[] { GGA });
			try (Socket s = caster.accept()) {
				s.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
				List<String> request = new ArrayList<>();
				// Reads request header lines until the blank line that ends them.
				for (String line = in.readLine(); !line.isEmpty(); line = in.readLine())
					request.add(line);
				assertEquals("GET /MOUNT1 HTTP/1.0", request.get(0));
				assertTrue(request.contains("Authorization: Basic "
						+ Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.US_ASCII))));
				assertEquals(GGA, in.readLine()); // the initial position, CRLF-terminated

				OutputStream out = s.getOutputStream();
				out.write("ICY 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.write(rtcm);
				out.flush();
				assertEquals("connect ICY 200 OK", events.poll(5, TimeUnit.SECONDS));
				synchronized (received) {
					// 14 is the length of "ICY 200 OK\r\n\r\n" (10 + 4), which the listener
					// receives ahead of the 8 correction bytes, so the loop waits for 22 bytes.
					while (received.size() < 14 + rtcm.length)
						received.wait(5000);
				}
				byte[] all = received.toByteArray();
				assertEquals(14, client.getHeaderCharacterCount());
				// 22 − 14 = 8, so exactly the correction bytes follow the header.
				assertEquals(rtcm.length, all.length - client.getHeaderCharacterCount());
				assertEquals(0x55, all[all.length - 1]);

				assertTrue(client.sendLocation(GGA));
				assertEquals(GGA, in.readLine());
				client.disconnect(); // before the caster side closes, so no read error is reported
			} finally {
				// Runs again after the disconnect above, so a second call must not throw.
				client.disconnect();
			}
			// The one connect event was already polled off, so any remaining entry means an error
			// was reported.
			assertTrue(events.toString(), events.isEmpty());
		}
	}
}
