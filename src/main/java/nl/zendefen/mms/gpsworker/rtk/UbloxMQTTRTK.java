/*
 * Forwards SPARTN correction data received over MQTT to a GPS device, acting as an RTK correction
 * source. A UbloxMQTTClient built in the constructor hands each payload to a listener, which
 * counts its bytes for telemetry and writes it to the current target device under a lock.
 * setGPSDevice and close replace or clear that target under the same lock. Dynamic SPARTN keys
 * that arrive on the connection are merged into the shared config and saved back when the config
 * came from a file.
 */
package nl.zendefen.mms.gpsworker.rtk;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.rtk.enums.RTKFormat;
import nl.zendefen.core.gps.rtk.enums.RTKInputFormat;
import nl.zendefen.core.gps.ubx.mqtt.UbloxMQTTClient;
import nl.zendefen.core.gps.ubx.mqtt.UbloxMQTTConfig;
import nl.zendefen.core.gps.ubx.mqtt.UbloxMQTTRegion;
import nl.zendefen.core.gps.ubx.protocol.rxm.RxmSpartnKey;
import nl.zendefen.core.statistics.window.LongWindow;
import nl.zendefen.core.utils.MathUtils;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.gpsworker.devices.IGPSDevice;
import nl.zendefen.mms.gpsworker.worker.enums.CorrectionSource;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class UbloxMQTTRTK implements IRTKSolution {
    private final String logtag = "UbloxMQTTRTK";
    private final UbloxMQTTConfig config;
    private final UbloxMQTTRegion region;
    private UbloxMQTTClient client;
    /**
     * Rolling window of received payload sizes; getTelemetry reads its per-second time average to
     * report the MQTT data rate.
     */
    private final LongWindow stats_mqtt_bytes_received = new LongWindow(-1, 5L * 1000 * 1000);

    /**
     * Device to write received RTK data to
     */
    private IGPSDevice targetDev;
    /**
     * Guards targetDev, which the MQTT listener reads when a message arrives while setGPSDevice
     * and close replace or clear it.
     */
    private final Object targetDevLock = new Object();

    /**
     * Creates the dynamic-key section on first use and stores it in the config, so later calls and
     * a config save see the same object instead of null.
     */
    private UbloxMQTTConfig.MQTTSection.DynamicKeys getDynKeyCfg() {
        if (config.mqtt.dynamicKeys == null)
            config.mqtt.dynamicKeys = new UbloxMQTTConfig.MQTTSection.DynamicKeys();

        return config.mqtt.dynamicKeys;
    }

    public UbloxMQTTRTK(IGPSDevice device_to_write_to, UbloxMQTTConfig config, UbloxMQTTRegion region) throws Exception {
        this.config = Objects.requireNonNull(config);
        this.region = Objects.requireNonNull(region);
        this.targetDev = Objects.requireNonNull(device_to_write_to);

        // The client is created last, after config, region and target are assigned, so any
        // listener callback finds those fields already set.
        createClient();
    }

    private void createClient() throws Exception {
        client = new UbloxMQTTClient(config, region, new UbloxMQTTClient.MQTTListener() {
            @Override
            public void onConnectError(Throwable cause) {
                Logger.error(logtag, "Got exception in MQTT RTK client: " + cause.toString());
                Logger.warning(logtag, "TODO: Handle MQTT exception?");
            }

            @Override
            public void onConnected(boolean reconnect, String serverURI) {
                Logger.debug(logtag, (reconnect ? "Reconnected" : "Connected") + " to MQTT RTK provider at: " + serverURI);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                byte[] payload = message.getPayload();
                if (payload == null || payload.length == 0)
                    return; // No payload somehow, ignore this message

                // Bytes are counted before the target check, so the reported data rate includes
                // payloads dropped while no device is attached.
                stats_mqtt_bytes_received.registerMeasurement((long) payload.length);

                synchronized (targetDevLock) {
                    if (targetDev != null) {
                        Logger.debug(logtag, "Sending " + payload.length + " bytes from MQTT connection to GPS device");
                        // The endpoint is looked up per message with this solution's SPARTN output
                        // format and index 0, so a device swapped in by setGPSDevice takes effect
                        // on the next payload.
                        targetDev.getRTKDataEndpoint(getOutputFormat(), 0).sendRaw(payload, 0, payload.length);
                    }
                }
            }

            @Override
            public void onDynamicKeyReceived(byte[] payload) {
                if (payload == null)
                    return; // nothing to handle

                Logger.info(logtag, "Got MQTT RTK dynamic key payload of size " + payload.length);
                try {
                    // The payload is parsed from offset 0 as an RxmSpartnKey and merged into the
                    // dynamic-key section; a parse or save failure lands in the catch below and is
                    // only logged.
                    getDynKeyCfg().updateFrom(new RxmSpartnKey(payload, 0));

                    // Persists the updated keys only when the config has a backing file.
                    if (config.isLoadedFromFile())
                        config.save("   ", true);
                }
                catch (Exception e) {
                    Logger.error(logtag, "Got exception while handling incoming MQTT SPARTN dynamic key! Payload may not have been saved (properly)!");
                }
            }
        });
    }

    @Override
    public String getId() {
        return "ublox_mqtt_rtk";
    }

    @Override
    public CorrectionSource getCorrectionSource() {
        return CorrectionSource.MQTT_SPARTN;
    }

    @Override
    public RTKInputFormat getInputFormat() {
        return RTKInputFormat.None;
    }

    @Override
    public RTKFormat getOutputFormat() {
        return RTKFormat.SPARTN;
    }

    @Override
    public void sendInputData(Object inp) {
        Logger.warning(logtag, "Ignoring incoming GPS data in UbloxMQTTRTK! This screams logic errors all over");
    }

    @Override
    public String getDisplayName() {
        return "Ublox MQTT RTK solution with " + config.mqtt.connectivity.serverUri;
    }

    @Override
    public void setGPSDevice(IGPSDevice dev) {
        synchronized (targetDevLock) {
            targetDev = dev;
        }
    }

    @Override
    public void getTelemetry(Telemetry out, String namespace) {
        Objects.requireNonNull(out);
        out.addEntry("MQTT datarate", MathUtils.diskSpaceToStringShort((long) stats_mqtt_bytes_received.getWindowTimeAveragePerSec(true)), namespace);
    }

    @Override
    public void close() throws Exception {
        // The target is cleared first, so payloads that still arrive while the client shuts down
        // are counted but not forwarded; nulling the client makes a second close skip it.
        synchronized (targetDevLock) {
            targetDev = null;
        }
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
