/*
 * Test of the Applanix correction input against a POS unit stand-in on loopback: the input selects
 * the IP correction line and asks for a callback on the control port, drops corrections until the
 * unit calls back, then writes them onto the unit's callback connection.
 */
package nl.zendefen.mms.gpsworker.devices;

import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.gps.applanix.ApplanixControlMessages;
import nl.zendefen.core.gps.devices.endpoints.IGPSEndpoint;
import nl.zendefen.mms.gpsworker.GpsWorkerTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApplanixCorrectionInputTest {

	@Test
	public void correctionsFlowOnTheUnitsCallbackConnection() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		int callbackPort = GpsWorkerTestSupport.freePort();
		byte[] rtcm = "RTCM3-DATA".getBytes(StandardCharsets.US_ASCII);
		try (ServerSocket unit = new ServerSocket(0, 1, loopback);
				ApplanixCorrectionInput input = new ApplanixCorrectionInput("127.0.0.1", unit.getLocalPort(), callbackPort)) {
			input.start();
			IGPSEndpoint endpoint = input.asEndpoint();
			endpoint.sendRaw(rtcm, 0, rtcm.length); // dropped: the unit has not called back yet
			try (Socket control = unit.accept()) {
				// the control session selects the IP correction line, then asks for a callback to us
				ByteArrayOutputStream want = new ByteArrayOutputStream();
				want.write(ApplanixControlMessages.correctionSourceIP(1));
				want.write(ApplanixControlMessages.callbackAddress(loopback, callbackPort, 2));
				byte[] expected = want.toByteArray();
				byte[] got = new byte[expected.length];
				new DataInputStream(control.getInputStream()).readFully(got);
				assertArrayEquals(expected, got);

				try (Socket callback = new Socket(loopback, callbackPort)) {
					waitFor("the callback to be accepted", input::isConnected);
					endpoint.sendRaw(rtcm, 0, rtcm.length);
					byte[] received = new byte[rtcm.length];
					callback.setSoTimeout(5000);
					new DataInputStream(callback.getInputStream()).readFully(received);
					assertArrayEquals(rtcm, received);
					assertEquals(rtcm.length, input.getBytesWritten());
				}
			}
		}
	}

	@Test
	public void aStartThatCannotReachTheUnitFreesTheCallbackPortForARetry() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		int callbackPort = GpsWorkerTestSupport.freePort();
		int deadPort = GpsWorkerTestSupport.freePort(); // nothing listens: the unit is not up yet
		try (ApplanixCorrectionInput failed = new ApplanixCorrectionInput("127.0.0.1", deadPort, callbackPort)) {
			assertThrows(IOException.class, failed::start);
			try (ServerSocket unit = new ServerSocket(0, 1, loopback);
					ApplanixCorrectionInput retry = new ApplanixCorrectionInput("127.0.0.1", unit.getLocalPort(), callbackPort)) {
				retry.start(); // the failed start left no socket bound to the callback port
				try (Socket control = unit.accept(); Socket callback = new Socket(loopback, callbackPort)) {
					waitFor("the callback to be accepted", retry::isConnected);
				}
			}
		}
	}
}
