/*
 * Shared part of the numeric adapters: a Range setting whose value must lie within min..max. It
 * advertises min, max and step as strings and rejects a value outside the range or one that does
 * not parse. The step is advertised only; values between steps are accepted.
 */
package nl.zendefen.mms.settings.adapters;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.protocol.enums.SettingType;

abstract class RangeAdapterBase<T extends Number & Comparable<T>> implements IPropertyAdapter<T> {

    private final T min, max, step;

    protected RangeAdapterBase(T min, T max, T step) {
        this.min = Objects.requireNonNull(min);
        this.max = Objects.requireNonNull(max);
        this.step = Objects.requireNonNull(step);
    }

    protected abstract T parse(String value);

    @Override
    public SettingType getType() {
        return SettingType.Range;
    }

    @Override
    public String valueToString(T value) {
        return value == null ? null : value.toString();
    }

    @Override
    public T valueFromString(String value) {
        if(value == null)
            throw new IllegalArgumentException("No value given for a range setting!");
        T v = parse(value.trim());
        // NaN compares above everything with Double.compareTo, so it is rejected as well
        if(v.compareTo(min) < 0 || v.compareTo(max) > 0)
            throw new IllegalArgumentException("Value " + value + " is outside the range " + min + " .. " + max + "!");
        return v;
    }

    @Override
    public Map<String, Object> getAdditionalParameters() {
        Map<String, Object> params = new HashMap<>();
        params.put("min", min.toString());
        params.put("max", max.toString());
        params.put("step", step.toString());
        return params;
    }
}
