/*
 * Holds a setting's value and optional constraints, all as strings, and infers from which
 * constraints are present what kind of setting it is. Each constructor fills one shape: plain
 * text, a min/max/step range, or a list of choices. fromMap copies whichever of those keys the map
 * contains, so one map can yield a mixed shape. getType settles that by precedence: a choice list
 * wins over a range, and everything else counts as text.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.collections.ICollection;
import nl.zendefen.core.collections.ListWrapper;
import nl.zendefen.mms.core.protocol.enums.SettingType;

public class SettingParameters {
    private String value;

    private String min;
    private String max;
    private String step;
    private String read_only;

    private ICollection<String> params;

    public SettingParameters(String value) {
        this.value = value;
    }

    public SettingParameters(String value, String min, String max, String step) {
        this.value = value;
        this.min = Objects.requireNonNull(min);
        this.max = Objects.requireNonNull(max);
        this.step = Objects.requireNonNull(step);
    }

    public SettingParameters(String value, ICollection<String> params) {
        this.value = value;
        this.params = Objects.requireNonNull(params);
    }

    // overly verbose and based on assumptions on the server's behavior, but good enough for now
    public static SettingParameters fromMap(Map<String, Object> data) {
        Objects.requireNonNull(data);
        SettingParameters r = new SettingParameters((String)data.get(KEY_VALUE));

        // A key that is present with a null value still sets the field to null, and a value that
        // is not a String throws ClassCastException.
        if (data.containsKey(KEY_MIN)) r.min = (String) data.get(KEY_MIN);
        if (data.containsKey(KEY_MAX)) r.max = (String) data.get(KEY_MAX);
        if (data.containsKey(KEY_STEP)) r.step = (String) data.get(KEY_STEP);
        // Decoded JSON holds the choices as a List, which is wrapped; element types are only
        // checked when the choices are read.
        if (data.containsKey(KEY_PARAMS)) r.params = new ListWrapper<>((List<String>) data.get(KEY_PARAMS));
        if (data.containsKey(KEY_READ_ONLY)) r.read_only = (String) data.get(KEY_READ_ONLY);

        return r;
    }

    public static final String KEY_VALUE = "value";
    public static final String KEY_MIN = "min";
    public static final String KEY_MAX = "max";
    public static final String KEY_STEP = "step";
    public static final String KEY_PARAMS = "params";
    public static final String KEY_READ_ONLY = "read_only";
    /**
     * Only "true" in any letter case reads as read-only; for example "yes" or "1" read as false,
     * as do null and empty.
     */
    public boolean getIsReadOnly() { if (read_only == null || read_only.isEmpty()) { return false;} else return Boolean.parseBoolean(read_only); }
    public void setIsReadOnly(boolean value) { read_only = Boolean.toString(value); }

    public SettingType getType() {
        if (params != null) return SettingType.Option;
        // Both bounds are needed and step alone does not count; for example min "0" and max "10"
        // with no choices gives Range.
        if (min != null && max != null) return SettingType.Range;
        return SettingType.Text;
    }
    public ICollection<String> getChoices() {
        return params;
    }
    public String getMax() {
        return max;
    }
    public String getMin() {
        return min;
    }
    public String getStep() {
        return step;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }

}
