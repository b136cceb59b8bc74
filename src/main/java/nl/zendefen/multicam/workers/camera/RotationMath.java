/*
 * Turns gravity readings and user settings into the rotation for recorded video. quantize turns a
 * gravity vector into a device orientation with hysteresis and keeps the previous value while
 * isFlat reports the device lying down. overrideToDeviceOrientation maps a named override to
 * degrees, and combine adds that orientation to the camera's base rotation or subtracts it.
 * resolve and resolveExternal pick among override, last orientation and default and return a
 * Result tagged with its source. Every method is static and stateless, so the caller keeps the
 * previous orientation and passes it back in.
 */
package nl.zendefen.multicam.workers.camera;

import java.util.Locale;

/**
 * Pure rotation math (no Android types). Resolves the rotation degrees to apply to an output from
 * a base camera rotation, an optional rotation override and the device orientation.
 *
 * <p>{@code rotationDegrees} and {@code deviceOrientation} are always in 0, 90, 180 or 270.
 */
public final class RotationMath {

    /** Returned when the device orientation cannot be determined. */
    public static final int UNKNOWN = -1;

    /** Resolution source: an explicit rotation override. */
    public static final String SOURCE_OVERRIDE = "override";

    /** Resolution source: derived from the device orientation. */
    public static final String SOURCE_AUTO = "auto";

    /** Resolution source: no override and no orientation data; upright default. */
    public static final String SOURCE_FALLBACK_DEFAULT = "fallback-default";

    /** Resolution source: no override, device lying flat; last orientation is kept. */
    public static final String SOURCE_FALLBACK_FLAT = "fallback-flat";

    /** Resolution source: external camera. */
    public static final String SOURCE_EXTERNAL = "external";

    /** Resolution source: virtual camera. */
    public static final String SOURCE_VIRTUAL = "virtual";

    /**
     * Extra degrees past the 45-degree midpoint before quantize moves to a new quarter, so a
     * change needs more than 60 degrees from the current orientation.
     */
    static final double HYSTERESIS_DEG = 15.0;
    /**
     * Share of total gravity that must lie in the x/y plane before the orientation is trusted;
     * below one half, which is a tilt of under 30 degrees from flat, the device counts as flat.
     */
    static final double FLAT_HORIZONTAL_FRACTION = 0.5;

    /** Allowed rotation override values. */
    public static final String OVERRIDE_AUTO = "auto";
    public static final String OVERRIDE_PORTRAIT = "portrait";
    public static final String OVERRIDE_LANDSCAPE_LEFT = "landscape-left";
    public static final String OVERRIDE_LANDSCAPE_RIGHT = "landscape-right";
    public static final String OVERRIDE_UPSIDE_DOWN = "upside-down";

    /** Valid rotation override values. */
    public static final String[] OVERRIDE_VALUES = {
            OVERRIDE_AUTO, OVERRIDE_PORTRAIT, OVERRIDE_LANDSCAPE_LEFT,
            OVERRIDE_LANDSCAPE_RIGHT, OVERRIDE_UPSIDE_DOWN
    };

    private RotationMath() {
    }

    /**
     * Returns whether the gravity vector is too close to vertical to trust for a quantized
     * orientation (device lying nearly flat).
     */
    public static boolean isFlat(float gx, float gy, float gz) {
        // Squares are taken in double; e.g. (0, 4, 9.8) has norm about 10.585, and 4 is below half
        // of that (5.29), so it counts as flat.
        double horizontalSq = gx * (double) gx + gy * (double) gy;
        double norm = Math.sqrt(gz * (double) gz + horizontalSq);
        if (norm < 0.001) {
            return true; // no usable gravity reading; treat as flat
        }
        return Math.sqrt(horizontalSq) < norm * FLAT_HORIZONTAL_FRACTION;
    }

    /**
     * Converts a gravity vector into a device-orientation degree quantized to 0/90/180/270,
     * with hysteresis: the device must rotate {@value #HYSTERESIS_DEG} degrees beyond the
     * halfway point before the reported orientation changes, so readings near 45 degrees do
     * not flap. Returns {@code previous} while the device lies nearly flat.
     */
    public static int quantize(float gx, float gy, float gz, int previous) {
        if (isFlat(gx, gy, gz)) {
            return previous;
        }
        // atan2(-gx, gy) gives 0 for gravity along +y and 90 for gravity along -x; the next line
        // folds negative angles into 0..360.
        double angle = Math.toDegrees(Math.atan2(-gx, gy));
        angle = ((angle % 360.0) + 360.0) % 360.0;
        if (previous != UNKNOWN) {
            // Circular distance: with previous 0 and angle 350, the raw difference 350 becomes 10.
            double delta = Math.abs(angle - previous);
            if (delta > 180.0) {
                delta = 360.0 - delta;
            }
            // Example: previous 0 and angle 55 give delta 55, within 60, so 0 is kept; angle 65
            // moves on to rounding and yields 90.
            if (delta <= 45.0 + HYSTERESIS_DEG) {
                return previous;
            }
        }
        // The modulo maps angles near 360 back to 0 (350/90 rounds to 4, and 4 % 4 is 0). With
        // previous UNKNOWN there is no hysteresis, so the first reading snaps to the nearest
        // quarter.
        int quarterTurns = ((int) Math.round(angle / 90.0)) % 4;
        return quarterTurns * 90;
    }

