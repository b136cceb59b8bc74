package nl.zendefen.mms.gpsworker.worker.base;

import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.RMC;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.shutdown;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.start;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.collections.MapWrapper;
import nl.zendefen.mms.core.IWorkerEvent;
import nl.zendefen.mms.core.protocol.datastructures.SettingUpdateParameters;
import nl.zendefen.mms.core.protocol.datastructures.SettingsUpdateParameters;
import nl.zendefen.mms.gpsworker.GpsWorkerTestSupport;
import nl.zendefen.mms.gpsworker.worker.implementations.UdpGPSWorkerTest;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GPSWorkerBaseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An NTRIP caster on loopback: answers each request with ICY 200 OK, then sends RTCM bytes. */
	private static ServerSocket caster() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					Thread serve = new Thread(() -> serve(client));
					serve.setDaemon(true);
					serve.start();
				}
			} catch (Exception e) {
				// test over
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	private static void serve(Socket client) {
		try (Socket c = client; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
			StringBuilder request = new StringBuilder();
			while (!request.toString().endsWith("\r\n\r\n"))
				request.append((char) in.read());
			out.write("ICY 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			while (true) {
				out.write("RTCM-CORRECTIONS".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(100);
			}
		} catch (Exception e) {
			// client gone
		}
	}

	private static String receive(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
	}

	@Test
	public void nmeaOutputsHubSelectedNtripCorrectionsAndNtripTestRun() throws Exception {
		try (ServerSocket caster = caster();
				DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				DatagramSocket nmeaListener = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			device.setSoTimeout(5000);
			nmeaListener.setSoTimeout(5000);
			GPSWorkerBase worker = UdpGPSWorkerTest.createUdpWorker(tmp.getRoot(), GpsWorkerTestSupport.freePort(),
					"\"send_endpoint\": {\"host\": \"127.0.0.1\", \"port\": " + device.getLocalPort() + "}, \"output_mode\": \"FIXED\","
					+ "\"nmea_systimesync_enable\": false, \"correctionSource\": \"None\","
					+ "\"ntrip_configurations\": [{\"host\": \"127.0.0.1\", \"port\": " + caster.getLocalPort() + ", \"mountpoint\": \"RTCM\", \"inputFormat\": \"None\"}],"
					+ "\"nmea_outputs\": [{\"enable\": true, \"enable_checksums\": true, \"output\": {\"type\": \"Udp\", \"target\": \"127.0.0.1:" + nmeaListener.getLocalPort() + "\"},"
					+ "\"sentences\": [{\"sentence\": \"RMC\", \"min_interval_millis\": 0}]}]");
			List<Object[]> hubCalls = new CopyOnWriteArrayList<>();
			worker.setHub(GpsWorkerTestSupport.recordingHub(hubCalls));
			Thread thread = start(worker);
			try {
				waitFor("the sensor connection", worker::isSensorConnected);

				// an RMC reaches the configured NMEA output
				worker.pushNMEAData(RMC.trim());
				assertEquals(RMC, receive(nmeaListener));

				// the hub selects NTRIP: the caster's corrections are written to the receiver
				worker.updateSettings(new SettingsUpdateParameters(worker.getId(), List.of(new SettingUpdateParameters("correction_source", "NTRIP1_RTCM3"))));
				assertTrue(receive(device).startsWith("RTCM-CORRECTIONS"));

				// the hub's "ntriptest" action reports the connection test's result to the user
				worker.getActions().getByKey("ntriptest").execute(new MapWrapper<>());
				waitFor("the NTRIP test result", () -> GpsWorkerTestSupport.callsTo(hubCalls, "sendUserEvent").stream()
						.anyMatch(call -> ((IWorkerEvent) call[1]).getTitle().endsWith(": ConnectionWithData")));
			} finally {
				shutdown(worker, thread);
			}
		}
	}
}
