/*
 * The worker's answer to "update_configuration": its id and, per received file, whether it was
 * written, sent back as "update_configuration_response".
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationUpdateResponse {

    public static final String KEY_WORKER_SOURCE_ID = "src_worker_id", KEY_RESULTS = "results";
    public static final String KEY_RESULT_ID = "name", KEY_RESULT_FILE_NAME = "file_name",
            KEY_RESULT_SUCCESS = "success", KEY_RESULT_MESSAGE = "message";

    private final Map<String, Object> data = new HashMap<>();
    private final List<Map<String, Object>> results = new ArrayList<>();

    public ConfigurationUpdateResponse() {
        data.put(KEY_RESULTS, results);
    }

    public void setWorkerSourceId(String id) {
        data.put(KEY_WORKER_SOURCE_ID, id);
    }

    /**
     * Records the outcome for one file; message may be null.
     */
    public void addResult(String id, String file_name, boolean success, String message) {
        Map<String, Object> r = new HashMap<>();
        r.put(KEY_RESULT_ID, id);
        r.put(KEY_RESULT_FILE_NAME, file_name);
        r.put(KEY_RESULT_SUCCESS, success);
        if(message != null) r.put(KEY_RESULT_MESSAGE, message);
        results.add(r);
    }

    public Map<String, Object> getBackingDataStore() {
        return data;
    }
}
