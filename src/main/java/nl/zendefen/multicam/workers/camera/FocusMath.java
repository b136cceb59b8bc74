/*
 * Turns a requested focus mode string and the lens's reported capabilities into an immutable Plan,
 * then supplies the per-frame checks that follow it. plan normalises the mode and tests, in a
 * fixed order, for continuous mode, a fixed-focus lens, lock-at-start support, AF OFF support and
 * a usable target distance. A downgraded plan keeps the requested mode and carries a reason.
 * verify judges frames against a manual plan's distance, fallbackToLock builds the replacement for
 * a manual plan, and isScanDone ends a lock scan. Every method is static and no state is shared.
 */
package nl.zendefen.multicam.workers.camera;

import java.util.Locale;

/**
 * Backend-neutral focus-mode logic, kept apart from the Android camera stack so every rule has a
 * plain JVM test.
 *
 * <p>A requested mode is turned into a {@link Plan}: continuous AF, a manual AF-OFF distance
 * (infinity / hyperfocal), or a one-time AF-AUTO scan that is then locked. Unsupported
 * capabilities degrade to a simpler plan with a reason instead of failing.
 */
public final class FocusMath {

    // CaptureResult.CONTROL_AF_STATE values.
    public static final int AF_STATE_FOCUSED_LOCKED = 4;
    /**
     * isScanDone treats both locked states as the end of a scan, whether or not focus was found.
     */
    public static final int AF_STATE_NOT_FOCUSED_LOCKED = 5;

    // CaptureRequest.CONTROL_AF_MODE values.
    public static final int AF_MODE_OFF = 0;
    /**
     * These are matched against supportedAfModes in plan and fallbackToLock. A camera that lists
     * neither mode only ever gets continuous plans for non-continuous requests.
     */
    public static final int AF_MODE_AUTO = 1;
    /**
     * verify returns NOT_HONOURED once usableFramesSoFar reaches this count without a match. With
     * fewer frames it returns PENDING.
     */
    public static final int VERIFY_FRAMES = 15;

    /** Hard ceiling on how long a lock-at-start scan may run. */
    public static final long LOCK_SCAN_TIMEOUT_MS = 3000;

    /**
     * These are the canonical lower-case forms. normalizeMode returns these very instances, so
     * equals checks against them are exact.
     */
    public static final String MODE_CONTINUOUS = "continuous";
    public static final String MODE_INFINITY = "infinity";
    public static final String MODE_HYPERFOCAL = "hyperfocal";
    public static final String MODE_LOCK_AT_START = "lock_at_start";

    /** Accepted focus modes. */
    public static final String[] MODE_VALUES = {
            MODE_CONTINUOUS, MODE_INFINITY, MODE_HYPERFOCAL, MODE_LOCK_AT_START};

    /** Tolerance: +/-10% relative, floored to +/-0.05 dpt. */
    static final float TOLERANCE_REL = 0.10f;
    static final float TOLERANCE_ABS_DPT = 0.05f;

    private FocusMath() {}

    /**
     * Trimming and Locale.ROOT lower-casing make "  Infinity " match "infinity". Null or unknown
     * input becomes continuous, so no caller ever sees a mode outside MODE_VALUES.
     */
    public static String normalizeMode(String raw) {
        if (raw == null) {
            return MODE_CONTINUOUS;
        }
        String mode = raw.trim().toLowerCase(Locale.ROOT);
        for (String m : MODE_VALUES) {
            if (m.equals(mode)) {
                return m;
            }
        }
        return MODE_CONTINUOUS;
    }

    /**
     * A null or non-positive minimum focus distance counts as fixed focus. plan then never issues
     * a manual or scan request.
     */
    public static boolean isFixedFocus(Float lensMinFocusDistanceDpt) {
        return lensMinFocusDistanceDpt == null || lensMinFocusDistanceDpt <= 0f;
    }

