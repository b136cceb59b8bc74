/*
 * General helpers.
 */
package nl.zendefen.core.utils;

import java.util.Objects;

public final class Utils {
    private Utils() {
    }

    /**
     * @return true when both are null or a equals b
     */
    public static boolean objectsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
