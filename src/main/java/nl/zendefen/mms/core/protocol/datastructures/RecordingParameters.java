/*
 * The hub's "start" command: the recording's label, the hub's timestamp and the same moment in
 * UTC. It reads the payload map; values that are not strings (a number for an epoch timestamp) are
 * read as their text. Two instances are equal when all three values are.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.Map;
import java.util.Objects;

public class RecordingParameters {

    public static final String KEY_LABEL = "label", KEY_TIMESTAMP = "timestamp", KEY_TIMESTAMP_UTC = "timestamp_utc";

    private final Map<String, Object> data;

    public RecordingParameters(Map<String, Object> data) {
        this.data = Objects.requireNonNull(data);
    }

    private String getString(String key) {
        Object v = data.get(key);
        return v == null ? null : v.toString();
    }

    public String getLabel() {
        return getString(KEY_LABEL);
    }

    public String getTimestamp() {
        return getString(KEY_TIMESTAMP);
    }

    public String getUtcTimestamp() {
        return getString(KEY_TIMESTAMP_UTC);
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof RecordingParameters)) return false;
        RecordingParameters that = (RecordingParameters) o;
        return Objects.equals(getLabel(), that.getLabel()) && Objects.equals(getTimestamp(), that.getTimestamp())
                && Objects.equals(getUtcTimestamp(), that.getUtcTimestamp());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getLabel(), getTimestamp(), getUtcTimestamp());
    }
}
