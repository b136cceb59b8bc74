/*
 * MMS Option adapter whose choice list is rebuilt on every getAdditionalParameters call from two
 * suppliers, so it follows the candidates and the stored value as they change. Unlike
 * EnumStringAdapter, it keeps no fixed list and checks no value against one.
 */
package nl.zendefen.multicam.mms.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.protocol.enums.SettingType;
import nl.zendefen.multicam.mms.GpsSourceChoices;

/**
 * MMS Option adapter for the GPS fix source. Exposes a dynamic list of choices and preserves the
 * stored value; decoding never rejects a saved value, only blank values become {@code none}.
 *
 * <p>The choice list is built by {@link GpsSourceChoices}; this class supplies the candidates and
 * the current value and maps the choice values into the MMS widget.</p>
 */
public class GpsSourceAdapter implements IPropertyAdapter<String> {

    /** Supplies the source candidates; read at each list build. */
    public interface CandidateSupplier {
        List<GpsSourceChoices.Candidate> get();
    }

    /** Supplies the currently stored source value; read at each list build. */
    public interface ValueSupplier {
        String get();
    }

    private final CandidateSupplier candidates;
    private final ValueSupplier current;

    /**
     * Neither supplier is read here; both are read only when the choice list is built.
     */
    public GpsSourceAdapter(CandidateSupplier candidates, ValueSupplier current) {
        this.candidates = candidates;
        this.current = current;
    }

    @Override
    public SettingType getType() {
        return SettingType.Option;
    }

    @Override
    public String valueToString(String value) {
        // Encoding keeps surrounding spaces while decoding trims them. For example, " abc " is
        // stored as "abc" but shown unchanged.
        return (value == null || value.trim().isEmpty()) ? "none" : value;
    }

    @Override
    public String valueFromString(String value) {
        return (value == null || value.trim().isEmpty()) ? "none" : value.trim();
    }

    @Override
    public Map<String, Object> getAdditionalParameters() {
        // Both suppliers are called on each request. Only each Choice's value is passed to MMS
        // under "params", and the rest of the Choice is dropped.
        List<GpsSourceChoices.Choice> choices = GpsSourceChoices.build(candidates.get(), current.get());
        List<Object> params = new ArrayList<>();
        for (GpsSourceChoices.Choice c : choices) {
            params.add(c.value);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("params", params);
        return result;
    }
}