    /**
     * A null array counts as no modes at all, so plan degrades instead of throwing.
     */
    private static boolean contains(int[] modes, int mode) {
        if (modes == null) {
            return false;
        }
        for (int m : modes) {
            if (m == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides what a requested mode should actually do on the camera at hand. Never fails at runtime:
     * an unsupported capability degrades to a simpler plan (with a reason) instead.
     *
     * @param supportedAfModes AF modes from {@code CONTROL_AF_AVAILABLE_MODES} (may be null)
     * @param lensMinFocusDistanceDpt minimum focus distance in dpt, or null/0 for fixed-focus lenses
     * @param lensHyperfocalDistanceDpt hyperfocal distance in dpt, or null if not reported
     */
    public static Plan plan(
            String requestedMode,
            Float lensMinFocusDistanceDpt,
            Float lensHyperfocalDistanceDpt,
            int[] supportedAfModes) {

        // Continuous is returned before any capability check, so it works even on a fixed-focus
        // lens or with a null mode list. Fixed focus is checked before AF support because neither
        // manual nor scan modes can move such a lens.
        String mode = normalizeMode(requestedMode);
        if (MODE_CONTINUOUS.equals(mode)) {
            return new Plan(mode, MODE_CONTINUOUS, false, false, null, null);
        }
        if (isFixedFocus(lensMinFocusDistanceDpt)) {
            return noop(mode, "fixed-focus lens");
        }
        if (MODE_LOCK_AT_START.equals(mode)) {
            if (!contains(supportedAfModes, AF_MODE_AUTO)) {
                return noop(mode, "AF AUTO not supported");
            }
            return new Plan(mode, MODE_LOCK_AT_START, false, true, null, null);
        }

        // infinity / hyperfocal need AF OFF; without it, fall back to a lock-at-start scan if
        // AF AUTO is available, otherwise to continuous.
        if (!contains(supportedAfModes, AF_MODE_OFF)) {
            if (contains(supportedAfModes, AF_MODE_AUTO)) {
                // For example, infinity on a camera offering AUTO but not OFF gives effective
                // lock_at_start with lockScan true and reason "AF OFF not supported".
                return new Plan(mode, MODE_LOCK_AT_START, false, true, null, "AF OFF not supported");
            }
            return noop(mode, "AF OFF not supported");
        }
        // Only hyperfocal can yield null here: infinity always gives 0, and the other modes have
        // already returned.
        Float distance = targetDistance(mode, lensHyperfocalDistanceDpt, lensMinFocusDistanceDpt);
        if (distance == null) {
            return noop(mode, "no hyperfocal distance reported");
        }
        // A manual plan keeps the requested mode as its effective mode and has no reason, since
        // nothing was downgraded.
        return new Plan(mode, mode, true, false, distance, null);
    }

    /**
     * The requested mode is kept so logs and toString can show what was asked for, while
     * continuous is what gets applied.
     */
    private static Plan noop(String requested, String reason) {
        return new Plan(requested, MODE_CONTINUOUS, false, false, null, reason);
    }

    /** What to do when a commanded AF-OFF distance is not honoured. */
    public static Plan fallbackToLock(Plan plan, int[] supportedAfModes) {
        // Only requestedMode is carried over from the old plan. Its distance and flags are
        // dropped, and the result is chosen solely by AF AUTO support.
        String reason = "focus distance not honoured by this camera";
        if (!contains(supportedAfModes, AF_MODE_AUTO)) {
            return new Plan(plan.requestedMode, MODE_CONTINUOUS, false, false, null, reason);
        }
        return new Plan(plan.requestedMode, MODE_LOCK_AT_START, false, true, null, reason);
    }

    // ---------------------------------------------------------------------------
    // The target in dpt (1/m): 0 is infinity, null means the mode has no manual distance.
    // ---------------------------------------------------------------------------

    public static Float targetDistance(
            String mode, Float lensHyperfocalDistanceDpt, Float lensMinFocusDistanceDpt) {
        // The mode is normalised again, so raw strings give the same answer as in plan.
        String m = normalizeMode(mode);
        if (MODE_INFINITY.equals(m)) {
            return 0f;
        }
        if (!MODE_HYPERFOCAL.equals(m)) {
            return null;
        }
        // Zero is accepted, meaning the hyperfocal point is at infinity. Negative, NaN or infinite
        // values count as unreported.
        if (lensHyperfocalDistanceDpt == null
                || lensHyperfocalDistanceDpt.isNaN()
                || lensHyperfocalDistanceDpt.isInfinite()
                || lensHyperfocalDistanceDpt < 0f) {
            return null;
        }
        // A larger dioptre value means a closer distance. A 12 dpt hyperfocal on a lens whose
        // closest focus is 10 dpt therefore returns 10.
        float dpt = lensHyperfocalDistanceDpt;
        // Clamp to the lens's closest focus distance.
        return (lensMinFocusDistanceDpt != null && lensMinFocusDistanceDpt > 0f && dpt > lensMinFocusDistanceDpt)
                ? lensMinFocusDistanceDpt
                : dpt;
    }

    // ---------------------------------------------------------------------------
    // Verification contract.
    // ---------------------------------------------------------------------------

    public enum Verdict {
        /** No match yet, but fewer than VERIFY_FRAMES frames seen. */
        PENDING,
        /** The reported distance is within tolerance — the setting is in effect. */
        HONOURED,
        /** VERIFY_FRAMES frames arrived and the distance still does not match. */
        NOT_HONOURED
    }

    /**
     * Classifies one preview frame: it counts as a match only if the AF state is inactive (or
     * unreported) and the reported distance is within tolerance of the target. Otherwise the verdict
     * stays pending until VERIFY_FRAMES frames have been seen.
     */
    public static Verdict verify(
            Float reportedDistanceDpt, Integer afState, float targetDistanceDpt, int usableFramesSoFar) {
        // Any AF state other than 0 counts as a mismatch, as does a missing distance; a null state
        // is accepted. A match returns HONOURED at any frame count, while a mismatch at 14 frames
        // is PENDING and at 15 is NOT_HONOURED.
        if ((afState != null && afState != 0)
                || reportedDistanceDpt == null
                || !withinTolerance(reportedDistanceDpt, targetDistanceDpt)) {
            return usableFramesSoFar >= VERIFY_FRAMES ? Verdict.NOT_HONOURED : Verdict.PENDING;
        }
        return Verdict.HONOURED;
    }

    /** {@code |reported - target| <= max(0.05 dpt, 10% of target)}. */
    public static boolean withinTolerance(float reportedDpt, float targetDpt) {
        // The relative term only wins above 0.5 dpt. A 2.0 dpt target allows 0.2, while a 0.3 dpt
        // target or infinity (0) allows 0.05.
        float allowed = Math.max(TOLERANCE_ABS_DPT, TOLERANCE_REL * Math.abs(targetDpt));
        return Math.abs(reportedDpt - targetDpt) <= allowed;
    }

    /** A lock-at-start scan is done once the AF state machine settles into a locked state. */
    public static boolean isScanDone(Integer afState) {
        // The null check comes first, so a missing AF state counts as not done rather than
        // throwing on unboxing.
        return afState != null
                && (afState == AF_STATE_FOCUSED_LOCKED || afState == AF_STATE_NOT_FOCUSED_LOCKED);
    }

    /** The central 1/3 x 1/3 AF region for a preview of the given size, as {x, y, width, height}. */
    public static int[] centredRegion(int previewWidth, int previewHeight) {
        // Math.max keeps the region at least 1 px on previews narrower than 3 px. For 1920x1080
        // this gives {640, 360, 640, 360}.
        int width = Math.max(1, previewWidth / 3);
        int height = Math.max(1, previewHeight / 3);
        return new int[] {(previewWidth - width) / 2, (previewHeight - height) / 2, width, height};
    }

    /**
     * The decided plan: what request to apply and with which distance.
     */
    public static final class Plan {
        /** Mode as configured (after normalisation). */
        public final String requestedMode;
        /** Mode actually applied; differs from the request when it was degraded. */
        public final String effectiveMode;
        /** Whether a manual AF-OFF + LENS_FOCUS_DISTANCE request is applied. */
        public final boolean manual;
        /** Whether the AF-AUTO scan-then-lock request is applied. */
        public final boolean lockScan;
        /** Commanded distance in dpt, or null when not applicable. */
        public final Float distanceDpt;
        /** Non-null only when the mode was downgraded. */
        public final String reason;

        /**
         * The constructor is package-private, so Plans come only from plan, noop and
         * fallbackToLock.
         */
        Plan(
                String requestedMode,
                String effectiveMode,
                boolean manual,
                boolean lockScan,
                Float distanceDpt,
                String reason) {
            this.requestedMode = requestedMode;
            this.effectiveMode = effectiveMode;
            this.manual = manual;
            this.lockScan = lockScan;
            this.distanceDpt = distanceDpt;
            this.reason = reason;
        }

        @Override
        public String toString() {
            // For example, "lock_at_start [requested infinity: AF OFF not supported]", or
            // "infinity (0.0 dpt)" for an undowngraded manual plan.
            return effectiveMode
                    + (distanceDpt != null ? " (" + distanceDpt + " dpt)" : "")
                    + (reason != null ? " [requested " + requestedMode + ": " + reason + "]" : "");
        }
    }
}
