/*
 * Describes one named setting with a display name and its SettingParameters. The public
 * constructor requires all three to be non-null. fromMap builds one from a received map and leaves
 * the name and display name null when their keys are missing, while a missing params map fails
 * inside SettingParameters.fromMap.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.Map;
import java.util.Objects;

public class Setting {
    private Setting() {

    }

    public Setting(String name, String display_name, SettingParameters params) {
        this.name = Objects.requireNonNull(name);
        this.display_name = Objects.requireNonNull(display_name);
        this.params = Objects.requireNonNull(params);
    }

    public static Setting fromMap(Map<String, Object> data) {
        Objects.requireNonNull(data);
        Setting r = new Setting();
        r.name = (String) data.get(KEY_SETTING);
        r.display_name = (String) data.get(KEY_DISPLAY_NAME);
        // The unchecked cast means a params value that is not a map fails here with
        // ClassCastException.
        r.params = SettingParameters.fromMap((Map<String, Object>)data.get(KEY_PARAMS));
        return r;
    }

    public static final String KEY_SETTING = "setting";
    /**
     * Map lookups use this exact text, so the sender's key must match it character for character.
     */
    public static final String KEY_DISPLAY_NAME = "dislay_name";
    public static final String KEY_PARAMS = "params";

    private String name;
    private String display_name;
    private SettingParameters params;

    public String getDisplayName() {
        return display_name;
    }

    public String getName() {
        return name;
    }

    public SettingParameters getParams() {
        return params;
    }
}
