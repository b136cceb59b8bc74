/*
 * Names of the diagnostics files the app itself writes into logging/multicam/ (logcat captures,
 * crash reports, the daily system log, the exit history), so retention and rotation touch only
 * those: which names are the app's, which timestamp prefix a name carries, and the date in it.
 */
package nl.zendefen.multicam.logging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DiagnosticsFiles {

    public static final String EXIT_HISTORY_FILE = "exit_history.txt";
    public static final String CRASH_PREFIX = "crash_";
    public static final String LOGCAT_PREFIX = "logcat_";
    public static final String SYSTEM_LOG_PREFIX = "multicam_system_";

    /** Owned timestamped names: prefix, timestamp pattern, suffix. */
    private static final String[][] OWNED = {
            {LOGCAT_PREFIX, "yyyyMMdd_HHmmss", ".txt"},
            {CRASH_PREFIX, "yyyyMMdd_HHmmss", ".txt"},
            {SYSTEM_LOG_PREFIX, "yyyyMMdd", ".log"},
    };

    private DiagnosticsFiles() {}

    public static boolean isAppOwnedFile(String name) {
        return EXIT_HISTORY_FILE.equals(name) || ownedTimestampPrefixOf(name) != null;
    }

    /** The owned prefix the name starts with (with its suffix at the end), or null. */
    public static String ownedTimestampPrefixOf(String name) {
        if (name == null) return null;
        for (String[] owned : OWNED) {
            if (name.startsWith(owned[0]) && name.endsWith(owned[2])
                    && name.length() == owned[0].length() + owned[1].length() + owned[2].length()) {
                return owned[0];
            }
        }
        return null;
    }

    /** The date between the prefix and the suffix, or null when it does not parse. */
    public static Date parseTimestampDate(String name, String prefix) {
        for (String[] owned : OWNED) {
            if (owned[0].equals(prefix) && prefix.equals(ownedTimestampPrefixOf(name))) {
                SimpleDateFormat format = new SimpleDateFormat(owned[1], Locale.US);
                format.setLenient(false);
                try {
                    return format.parse(name.substring(prefix.length(), name.length() - owned[2].length()));
                } catch (ParseException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
