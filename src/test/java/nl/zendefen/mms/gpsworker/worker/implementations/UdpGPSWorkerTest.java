/*
 * Test of the UDP GPS worker built by the core factory: NMEA datagrams become a fix, and the boot
 * commands go out to the FIXED send endpoint.
 */
package nl.zendefen.mms.gpsworker.worker.implementations;

import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.GGA;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.RMC;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.loadConfig;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.shutdown;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.start;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.gps.GPSState;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerFactoryBase;

/**
 * Drives the UDP GPS worker as the core factory builds it: a config JSON is written and loaded,
 * GPSWorkerFactoryBase turns it into a worker, and the worker runs on its own thread. Loopback
 * sockets play both the GPS source and the device that receives commands. The first test checks
 * that GGA and RMC datagrams fill the non-fused GPS state and that the boot command reaches the
 * send endpoint. The second checks that a sentence split across datagrams, with an empty one
 * between them, still parses. Each test stops the worker and its thread in finally.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UdpGPSWorkerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A UDP GPS worker as the core factory builds it from its config file. */
	public static GPSWorkerBase createUdpWorker(File dir, int listenPort, String extraJson) throws Exception {
		// extraJson is spliced in after the endpoint member, so it must hold one or more
		// comma-separated members with no leading or trailing comma.
		UdpGpsWorkerConfiguration config = loadConfig(dir, "udpgps", "{\"mms_worker_id\": \"udpgps\","
				+ "\"endpoint\": {\"host\": \"127.0.0.1\", \"port\": " + listenPort + "}," + extraJson + "}", UdpGpsWorkerConfiguration.class);
		// createSerialWorker throws, so a config that took the serial path fails the test instead
		// of building a different worker.
		IWorker worker = new GPSWorkerFactoryBase(config) {
			@Override
			protected GPSWorkerBase createSerialWorker() {
				throw new UnsupportedOperationException();
			}
		}.createWorker();
		return (GPSWorkerBase) worker;
	}

	@Test
	public void readsNmeaDatagramsAndSendsCommandsToTheFixedEndpoint() throws Exception {
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				DatagramSocket sender = new DatagramSocket()) {
			int listenPort;
			// Binding port 0 lets the OS pick a free port; the socket is closed at once so the
			// worker can bind that port itself.
			try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
				listenPort = probe.getLocalPort();
			}
			GPSWorkerBase worker = createUdpWorker(tmp.getRoot(), listenPort,
					"\"send_endpoint\": {\"host\": \"127.0.0.1\", \"port\": " + receiver.getLocalPort() + "},"
					+ "\"output_mode\": \"FIXED\", \"nmea_systimesync_enable\": false,"
					+ "\"gps_device_commands_on_start\": [{\"data_type\": \"ascii\", \"data\": \"$PCMD,1\", \"delay_millis\": 0}]");
			Thread thread = start(worker);
			try {
				byte[] data = (GGA + RMC).getBytes(StandardCharsets.US_ASCII);
				GPSState state = worker.getNonFusedState();
				// The datagram is resent on every poll because the worker may not be listening
				// yet, and UDP drops early packets without error.
				waitFor("a fix from the datagrams", () -> {
					try {
						sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), listenPort));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					return state.location_latitude_deg.isSet();
				});
				// The tolerances allow for rounding when NMEA minutes are converted into decimal
				// degrees.
				assertEquals(48.1173, state.location_latitude_deg.getValue(), 1e-4);
				assertEquals(11.516667, state.location_longitude_deg.getValue(), 1e-5);
				assertEquals(8, (int) state.satellite_count.getValue());

				// the boot command goes out through the output stream to the FIXED send endpoint
				receiver.setSoTimeout(5000);
				// The comparison is exact, so the ascii command must go out as its text alone,
				// with no line ending added.
				DatagramPacket packet = new DatagramPacket(new byte[256], 256);
				receiver.receive(packet);
				assertEquals("$PCMD,1", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
			} finally {
				shutdown(worker, thread);
			}
		}
	}

	@Test
	public void anEmptyDatagramAddsNoByteToTheSentence() throws Exception {
		int listenPort;
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			listenPort = probe.getLocalPort();
		}
		GPSWorkerBase worker = createUdpWorker(tmp.getRoot(), listenPort, "\"nmea_systimesync_enable\": false");
		Thread thread = start(worker);
		try (DatagramSocket sender = new DatagramSocket()) {
			// one sentence split over two datagrams, with an empty datagram between them
			byte[][] parts = { GGA.substring(0, 20).getBytes(StandardCharsets.US_ASCII), new byte[0],
					GGA.substring(20).getBytes(StandardCharsets.US_ASCII) };
			GPSState state = worker.getNonFusedState();
			// A fix appears only if the reader joins the two halves and the empty datagram adds
			// nothing to the partial sentence; all three parts are resent on each poll until the
			// latitude is set.
			waitFor("a fix from the split sentence", () -> {
				try {
					for (byte[] part : parts)
						sender.send(new DatagramPacket(part, part.length, InetAddress.getLoopbackAddress(), listenPort));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				return state.location_latitude_deg.isSet();
			});
			assertEquals(48.1173, state.location_latitude_deg.getValue(), 1e-4);
		} finally {
			shutdown(worker, thread);
		}
	}
}
