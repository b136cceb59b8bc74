/*
 * Test of the distance trigger a GPS worker builds from its config: every 5 m an $SMD line goes
 * to the UDP target and a pulse to the hub's trigger box.
 */
package nl.zendefen.mms.gpsworker.worker.base.distancetrigger;

import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.callsTo;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.freePort;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.nmea;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.recordingHub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;
import nl.zendefen.mms.gpsworker.worker.implementations.UdpGPSWorkerTest;

/**
 * Builds a UDP GPS worker whose config turns on a 5 m distance trigger with two outlets: an SMD
 * datagram to a loopback receiver and a pulse through the hub. It then pushes three GGA fixes
 * straight into pushNMEAData and counts what each outlet got. The hub is a recording one, so
 * callsTo can pick its calls out by method name. The worker is deinitialised in finally, so it is
 * released even when an assertion fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DistanceTriggerFactoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only the latitude changes between fixes; the sentence goes through nmea() and is trimmed so
	 * no trailing whitespace reaches pushNMEAData.
	 */
	private static String gga(String latitude) {
		return nmea("GPGGA,123519," + latitude + ",N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,").trim();
	}

	@Test
	public void firesEveryFiveMetresWithSmdToUdpAndTheTriggerBox() throws Exception {
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			GPSWorkerBase worker = UdpGPSWorkerTest.createUdpWorker(tmp.getRoot(), freePort(),
					"\"nmea_systimesync_enable\": false, \"distance_trigger\": {\"enable\": true, \"dist_min_meters\": 5.0, \"triggers\": ["
					+ "{\"enable\": true, \"type\": \"UDP\", \"datatype\": \"SMD\", \"target\": \"127.0.0.1:" + receiver.getLocalPort() + "\"},"
					+ "{\"enable\": true, \"type\": \"MMS_TRIGGERBOX\", \"datatype\": \"SMD\"}]}");
			List<Object[]> hubCalls = new CopyOnWriteArrayList<>();
			worker.setHub(recordingHub(hubCalls));
			try {
				// Latitudes are in ddmm.mmmm, and one arc-minute of latitude is about 1852 m: the
				// 0.0016' between the first two fixes is about 3 m, under the 5 m minimum, while
				// the 0.0054' from the first fix to the third is about 10 m.
				worker.pushNMEAData(gga("4807.0380")); // first position: initial trigger
				worker.pushNMEAData(gga("4807.0396")); // 3 m further: none
				worker.pushNMEAData(gga("4807.0434")); // 10 m from the last trigger: fires

				// Reading until 2 s pass with no datagram lets the count below also catch any
				// extra SMD line.
				receiver.setSoTimeout(2000);
				List<String> received = new ArrayList<>();
				try {
					while (true) {
						DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
						receiver.receive(packet);
						received.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
					}
				} catch (SocketTimeoutException done) {
					// all datagrams read
				}
				assertEquals(2, received.size());
				for (String smd : received)
					assertTrue(smd, smd.startsWith("$SMD,") && smd.endsWith("\r\n") && smd.contains("48.117"));
				List<Object[]> pulses = callsTo(hubCalls, "sendTriggerDataPulse");
				// The pulse's second argument carries the same SMD text as the datagram.
				assertEquals(2, pulses.size());
				assertTrue(((String) pulses.get(1)[1]).startsWith("$SMD,"));
			} finally {
				worker.deinit();
			}
		}
	}
}
