/*
 * A static-only helper with no state; the optional context label shows which caller sent the bad
 * value, e.g. normalize(45, "preview") logs "preview: Invalid rotation 45, using 0" and returns 0.
 */
package nl.zendefen.multicam.workers.camera;

import nl.zendefen.core.Logger;

/**
 * Validation for rotation degrees. Only 0, 90, 180 and 270 are accepted; any other value is
 * logged and falls back to 0 (no rotation) rather than being rounded to the nearest quarter turn.
 */
public final class RotationDegrees {

    private static final String LOG_TAG = "RotationDegrees";

    private RotationDegrees() {
    }

    /** Returns {@code degrees} when it is 0, 90, 180 or 270, otherwise logs a warning and returns 0. */
    public static int normalize(int degrees) {
        return normalize(degrees, null);
    }

    /** As {@link #normalize(int)}, prefixing the warning with {@code context}. */
    public static int normalize(int degrees, String context) {
        // Equivalent forms such as -90 or 360 are not accepted and fall back to 0.
        if (degrees == 0 || degrees == 90 || degrees == 180 || degrees == 270) {
            return degrees;
        }
        String prefix = context != null ? context + ": " : "";
        Logger.warning(LOG_TAG, prefix + "Invalid rotation " + degrees + ", using 0");
        return 0;
    }
}
