/*
 * Connects to the u-blox PointPerfect MQTT broker named in a UbloxMQTTConfig (Eclipse Paho),
 * with the TLS client certificate from the config when it holds one, and subscribes to the
 * region's correction data topic and the dynamic-key topics. Data payloads go to the listener's
 * messageArrived, key payloads (UBX-RXM-SPARTNKEY frames) to onDynamicKeyReceived. Paho
 * reconnects by itself; subscriptions are renewed on every (re)connect.
 */
package nl.zendefen.core.gps.ubx.mqtt;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import nl.zendefen.core.Logger;

public class UbloxMQTTClient implements AutoCloseable {
    private static final String logtag = "UbloxMQTTClient";
    private static final long CONNECT_TIMEOUT_MILLIS = 30000;
    private static final String DEFAULT_DATA_TOPIC_PREFIX = "/pp/ip/";
    private static final String DEFAULT_KEY_TOPIC = "/pp/ubx/0236/ip";

    public interface MQTTListener {
        void onConnectError(Throwable cause);
        void onConnected(boolean reconnect, String serverURI);
        void messageArrived(String topic, MqttMessage message) throws Exception;
        void onDynamicKeyReceived(byte[] payload);
    }

    private final MqttAsyncClient client;
    private final List<String> keyTopics = new ArrayList<>();
    private final List<String> topics = new ArrayList<>();

    public UbloxMQTTClient(UbloxMQTTConfig config, UbloxMQTTRegion region, MQTTListener listener) throws Exception {
        Objects.requireNonNull(listener);
        UbloxMQTTConfig.MQTTSection mqtt = Objects.requireNonNull(config).mqtt;

        // The region's data topic is the configured one ending in its code, else PointPerfect's
        // IP topic for that region; key topics are all configured ones, else the IP key topic.
        for (String topic : mqtt.subscriptions.data.dataTopics)
            if (topic.endsWith("/" + region.code))
                topics.add(topic);
        if (topics.isEmpty())
            topics.add(DEFAULT_DATA_TOPIC_PREFIX + region.code);
        keyTopics.addAll(mqtt.subscriptions.key.keyTopics);
        if (keyTopics.isEmpty())
            keyTopics.add(DEFAULT_KEY_TOPIC);
        topics.addAll(keyTopics);

        String clientId = mqtt.connectivity.clientId != null ? mqtt.connectivity.clientId : MqttAsyncClient.generateClientId();
        this.client = new MqttAsyncClient(mqtt.connectivity.serverUri, clientId, new MemoryPersistence());

        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        UbloxMQTTConfig.MQTTSection.ClientCredentials credentials = mqtt.connectivity.clientCredentials;
        if (credentials != null && credentials.key != null && credentials.cert != null)
            options.setSocketFactory(createTlsSocketFactory(credentials.cert, credentials.key));

        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // The listener hears of the connection once the broker has confirmed the
                // subscriptions, so nothing published after that is missed.
                IMqttActionListener subscribed = new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken token) {
                        listener.onConnected(reconnect, serverURI);
                    }

                    @Override
                    public void onFailure(IMqttToken token, Throwable cause) {
                        Logger.error(logtag, "Could not subscribe to " + topics + ": " + cause);
                        listener.onConnectError(cause);
                    }
                };
                try {
                    client.subscribe(topics.toArray(new String[0]), new int[topics.size()], null, subscribed);
                } catch (MqttException e) {
                    subscribed.onFailure(null, e);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                listener.onConnectError(cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                if (keyTopics.contains(topic))
                    listener.onDynamicKeyReceived(message.getPayload());
                else
                    listener.messageArrived(topic, message);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });

        Logger.info(logtag, "Connecting to " + mqtt.connectivity.serverUri + " for topics " + topics);
        try {
            client.connect(options).waitForCompletion(CONNECT_TIMEOUT_MILLIS);
        } catch (MqttException e) {
            // Stop a connect still going on in the background and release the client. No
            // DISCONNECT packet is sent: before the broker's answer its wait would never end.
            try {
                client.disconnectForcibly(0, 0, false);
            } catch (MqttException ignored) {
            }
            try {
                client.close(true);
            } catch (MqttException ignored) {
            }
            throw e;
        }
    }

    /** TLS with the PointPerfect client certificate; the key is PEM, PKCS#8 or PKCS#1 (RSA). */
    private static SocketFactory createTlsSocketFactory(String certPem, String keyPem) throws Exception {
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certPem.getBytes(StandardCharsets.US_ASCII)));
        byte[] der = Base64.getMimeDecoder().decode(keyPem.replaceAll("-----[A-Z ]+-----", ""));
        if (keyPem.contains("BEGIN RSA PRIVATE KEY")) {
            // Wrap the PKCS#1 key in a PKCS#8 structure: version 0, rsaEncryption, octet string.
            byte[] head = {0x30, (byte) 0x82, 0, 0, 0x02, 0x01, 0x00, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48,
                    (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00, 0x04, (byte) 0x82, 0, 0};
            ByteBuffer pkcs8 = ByteBuffer.allocate(head.length + der.length).put(head).put(der);
            pkcs8.putShort(2, (short) (der.length + head.length - 4)).putShort(head.length - 2, (short) der.length);
            der = pkcs8.array();
        }
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setKeyEntry("client", key, new char[0], new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context.getSocketFactory();
    }

    @Override
    public void close() throws Exception {
        // disconnect also stops a pending automatic reconnect; it fails when not connected.
        try {
            client.disconnect().waitForCompletion(CONNECT_TIMEOUT_MILLIS);
        } catch (MqttException e) {
            Logger.debug(logtag, "Disconnect: " + e);
        }
        client.close(true);
    }
}