    /**
     * Maps an explicit rotation override value to the equivalent device-orientation degree, or
     * {@link #UNKNOWN} for {@code auto}/null/unknown input.
     */
    public static int overrideToDeviceOrientation(String override) {
        if (override == null) {
            return UNKNOWN;
        }
        // Matching ignores surrounding whitespace and case, so " Landscape-Left " maps to 270;
        // "auto" falls to the default like any unknown text.
        switch (override.trim().toLowerCase(Locale.ROOT)) {
            case OVERRIDE_PORTRAIT:
                return 0;
            case OVERRIDE_LANDSCAPE_LEFT:
                return 270;
            case OVERRIDE_UPSIDE_DOWN:
                return 180;
            case OVERRIDE_LANDSCAPE_RIGHT:
                return 90;
            default:
                return UNKNOWN;
        }
    }

    /** Trims an override value and falls back to {@code auto} for unknown input. */
    public static String normalizeOverride(String override) {
        if (override == null) {
            return OVERRIDE_AUTO;
        }
        String trimmed = override.trim();
        // Returns the canonical constant, not the caller's spelling; e.g. " PORTRAIT " becomes
        // "portrait".
        for (String value : OVERRIDE_VALUES) {
            if (value.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return OVERRIDE_AUTO;
    }

    /**
     * Combines a base rotation with a device orientation, subtracting the device orientation when
     * {@code subtractDevice} is set and adding it otherwise. The result is normalized to 0..359.
     */
    public static int combine(int baseRotation, boolean subtractDevice, int deviceOrientation) {
        int total = subtractDevice
                ? baseRotation - deviceOrientation
                : baseRotation + deviceOrientation;
        // The double modulo keeps negative totals in range: base 90 minus device 270 is -180, and
        // (-180 % 360 + 360) % 360 gives 180.
        return ((total % 360) + 360) % 360;
    }

    /**
     * Resolves the rotation for an external camera: an explicit override is added to the preset
     * rotation, otherwise the preset rotation is used unchanged.
     */
    public static Result resolveExternal(int presetRotationDegrees, String override) {
        // Only an explicit override changes an external camera's rotation; device orientation is
        // never consulted here.
        int deviceOrientation = overrideToDeviceOrientation(override);
        if (deviceOrientation != UNKNOWN) {
            return new Result(combine(presetRotationDegrees, false, deviceOrientation),
                    deviceOrientation, SOURCE_OVERRIDE);
        }
        // Combining with 0 only normalizes the preset, e.g. 450 becomes 90, and the result reports
        // device 0.
        return new Result(combine(presetRotationDegrees, false, 0), 0, SOURCE_EXTERNAL);
    }

    /**
     * Resolves the recording orientation: explicit override first, then {@code lastOrientation}
     * ({@code subtractDevice} selects the combine direction), falling back to upright when
     * {@code lastOrientation} is {@link #UNKNOWN}.
     */
    public static Result resolve(int presetRotationDegrees, boolean subtractDevice, String override,
                                 int lastOrientation, boolean lying) {
        int deviceOrientation = overrideToDeviceOrientation(override);
        if (deviceOrientation != UNKNOWN) {
            return new Result(combine(presetRotationDegrees, subtractDevice, deviceOrientation),
                    deviceOrientation, SOURCE_OVERRIDE);
        }
        // No orientation is known yet, so the preset is used as if the device were upright.
        if (lastOrientation == UNKNOWN) {
            return new Result(combine(presetRotationDegrees, subtractDevice, 0), 0, SOURCE_FALLBACK_DEFAULT);
        }
        // lying changes only the source label; the rotation still comes from lastOrientation.
        return new Result(combine(presetRotationDegrees, subtractDevice, lastOrientation),
                lastOrientation, lying ? SOURCE_FALLBACK_FLAT : SOURCE_AUTO);
    }

    /** Outcome of a rotation resolution with a human-readable source. */
    public static final class Result {

        /**
         * Always in 0..359, because every path builds it through combine.
         */
        public final int rotationDegrees;
        /**
         * The orientation used in the sum: the override's degree, lastOrientation, or 0 for the
         * fallback and external cases.
         */
        public final int deviceOrientation;
        public final String source;

        Result(int rotationDegrees, int deviceOrientation, String source) {
            this.rotationDegrees = rotationDegrees;
            this.deviceOrientation = deviceOrientation;
            this.source = source;
        }

        @Override
        public String toString() {
            return rotationDegrees + " (" + source + ", device " + deviceOrientation + ")";
        }
    }
}
