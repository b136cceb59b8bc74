/*
 * Number formatting helpers.
 */
package nl.zendefen.core.utils;

import java.util.Locale;

public final class MathUtils {
    private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

    private MathUtils() {
    }

    /**
     * Short human-readable size in 1024-based units, e.g. 512 gives "512 B" and 1536 gives "1.5 KB".
     */
    public static String diskSpaceToStringShort(long bytes) {
        if(bytes < 1024 && bytes > -1024) return bytes + " " + SIZE_UNITS[0];
        double value = bytes;
        int unit = 0;
        while(Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, SIZE_UNITS[unit]);
    }
}
