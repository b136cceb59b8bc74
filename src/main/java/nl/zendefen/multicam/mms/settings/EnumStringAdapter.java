/*
 * Implements the MMS property adapter for an Option setting backed by a fixed, copied list of
 * allowed strings. getAdditionalParameters hands that list to MMS under "params", and the
 * conversions fall back to the first allowed value. Subclasses reuse the list and may override the
 * conversions.
 */
package nl.zendefen.multicam.mms.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.protocol.enums.SettingType;

/**
 * Base adapter for an MMS Option setting restricted to a fixed set of string
 * values. Subclasses pass the allowed list; this maps straight through and
 * falls back to the first allowed value when the setting is missing or not in
 * the list.
 */
public class EnumStringAdapter implements IPropertyAdapter<String> {

    private final List<String> allowedValues;

    /**
     * An empty list is rejected because both fallbacks read element 0. The copy keeps later
     * changes to the caller's list out of the adapter.
     */
    public EnumStringAdapter(List<String> values) {
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException("EnumStringAdapter requires at least one allowed value");
        }
        this.allowedValues = new ArrayList<>(values);
    }

    public EnumStringAdapter(String... values) {
        this(Arrays.asList(values));
    }

    @Override
    public SettingType getType() {
        return SettingType.Option;
    }

    @Override
    public String valueToString(String value) {
        // Non-null values pass through unchecked here; only decoding enforces the list.
        return value == null ? allowedValues.get(0) : value;
    }

    @Override
    public String valueFromString(String value) {
        // Matching uses equals, so it is exact and case-sensitive. With allowed ["low", "high"],
        // the input "mid" or "LOW" decodes to "low".
        if (value != null && allowedValues.contains(value)) {
            return value;
        }
        return allowedValues.get(0);
    }

    @Override
    public Map<String, Object> getAdditionalParameters() {
        Map<String, Object> params = new HashMap<>();
        // A fresh copy is made on each call, so MMS cannot alter the adapter's own list.
        params.put("params", new ArrayList<>(allowedValues));
        return params;
    }
}
