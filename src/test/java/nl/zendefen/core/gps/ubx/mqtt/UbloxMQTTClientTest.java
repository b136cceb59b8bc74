/*
 * Test of the u-blox MQTT client against a loopback broker: correction data of its region and
 * dynamic keys arrive at the listener.
 */
package nl.zendefen.core.gps.ubx.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import nl.zendefen.core.gps.ubx.UBXDecoderTest;
import nl.zendefen.core.gps.ubx.protocol.UBXDecoder;
import nl.zendefen.core.gps.ubx.protocol.rxm.RxmSpartnKey;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UbloxMQTTClientTest {

	@Test
	public void correctionDataAndDynamicKeysArriveFromTheBroker() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		Properties props = new Properties();
		props.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
		props.setProperty(BrokerConstants.PORT_PROPERTY_NAME, Integer.toString(port));
		props.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
		props.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
		props.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
		props.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
		Server broker = new Server();
		broker.startServer(new MemoryConfig(props));

		UbloxMQTTConfig config = new UbloxMQTTConfig();
		config.mqtt.connectivity.serverUri = "tcp://127.0.0.1:" + port;
		config.mqtt.subscriptions.data.dataTopics.add("/pp/ip/us");
		config.mqtt.subscriptions.data.dataTopics.add("/pp/ip/eu");
		BlockingQueue<String> connected = new LinkedBlockingQueue<>();
		BlockingQueue<String> data = new LinkedBlockingQueue<>();
		BlockingQueue<byte[]> keys = new LinkedBlockingQueue<>();
		MqttClient publisher = new MqttClient("tcp://127.0.0.1:" + port, "publisher", new MemoryPersistence());
		try (UbloxMQTTClient client = new UbloxMQTTClient(config, UbloxMQTTRegion.Europe, new UbloxMQTTClient.MQTTListener() {
			public void onConnectError(Throwable cause) { }
			public void onConnected(boolean reconnect, String serverURI) { connected.add(serverURI); }
			public void messageArrived(String topic, MqttMessage message) { data.add(topic + ":" + new String(message.getPayload())); }
			public void onDynamicKeyReceived(byte[] payload) { keys.add(payload); }
		})) {
			assertEquals("tcp://127.0.0.1:" + port, connected.poll(10, TimeUnit.SECONDS));
			publisher.connect();
			publisher.publish("/pp/ip/us", "other region".getBytes(), 0, false);
			publisher.publish("/pp/ip/eu", "spartn".getBytes(), 0, false);
			publisher.publish("/pp/ubx/0236/ip", UBXDecoderTest.spartnKeyFrame(), 0, false);

			assertEquals("/pp/ip/eu:spartn", data.poll(10, TimeUnit.SECONDS));
			byte[] key = keys.poll(10, TimeUnit.SECONDS);
			assertArrayEquals(UBXDecoderTest.spartnKeyFrame(), key);
			assertTrue(UBXDecoder.decodeSingle(key, 0) instanceof RxmSpartnKey);
			assertTrue(data.isEmpty());
		} finally {
			if (publisher.isConnected())
				publisher.disconnect();
			publisher.close();
			broker.stopServer();
		}
	}
}
