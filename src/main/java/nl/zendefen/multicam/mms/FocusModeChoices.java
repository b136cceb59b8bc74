/*
 * Turns the focus modes from FocusMath into value/label pairs for a property GUI and maps GUI
 * picks back to persisted values. build asks FocusMath.plan about each mode and keeps the
 * supported ones, plus the stored mode if it is unsupported, so the stored value stays selectable.
 * labelFor, labels and valueForLabel all work on a list returned by build, and every lookup
 * normalizes the mode through FocusMath.normalizeMode, so raw stored strings compare equal to
 * choice values.
 */
package nl.zendefen.multicam.mms;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.zendefen.multicam.workers.camera.FocusMath;

/**
 * Builds the focus-mode choice list shown in the MMS property GUI.
 *
 * <p>Only supported modes are offered: {@code continuous} is always present, the
 * plan-driven modes only when {@link FocusMath#plan} does not return a reason. If the
 * stored mode is not supported, it is still shown — labelled unsupported — so the GUI
 * never loses the value.
 */
public final class FocusModeChoices {

    public static final String LABEL_CONTINUOUS = "Continuous (auto focus)";
    public static final String LABEL_LOCK = "Lock at start of recording";
    public static final String LABEL_INFINITY = "Infinity";
    public static final String LABEL_HYPERFOCAL = "Hyperfocal";
    static final String UNSUPPORTED_SUFFIX = " (not supported on this camera)";

    /** One choice: the persisted {@code value} shown under a human {@code label}. */
    public static final class Choice {
        public final String value;
        public final String label;

        Choice(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    private FocusModeChoices() {
    }

    /** Hyperfocal label including the sharpness range when the lens factor is known. */
    static String hyperfocalLabel(Float hyperfocalFactor) {
        // A missing, NaN, infinite, zero or negative factor cannot give a distance, so the plain
        // label is used.
        if (hyperfocalFactor == null || Float.isNaN(hyperfocalFactor)
                || Float.isInfinite(hyperfocalFactor) || hyperfocalFactor <= 0f) {
            return LABEL_HYPERFOCAL;
        }
        // Near limit of the sharp range in metres (half the hyperfocal distance).
        double nearMetres = 1.0 / (hyperfocalFactor * 2.0);
        return LABEL_HYPERFOCAL + String.format(Locale.US, " (sharp from ~%.1f m)", nearMetres);
    }

    static String baseLabel(String mode, Float hyperfocalFactor) {
        // Any normalized mode outside the three listed cases gets the continuous label.
        switch (FocusMath.normalizeMode(mode)) {
            case "lock_at_start":
                return LABEL_LOCK;
            case "infinity":
                return LABEL_INFINITY;
            case "hyperfocal":
                return hyperfocalLabel(hyperfocalFactor);
            default:
                return LABEL_CONTINUOUS;
        }
    }

    /**
     * @param currentMode      the stored mode — kept visible even if unsupported
     * @param maxFocus         the lens focus limit passed to {@link FocusMath#plan}, or null
     * @param hyperfocalFactor the lens hyperfocal value, or null
     * @param af               available AF modes, or null
     */
    public static List<Choice> build(String currentMode, Float maxFocus,
                                     Float hyperfocalFactor, int[] af) {
        // Normalized once so it can be compared directly with the entries of MODE_VALUES.
        String current = FocusMath.normalizeMode(currentMode);
        List<Choice> choices = new ArrayList<>();
        for (String mode : FocusMath.MODE_VALUES) {
            FocusMath.Plan plan = FocusMath.plan(mode, maxFocus, hyperfocalFactor, af);
            // Continuous counts as supported even when its plan reports a reason, so the list is
            // never empty.
            boolean supported = "continuous".equals(mode) || plan.reason == null;
            // Choices follow the order of MODE_VALUES, and each mode is added at most once.
            if (supported) {
                choices.add(new Choice(mode, baseLabel(mode, hyperfocalFactor)));
            } else if (mode.equals(current)) {
                // Keep the stored-but-unsupported value selectable so it is not lost.
                choices.add(new Choice(mode, baseLabel(mode, hyperfocalFactor) + UNSUPPORTED_SUFFIX));
            }
        }
        return choices;
    }

    /** Label for {@code mode} within {@code choices}, or the continuous label when absent. */
    public static String labelFor(List<Choice> choices, String mode) {
        // The mode is normalized first, so a raw stored value still finds its choice.
        String normalized = FocusMath.normalizeMode(mode);
        for (Choice c : choices) {
            if (c.value.equals(normalized)) {
                return c.label;
            }
        }
        // A mode that is missing from the list gets the continuous label even if it is a different
        // mode.
        return LABEL_CONTINUOUS;
    }

    /** The labels of {@code choices} in order, as offered by the property GUI. */
    public static List<String> labels(List<Choice> choices) {
        List<String> out = new ArrayList<>();
        for (Choice c : choices) {
            out.add(c.label);
        }
        return out;
    }

    /**
     * Persisted value for a label picked in the property GUI. An unknown label falls back to
     * the normalized {@code currentValue}, so a picker that drops the suffix never silently
     * replaces a stored value.
     */
    public static String valueForLabel(List<Choice> choices, String label, String currentValue) {
        // A null label becomes an empty needle, which never equals a label built by this class.
        String needle = label == null ? "" : label.trim();
        for (Choice c : choices) {
            if (c.label.equals(needle)) {
                return c.value;
            }
        }
        // The fallback is normalized, so a raw currentValue comes back in canonical form.
        return FocusMath.normalizeMode(currentValue);
    }

    /** True when there is an actual choice to make (more than one offered mode). */
    public static boolean hasChoice(List<Choice> choices) {
        // A list holding only continuous offers nothing to pick.
        return choices.size() > 1;
    }
}
