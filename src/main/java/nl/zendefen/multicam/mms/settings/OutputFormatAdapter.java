/*
 * Offers OutputFormatMapping.VALUES as the option list. Both conversions are the same round trip,
 * which replaces the base class's pass-through and first-value fallback. Whatever the mapping
 * returns is used without checking it against the list.
 */
package nl.zendefen.multicam.mms.settings;

import nl.zendefen.multicam.mms.OutputFormatMapping;

/**
 * MMS Option adapter for the output format. Values are decoded with
 * {@link OutputFormatMapping#fromPersisted} and stored as the persisted token.
 */
public class OutputFormatAdapter extends EnumStringAdapter {

    public OutputFormatAdapter() {
        super(OutputFormatMapping.VALUES);
    }

    @Override
    public String valueToString(String value) {
        return OutputFormatMapping.toPersisted(OutputFormatMapping.fromPersisted(value));
    }

    @Override
    public String valueFromString(String value) {
        return OutputFormatMapping.toPersisted(OutputFormatMapping.fromPersisted(value));
    }
}
