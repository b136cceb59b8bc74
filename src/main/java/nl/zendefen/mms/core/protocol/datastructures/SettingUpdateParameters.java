/*
 * Carries one requested change: a setting name and its new value. Every path, whether the
 * constructor, setName or fromMap, requires a non-empty name, while the value may be null or
 * empty.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.Map;
import java.util.Objects;

public class SettingUpdateParameters {
    private String setting; // name of the setting
    private String value;

    public SettingUpdateParameters(String name, String value) {
        setName(name);
        setValue(value);
    }
    public static SettingUpdateParameters fromMap(Map<String, Object> data) {
        Objects.requireNonNull(data);

        // Only key presence is checked: a value key holding null passes, and a setting key holding
        // null passes here but then fails in setName.
        if (!data.containsKey("setting"))
            throw new IllegalArgumentException("Missing setting key in setting update object!");
        if (!data.containsKey("value"))
            throw new IllegalArgumentException("Missing value key in setting update object!");

        // A value that is not a String throws ClassCastException.
        String setting = (String)data.get("setting");
        String value = (String)data.get("value");

        return new SettingUpdateParameters(setting, value);
    }

    public void setName(String name) {
        if (name == null || name.isEmpty())
            throw new IllegalArgumentException("Name cannot be null or empty for setting update!");

        setting = name;
    }

    public String getName() { return setting; }

    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
}
