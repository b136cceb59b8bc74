/*
 * Test of the NTRIP connection tester against a loopback caster: a caster sending data passes,
 * an Unauthorized answer fails with its reason.
 */
package nl.zendefen.mms.gpsworker.ntrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.ntrip.NTRIPConfiguration;
import nl.zendefen.core.gps.rtk.enums.RTKInputFormat;
import nl.zendefen.mms.core.protocol.enums.SystemStatus;
import nl.zendefen.mms.gpsworker.ntrip.NTRIPConnectionTester.NTRIPConnectionTestResult;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NTRIPConnectionTesterTest {

	/** Runs the tester against a loopback caster that answers the request with the given bytes. */
	private static NTRIPConnectionTestResult testAgainst(String reply, List<String> outcome) throws Exception {
		try (ServerSocket caster = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			NTRIPConfiguration cfg = new NTRIPConfiguration("127.0.0.1", caster.getLocalPort(), "MOUNT1");
			cfg.setRTKInputFormat(RTKInputFormat.None);
			NTRIPConnectionTester tester = new NTRIPConnectionTester(cfg, null, new NTRIPConnectionTester.Callbacks() {
				@Override public void onSuccess() { outcome.add("success"); }
				@Override public void onError(String reason) { outcome.add("error " + reason); }
				@Override public void onUserMessage(Logger.LogLevel level, SystemStatus status, boolean success, String source, String message) { }
			});
			try (Socket s = caster.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
				while (!in.readLine().isEmpty()) { } // the request
				s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
				s.getOutputStream().flush();
				NTRIPConnectionTestResult result = tester.performTest(1000, 50);
				tester.close();
				return result;
			}
		}
	}

	@Test(timeout = 20000)
	public void casterWithDataPassesAndUnauthorizedFails() throws Exception {
		List<String> outcome = new CopyOnWriteArrayList<>();
		assertEquals(NTRIPConnectionTestResult.ConnectionWithData, testAgainst("ICY 200 OK\r\n\r\n\u00d3\u0000\u0002\u0011\u0033", outcome));
		assertEquals(List.of("success"), outcome);

		outcome.clear();
		assertTrue(testAgainst("HTTP/1.0 401 Unauthorized\r\n\r\n", outcome).isError());
		assertEquals(1, outcome.size());
		assertTrue(outcome.get(0), outcome.get(0).contains("Unauthorized"));
	}
}
