/*
 * Groups setting changes for one target id. fromMap reads "id", defaulting to an empty string when
 * the key is absent, and parses each element of "settings" through
 * SettingUpdateParameters.fromMap. One malformed element therefore aborts the whole parse with
 * that element's exception.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SettingsUpdateParameters {
    public SettingsUpdateParameters(String target_id) {
        this.target_id = Objects.requireNonNull(target_id);
    }

    public SettingsUpdateParameters(String target_id, List<SettingUpdateParameters> settings) {
        this.target_id = Objects.requireNonNull(target_id);
        this.settings = Objects.requireNonNull(settings);
    }

    public static SettingsUpdateParameters fromMap(Map<String, Object> data) {
        Objects.requireNonNull(data);
        String id = "";

        // An id key that is present with a null value makes the constructor throw
        // NullPointerException.
        if (data.containsKey("id"))
            id = (String)data.get("id");

        SettingsUpdateParameters parameters = new SettingsUpdateParameters(id);

        if (data.containsKey("settings")) {
            // getSettings returns the live list, so adding to it fills the new object directly.
            List<SettingUpdateParameters> list = parameters.getSettings();
            for (Map<String, Object>settingData : (Collection<Map<String, Object>>)data.get("settings")) {
                SettingUpdateParameters param = SettingUpdateParameters.fromMap(settingData);
                list.add(param);
            }
        }

        return parameters;
    }

    private String target_id; // ID of the target
    /**
     * Starts empty, so the one-argument constructor still gives a list that callers can add to.
     */
    private List<SettingUpdateParameters> settings = new ArrayList<>();

    public List<SettingUpdateParameters> getSettings() {
        return settings;
    }

    public String getTargetId() {
        return target_id;
    }
}
