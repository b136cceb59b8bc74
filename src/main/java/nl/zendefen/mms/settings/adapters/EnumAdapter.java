/*
 * Converts enum settings to and from their constant names. It advertises the names as the options
 * of an Option setting and rejects a name that is not one of them (case is ignored).
 */
package nl.zendefen.mms.settings.adapters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.protocol.enums.SettingType;

public class EnumAdapter<E extends Enum<E>> implements IPropertyAdapter<E> {

    private final Class<E> cls;

    public EnumAdapter(Class<E> cls) {
        this.cls = Objects.requireNonNull(cls);
    }

    @Override
    public SettingType getType() {
        return SettingType.Option;
    }

    @Override
    public String valueToString(E value) {
        return value == null ? null : value.name();
    }

    @Override
    public E valueFromString(String value) {
        for(E e : cls.getEnumConstants())
            if(e.name().equalsIgnoreCase(value))
                return e;
        throw new IllegalArgumentException("Value " + value + " is not an option of " + cls.getSimpleName() + "!");
    }

    @Override
    public Map<String, Object> getAdditionalParameters() {
        List<String> names = new ArrayList<>();
        for(E e : cls.getEnumConstants())
            names.add(e.name());
        Map<String, Object> params = new HashMap<>();
        params.put("params", names);
        return params;
    }
}
