/*
 * Test of GPSWorkerBase's jobs on a UDP worker: NMEA outputs, hub-selected NTRIP corrections
 * written to the receiver, the hub's "ntriptest" action reporting its result, and u-blox MQTT
 * corrections of the worker's region (not another's) from an in-process broker written to the
 * receiver with their keys saved; an XSens device gets its XSA file's messages before the boot
 * commands.
 */
package nl.zendefen.mms.gpsworker.worker.base;

import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.RMC;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.shutdown;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.start;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import nl.zendefen.core.collections.MapWrapper;
import nl.zendefen.core.gps.ubx.UBXDecoderTest;
import nl.zendefen.core.gps.ubx.mqtt.UbloxMQTTConfig;
import nl.zendefen.core.utils.Hex;
import nl.zendefen.core.utils.json.SerializableBase;
import nl.zendefen.mms.core.IWorkerEvent;
import nl.zendefen.mms.core.protocol.datastructures.SettingUpdateParameters;
import nl.zendefen.mms.core.protocol.datastructures.SettingsUpdateParameters;
import nl.zendefen.mms.gpsworker.GpsWorkerTestSupport;
import nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.LoopbackReplayer;
import nl.zendefen.mms.gpsworker.worker.implementations.UdpGPSWorkerTest;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GPSWorkerBaseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Blocks until a datagram arrives or the socket's timeout throws SocketTimeoutException. Only
	 * getLength bytes are copied, and anything past the 1024-byte buffer is cut off.
	 */
	private static byte[] receiveBytes(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		socket.receive(packet);
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

	private static String receive(DatagramSocket socket) throws Exception {
		return new String(receiveBytes(socket), StandardCharsets.US_ASCII);
	}

	@Test
	public void nmeaOutputsHubSelectedNtripCorrectionsAndNtripTestRun() throws Exception {
		// an NTRIP caster: ICY 200 OK, then RTCM bytes; another that answers with its sourcetable
		try (LoopbackReplayer caster = new LoopbackReplayer("ICY 200 OK\r\n\r\n", "RTCM-CORRECTIONS");
				LoopbackReplayer tableOnly = new LoopbackReplayer("SOURCETABLE 200 OK\r\n\r\n", "STR;OTHER;\r\n");
				DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				DatagramSocket nmeaListener = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// Five-second timeouts make a missing datagram fail the test instead of hanging it.
			device.setSoTimeout(5000);
			nmeaListener.setSoTimeout(5000);
			// The receiver is the device socket, so whatever the worker writes to it arrives
			// there. NTRIP1 and NTRIP2 are the sourcetable caster and the RTCM caster, in list
			// order, as the settings below use them. With correctionSource None, no corrections
			// flow until the hub picks one. The single NMEA output forwards RMC over UDP to
			// nmeaListener with no minimum interval.
			GPSWorkerBase worker = UdpGPSWorkerTest.createUdpWorker(tmp.getRoot(), GpsWorkerTestSupport.freePort(),
					"\"send_endpoint\": {\"host\": \"127.0.0.1\", \"port\": " + device.getLocalPort() + "}, \"output_mode\": \"FIXED\","
					+ "\"nmea_systimesync_enable\": false, \"correctionSource\": \"None\","
					+ "\"ntrip_configurations\": [{\"host\": \"127.0.0.1\", \"port\": " + tableOnly.getPort() + ", \"mountpoint\": \"UNKNOWN\", \"inputFormat\": \"None\"},"
					+ "{\"host\": \"127.0.0.1\", \"port\": " + caster.getPort() + ", \"mountpoint\": \"RTCM\", \"inputFormat\": \"None\"}],"
					+ "\"nmea_outputs\": [{\"enable\": true, \"enable_checksums\": true, \"output\": {\"type\": \"Udp\", \"target\": \"127.0.0.1:" + nmeaListener.getLocalPort() + "\"},"
					+ "\"sentences\": [{\"sentence\": \"RMC\", \"min_interval_millis\": 0}]}]");
			List<Object[]> hubCalls = new CopyOnWriteArrayList<>();
			// The recording hub reports itself connected and keeps every call, so the ntriptest
			// action's user events can be inspected later.
			worker.setHub(GpsWorkerTestSupport.recordingHub(hubCalls));
			Thread thread = start(worker);
			try {
				// Data pushed before the sensor connects would not be a fair test of the outputs.
				waitFor("the sensor connection", worker::isSensorConnected);

				// an RMC reaches the configured NMEA output
				worker.pushNMEAData(RMC.trim());
				// The sentence is pushed without its CRLF, yet the output must deliver the full
				// constant, checksum and CRLF included.
				assertEquals(RMC, receive(nmeaListener));

				// a sourcetable is no correction data: nothing reaches the receiver
				worker.updateSettings(new SettingsUpdateParameters(worker.getId(), List.of(new SettingUpdateParameters("correction_source", "NTRIP1_RTCM3"))));
				// With no datagram in 1.5 s, the sourcetable answer gave the receiver nothing; the
				// longer timeout is restored afterwards.
				device.setSoTimeout(1500);
				assertThrows(SocketTimeoutException.class, () -> receive(device));
				device.setSoTimeout(5000);

				// the hub selects the accepting caster: its corrections are written to the receiver
				worker.updateSettings(new SettingsUpdateParameters(worker.getId(), List.of(new SettingUpdateParameters("correction_source", "NTRIP2_RTCM3"))));
				// Only the start of the datagram is checked against the caster's data.
				assertTrue(receive(device).startsWith("RTCM-CORRECTIONS"));

				// the hub's "ntriptest" action reports the connection test's result to the user
				worker.getActions().getByKey("ntriptest").execute(new MapWrapper<>());
				// call[1] is the first argument of sendUserEvent. A title ending in the result's
				// name, ConnectionWithData, shows the test reached a caster that sends data.
				waitFor("the NTRIP test result", () -> GpsWorkerTestSupport.callsTo(hubCalls, "sendUserEvent").stream()
						.anyMatch(call -> ((IWorkerEvent) call[1]).getTitle().endsWith(": ConnectionWithData")));
			} finally {
				// Stops the loop, joins for at most 5 s and then deinitializes, even after a
				// failed assertion.
				shutdown(worker, thread);
			}
		}
	}

	@Test
	public void nmeaOutputWithoutAnIntervalPassesEverySentence() throws Exception {
		try (DatagramSocket nmeaListener = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			nmeaListener.setSoTimeout(5000);
			GPSWorkerBase worker = UdpGPSWorkerTest.createUdpWorker(tmp.getRoot(), GpsWorkerTestSupport.freePort(),
					"\"nmea_systimesync_enable\": false, \"correctionSource\": \"None\","
					+ "\"nmea_outputs\": [{\"enable\": true, \"enable_checksums\": true, \"output\": {\"type\": \"Udp\", \"target\": \"127.0.0.1:" + nmeaListener.getLocalPort() + "\"},"
					+ "\"sentences\": [{\"sentence\": \"RMC\"}]}]");
			Thread thread = start(worker);
			try {
				waitFor("the sensor connection", worker::isSensorConnected);
				worker.pushNMEAData(RMC.trim());
				assertEquals(RMC, receive(nmeaListener));
			} finally {
				shutdown(worker, thread);
			}
		}
	}

	@Test
	public void mqttCorrectionsReachTheReceiverAndKeysAreSaved() throws Exception {
		int port = GpsWorkerTestSupport.freePort();
		Properties props = new Properties();
		// The in-process Moquette broker listens on the free loopback port, with its WebSocket
		// port disabled, no persistence and no telemetry, so nothing outlives the test.
		props.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
		props.setProperty(BrokerConstants.PORT_PROPERTY_NAME, Integer.toString(port));
		props.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
		props.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
		props.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
		Server broker = new Server();
		broker.startServer(new MemoryConfig(props));
		// The credentials file points the worker at the broker and names one key topic and two
		// data topics. Of the data topics, only /pp/ip/eu is expected at the receiver.
		File ublox = new File(tmp.getRoot(), "ublox.json");
		Files.write(ublox.toPath(), ("{\"MQTT\": {\"Connectivity\": {\"ServerURI\": \"tcp://127.0.0.1:" + port + "\", \"ClientID\": \"udpgps\"},"
				+ "\"Subscriptions\": {\"Key\": {\"KeyTopics\": [\"/pp/ubx/0236/ip\"]}, \"Data\": {\"DataTopics\": [\"/pp/ip/us\", \"/pp/ip/eu\"]}}}}").getBytes(StandardCharsets.UTF_8));
		MqttClient publisher = new MqttClient("tcp://127.0.0.1:" + port, "publisher", new MemoryPersistence());
		try (DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// A short timeout keeps each poll of the waitFor below brief.
			device.setSoTimeout(200);
			GPSWorkerBase worker = UdpGPSWorkerTest.createUdpWorker(tmp.getRoot(), GpsWorkerTestSupport.freePort(),
					"\"send_endpoint\": {\"host\": \"127.0.0.1\", \"port\": " + device.getLocalPort() + "}, \"output_mode\": \"FIXED\","
					+ "\"nmea_systimesync_enable\": false, \"correctionSource\": \"MQTT_SPARTN\", \"ubloxMqttConfigPath\": \"" + ublox.getPath() + "\"");
			Thread thread = start(worker);
			try {
				publisher.connect();
				// SPARTN data of the configured region goes to the receiver once the worker is subscribed
				waitFor("the MQTT corrections at the receiver", () -> {
					try {
						publisher.publish("/pp/ip/eu", "SPARTN-DATA".getBytes(StandardCharsets.US_ASCII), 0, false);
						return receive(device).equals("SPARTN-DATA");
					} catch (Exception e) {
						return false;
					}
				});
				// data on another region's topic is not passed on
				device.setSoTimeout(5000);
				publisher.publish("/pp/ip/us", "OTHER-REGION".getBytes(StandardCharsets.US_ASCII), 0, false);
				publisher.publish("/pp/ip/eu", "SPARTN-NEXT".getBytes(StandardCharsets.US_ASCII), 0, false);
				// Reads until SPARTN-NEXT, skipping leftover SPARTN-DATA copies from the polling.
				// The other region's message was published first, so if it were forwarded it would
				// show up before the loop ends.
				for (String got = receive(device); !got.equals("SPARTN-NEXT"); got = receive(device))
					assertNotEquals("another region's data at the receiver", "OTHER-REGION", got);
				// a key frame on the key topic is saved into the credentials file
				publisher.publish("/pp/ubx/0236/ip", UBXDecoderTest.spartnKeyFrame(), 0, false);
				// The file is reloaded from disk until the next dynamic key holds the value in the
				// key frame, showing the worker wrote the keys back into the same file it was
				// configured with.
				waitFor("the saved keys", () -> {
					try {
						UbloxMQTTConfig saved = SerializableBase.load(ublox.getPath(), UbloxMQTTConfig.class);
						return saved.mqtt.dynamicKeys != null && "101112131415161718191a1b1c1d1e1f".equals(saved.mqtt.dynamicKeys.next.value);
					} catch (Exception e) {
						return false;
					}
				});
			} finally {
				shutdown(worker, thread);
			}
		} finally {
			// The publisher is disconnected only if connect succeeded. The client is closed and
			// the broker stopped either way.
			if (publisher.isConnected())
				publisher.disconnect();
			publisher.close();
			broker.stopServer();
		}
	}

	@Test
	public void xsensGetsItsXsaMessagesBeforeTheBootCommands() throws Exception {
		File xsa = new File(tmp.getRoot(), "xsens.xsa");
		// The XSA file holds a comment line, one hex message and a line that is not a message.
		// Only the hex message is expected as a datagram before the boot command.
		Files.write(xsa.toPath(), "; GoToConfig\nFA FF 30 00 D1\nnot a message\n".getBytes(StandardCharsets.US_ASCII));
		try (DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			device.setSoTimeout(5000);
			GPSWorkerBase worker = UdpGPSWorkerTest.createUdpWorker(tmp.getRoot(), GpsWorkerTestSupport.freePort(),
					"\"send_endpoint\": {\"host\": \"127.0.0.1\", \"port\": " + device.getLocalPort() + "}, \"output_mode\": \"FIXED\","
					+ "\"nmea_systimesync_enable\": false, \"gpsDevice\": \"XSensUblox\", \"xsensXSAPath\": \"" + xsa.getPath() + "\","
					+ "\"gps_device_commands_on_start\": [{\"data\": \"FA FF 10 00 F1\", \"delay_millis\": 0}]");
			Thread thread = start(worker);
			try {
				// The first datagram must be the XSA message and the second the boot command. The
				// hex is upper-cased so the check does not depend on the case bytesToHex uses.
				assertEquals("FAFF3000D1", Hex.bytesToHex(receiveBytes(device)).toUpperCase());
				assertEquals("FAFF1000F1", Hex.bytesToHex(receiveBytes(device)).toUpperCase());
			} finally {
				shutdown(worker, thread);
			}
		}
	}
}
