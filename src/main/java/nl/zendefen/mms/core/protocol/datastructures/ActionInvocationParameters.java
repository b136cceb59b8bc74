/*
 * The hub's "action" command: which action to run (event) on which device (worker_id; empty or missing
 * means the worker itself). The whole payload is also handed to the action.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.Map;
import java.util.Objects;

public class ActionInvocationParameters {

    public static final String KEY_EVENT = "event", KEY_WORKER_ID = "worker_id";

    private final Map<String, Object> data;

    public ActionInvocationParameters(Map<String, Object> data) {
        this.data = Objects.requireNonNull(data);
    }

    public String getEvent() {
        return (String) data.get(KEY_EVENT);
    }

    public String getWorkerId() {
        return (String) data.get(KEY_WORKER_ID);
    }
}
