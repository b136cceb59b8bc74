/*
 * One worker as the hub lists it in "broadcast_workers": the registration map a worker sent with
 * "register" (Encoder.encodeWorker writes these keys).
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.Map;
import java.util.Objects;

public class WorkerRegistration {

    public static final String KEY_ID = "id", KEY_NAME = "name", KEY_TYPE = "type", KEY_SUBTYPE = "subtype",
            KEY_VENDOR = "vendor", KEY_STREAM_TYPE = "stream_type", KEY_GROUP_ID = "group_id",
            KEY_CONFIG_URL = "config_url", KEY_CAPABILITIES = "capabilities", KEY_SETTINGS = "settings",
            KEY_ACTIONS = "actions", KEY_CONFIG_FILES = "config_files", KEY_DEVICES = "devices";

    private final Map<String, Object> data;

    public WorkerRegistration(Map<String, Object> data) {
        this.data = Objects.requireNonNull(data);
    }

    public String getId() {
        return (String) data.get(KEY_ID);
    }

    public String getType() {
        return (String) data.get(KEY_TYPE);
    }
}
