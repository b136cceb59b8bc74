/*
 * Pairs a non-null source string with the object parsed from it, which may be null; both are fixed
 * when it is built.
 */
package nl.zendefen.core.parsing.strings;

import java.util.Objects;

public class DataString implements IDataString {

    private final String text;
    private final Object object;

    public DataString(String  str, Object object) {
        this.text = Objects.requireNonNull(str);
        this.object = object;
    }

    @Override
    public Object getParsedObject() {
        return object;
    }

    @Override
    public String getString() {
        return text;
    }
}
