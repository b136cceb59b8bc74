/*
 * Converts Boolean property values to and from a pair of display labels, which default to "True"
 * and "False". It also advertises both labels as the choices of an Option setting.
 */
package nl.zendefen.mms.settings.adapters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.protocol.enums.SettingType;

public class BooleanAdapter implements IPropertyAdapter<Boolean> {

    private String trueText = "True";
    private String falseText = "False";

    public BooleanAdapter(String trueText, String falseText) {
        this.trueText = Objects.requireNonNull(trueText);
        this.falseText = Objects.requireNonNull(falseText);
    }

    public BooleanAdapter() {
    }

    static public BooleanAdapter newYesNo() {
        return new BooleanAdapter("Yes", "No");
    }

    static public BooleanAdapter newOnOff() {
        return new BooleanAdapter("On", "Off");
    }

    static public BooleanAdapter newEnDis() {
        return new BooleanAdapter("Enabled", "Disabled");
    }

    @Override
    public SettingType getType() {
        return SettingType.Option;
    }

    @Override
    public String valueToString(Boolean data) {
        return data ? trueText : falseText;
    }

    @Override
    public Boolean valueFromString(String data) {
        // Matching ignores case. Any text other than the true label, including the false label or
        // an unknown word, yields false.
        return data.equalsIgnoreCase(trueText);
    }

    @Override
    public Map<String, Object> getAdditionalParameters() {
        // The labels are stored true-first under the "params" key, so the option list shows the
        // true label before the false one.
        final HashMap<String, Object> params = new HashMap<>();
        List<String> arr_params = new ArrayList<>();

        arr_params.add(trueText);
        arr_params.add(falseText);
        params.put("params", arr_params);

        return params;
    }

}
