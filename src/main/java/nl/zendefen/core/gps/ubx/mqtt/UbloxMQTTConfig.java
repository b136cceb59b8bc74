/*
 * The u-blox PointPerfect credentials file (ublox.json, as downloaded from u-center/Thingstream):
 * the MQTT broker, client id and TLS client credentials, the key and data topics, and the
 * dynamic SPARTN keys. The dynamic keys are kept up to date from the UBX-RXM-SPARTNKEY frames
 * the broker sends, so a receiver can be given valid keys at start-up.
 */
package nl.zendefen.core.gps.ubx.mqtt;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

import nl.zendefen.core.gps.ubx.protocol.rxm.RxmSpartnKey;
import nl.zendefen.core.timing.UtcTime;
import nl.zendefen.core.utils.Hex;
import nl.zendefen.core.utils.json.SerializableBase;

public class UbloxMQTTConfig extends SerializableBase {

    @SerializedName("MQTT")
    public MQTTSection mqtt = new MQTTSection();

    public static class MQTTSection {
        @SerializedName("Connectivity")
        public Connectivity connectivity = new Connectivity();
        @SerializedName("Subscriptions")
        public Subscriptions subscriptions = new Subscriptions();
        @SerializedName("dynamickeys")
        public DynamicKeys dynamicKeys;

        public static class Connectivity {
            @SerializedName("ServerURI")
            public String serverUri;
            @SerializedName("ClientID")
            public String clientId;
            @SerializedName("ClientCredentials")
            public ClientCredentials clientCredentials;
        }

        /** PEM text of the client's private key and certificate. */
        public static class ClientCredentials {
            @SerializedName("Key")
            public String key;
            @SerializedName("Cert")
            public String cert;
        }

        public static class Subscriptions {
            @SerializedName("Key")
            public KeySubscription key = new KeySubscription();
            @SerializedName("Data")
            public DataSubscription data = new DataSubscription();
        }

        public static class KeySubscription {
            @SerializedName("KeyTopics")
            public List<String> keyTopics = new ArrayList<>();
        }

        public static class DataSubscription {
            @SerializedName("DataTopics")
            public List<String> dataTopics = new ArrayList<>();
        }

        public static class DynamicKey {
            /** Validity in milliseconds; null when it is not known. */
            public Long duration;
            /** Start of validity, Unix milliseconds. */
            public Long start;
            /** The key as hex text. */
            public String value;
        }

        public static class DynamicKeys {
            public DynamicKey current;
            public DynamicKey next;

            public DynamicKeys() {
            }

            /** Takes over the keys of a key frame: its first key becomes current, its second next. */
            public void updateFrom(RxmSpartnKey keys) {
                List<RxmSpartnKey.Key> list = keys.getKeys();
                this.current = list.size() > 0 ? toDynamicKey(list.get(0)) : null;
                this.next = list.size() > 1 ? toDynamicKey(list.get(1)) : null;
                if (this.current != null && this.next != null)
                    this.current.duration = this.next.start - this.current.start;
            }

            private static DynamicKey toDynamicKey(RxmSpartnKey.Key key) {
                DynamicKey result = new DynamicKey();
                result.start = UtcTime.fromGpsTime(key.validFromWeek, key.validFromTimeOfWeekSeconds, UtcTime.gpsUtcLeapSeconds()).getTime();
                result.value = Hex.encodeHexString(key.key).toLowerCase();
                return result;
            }
        }
    }
}
