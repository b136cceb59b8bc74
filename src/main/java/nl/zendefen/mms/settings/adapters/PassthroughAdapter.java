/*
 * Passes String settings through unchanged as free text. Stateless, so one shared instance serves
 * every property.
 */
package nl.zendefen.mms.settings.adapters;

import java.util.HashMap;
import java.util.Map;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.protocol.enums.SettingType;

public class PassthroughAdapter implements IPropertyAdapter<String> {

    private static final PassthroughAdapter instance = new PassthroughAdapter();

    private PassthroughAdapter() {
    }

    public static PassthroughAdapter get() {
        return instance;
    }

    @Override
    public SettingType getType() {
        // Text marks free input. No options are advertised, unlike an Option setting.
        return SettingType.Text;
    }

    @Override
    public String valueToString(String value) {
        return value;
    }

    @Override
    public String valueFromString(String value) {
        // There is no validation or trimming; a null value comes back as null.
        return value;
    }

    @Override
    public Map<String, Object> getAdditionalParameters() {
        // A new empty map is returned on each call, so a caller that adds entries does not change
        // later results.
        return new HashMap<>();
    }
}
