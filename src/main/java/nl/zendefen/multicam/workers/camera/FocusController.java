/*
 * Holds two checks driven by capture results. The manual check waits out a settling period and
 * then watches for a run of results within tolerance of the requested distance until a time window
 * closes. The scan check moves from needing a trigger, to trigger sent, to done or timed out. The
 * caller arms a check, reports trigger submissions and session rebuilds, feeds every result to
 * onResult and acts on the returned Action. All public methods share one lock, so calls from
 * different threads see consistent state.
 */
package nl.zendefen.multicam.workers.camera;

/**
 * Pure, stateful focus-verification logic: verifies a manual focus-distance command over a bounded
 * window, and tracks an auto-focus scan from trigger through acknowledgement to completion or
 * timeout. The caller forwards capture-result values and acts on the returned {@link Action}.
 */
public final class FocusController {

    /** What {@link #onResult} decided the caller should do with the focus loop. */
    public enum Action {
        /** Nothing to do this frame. */
        NONE,
        /** The manual focus distance was reached on enough consecutive frames. */
        HONOURED,
        /** The verification window expired with the AF idle, the distance marked unreadable and
         *  never reported — whether the command took effect cannot be observed. */
        UNVERIFIED,
        /** The verification window expired without the manual focus distance being reached. */
        NOT_HONOURED,
        /** Scan: the acknowledged trigger's scan finished. */
        SCAN_DONE,
        /** Scan: the timeout since the first trigger elapsed before the scan finished. */
        SCAN_TIMEOUT,
    }

    /** Frames to let a manual focus distance take effect before judging it. */
    public static final int SKIP_FRAMES = 8;
    /** Verification window (ms), measured from the first frame after the skipped frames. */
    public static final long VERIFY_WINDOW_MS = 1000L;
    /** Consecutive in-tolerance frames required to declare the distance honoured. */
    public static final int CONSECUTIVE_OK = 3;

    /**
     * Counts results since beginManual, including the skipped ones.
     */
    private int frames;
    /**
     * Length of the current run of in-tolerance results; any miss resets it to 0.
     */
    private int consecutiveOk;
    /** Start of the verification window. */
    private long manualStartMs;
    private boolean manualActive;
    /** The requested focus distance. */
    private float requested;
    /** Whether the lens distance is considered readable. */
    private boolean distanceReadable;
    /** Whether a distance was ever reported during the window. */
    private boolean sawReported;

    /** Scan lifecycle. */
    private enum Scan { NONE, NEED_TRIGGER, TRIGGER_SENT }

    private Scan scan = Scan.NONE;
    /** Time of the scan's FIRST trigger; the timeout anchors here so rebuilds cannot defer it. */
    private long firstTriggerMs = -1;
    /** Frame number of the first result that acks the submitted trigger (-1 = not acked yet). */
    private long triggerFrame = -1;

    /** Scan timeout, measured from the first trigger. */
    private static final long SCAN_TIMEOUT_MS = 3000L;

    // --- Manual lock ---------------------------------------------------

    /** Arm manual-distance verification. */
    public synchronized void beginManual(
            float requestedMeters, boolean distanceReadable, long startupWallMs) {
        // Resets every manual counter so a new command is judged from scratch. startupWallMs is
        // later replaced by the time of the ninth result, once the skipped frames have passed.
        manualActive = true;
        requested = requestedMeters;
        this.distanceReadable = distanceReadable;
        frames = 0;
        consecutiveOk = 0;
        sawReported = false;
        manualStartMs = startupWallMs;
    }

    /** Stop manual-distance verification. */
    public synchronized void clearManual() {
        // Counters are left as they are; the next beginManual resets them.
        manualActive = false;
    }

    // --- Scan ----------------------------------------------------------

    /** A scan was requested; the next capture has to submit the AF trigger. */
    public synchronized void beginScan() {
        scan = Scan.NEED_TRIGGER;
        // Clearing the anchor gives each new scan its own full timeout, whereas a session rebuild
        // keeps the existing anchor.
        firstTriggerMs = -1;
        triggerFrame = -1;
    }

    /** Drop every focus-verification state. */
    public synchronized void clearAll() {
        manualActive = false;
        scan = Scan.NONE;
        firstTriggerMs = -1;
        triggerFrame = -1;
    }

    public synchronized boolean isActive() {
        return manualActive || scan != Scan.NONE;
    }

    /** Whether a scan is still in progress. */
    public synchronized boolean scanPending() {
        return scan != Scan.NONE;
    }

    /** Whether the next capture still has to submit the scan's AF trigger. */
    public synchronized boolean needsTrigger() {
        return scan == Scan.NEED_TRIGGER;
    }

    /** The trigger was submitted; the scan timeout anchors at the first submission. */
    public synchronized void onTriggerSubmitted(long nowMs) {
        // Ignored unless a trigger is pending, so a repeated submission report neither moves the
        // anchor nor clears an acknowledgement already seen.
        if (scan != Scan.NEED_TRIGGER) return;
        scan = Scan.TRIGGER_SENT;
        triggerFrame = -1;
        // Only the first submission sets the anchor. For example, a trigger first sent at 10,000
        // ms and re-sent after a rebuild at 12,100 ms still times out on a result at 13,000 ms.
        if (firstTriggerMs < 0) firstTriggerMs = nowMs;
    }

    /** Abandon the current scan. */
    public synchronized void abortScan() {
        // firstTriggerMs and triggerFrame are left untouched; beginScan resets them before they
        // are used again.
        scan = Scan.NONE;
    }

    /**
     * The capture session was rebuilt. A pending scan times out if its first trigger is older than
     * the scan timeout; otherwise it re-arms its trigger for the new session.
     *
     * @return whether the scan timed out here.
     */
    public synchronized boolean onSessionRebuilt(long nowMs) {
        if (scan == Scan.NONE) return false;
        // With no trigger submitted yet (an anchor of -1), a rebuild never times the scan out.
        if (firstTriggerMs >= 0 && nowMs - firstTriggerMs >= SCAN_TIMEOUT_MS) {
            scan = Scan.NONE;
            return true;
        }
        // Re-arm: the new session needs a fresh trigger and a fresh ack.
        scan = Scan.NEED_TRIGGER;
        triggerFrame = -1;
        return false;
    }

    // --- Result handling -----------------------------------------------

    /**
     * Advance both checks on one capture result ({@code frame} = its frame number, {@code nowMs}
     * = its time in ms). {@code triggerAccepted} is whether this result acknowledges the submitted
     * AF trigger. Each check only advances while armed; the manual check takes precedence.
     */
    public synchronized Action onResult(long frame, boolean triggerAccepted, Float reportedMeters,
                                        Integer afState, Integer scanAfState, long nowMs) {
        Action act = Action.NONE;
        // The scan only sees this result when the manual check returned NONE, so a result that
        // ends the manual check is not also used for the scan.
        if (manualActive) act = manualResult(reportedMeters, afState, nowMs);
        if (act == Action.NONE && scan != Scan.NONE) {
            act = scanResult(frame, triggerAccepted, scanAfState, nowMs);
        }
        return act;
    }

    private Action manualResult(Float reportedMeters, Integer afState, long nowMs) {
        frames++;
        // Example: results 1 to 8 return NONE and result 9 opens the window, so three in-tolerance
        // results in a row make result 11 the earliest HONOURED.
        if (frames <= SKIP_FRAMES) return Action.NONE; // let the command take effect
        // The verification window starts at the first judged frame.
        if (frames == SKIP_FRAMES + 1) manualStartMs = nowMs;
        boolean windowExpired = (nowMs - manualStartMs) >= VERIFY_WINDOW_MS;
        // AF idle: no AF state, or CONTROL_AF_STATE_INACTIVE (0).
        boolean afIdle = afState == null || afState == 0;
        if (reportedMeters != null) sawReported = true;
        boolean ok = afIdle && reportedMeters != null && FocusMath.withinTolerance(reportedMeters, requested);
        if (ok) consecutiveOk++; else consecutiveOk = 0;

        // Checked before window expiry, so a run that completes on the same result that closes the
        // window still counts as honoured.
        if (consecutiveOk >= CONSECUTIVE_OK) {
            manualActive = false;
            return Action.HONOURED;
        }
        if (!windowExpired) return Action.NONE;

        // Once the window has expired, the check ends either way; afIdle here reflects only this
        // last result.
        manualActive = false;
        // Nothing observable about the distance: the outcome cannot be verified.
        if (!distanceReadable && !sawReported && afIdle) {
            return Action.UNVERIFIED;
        }
        return Action.NOT_HONOURED;
    }

    private Action scanResult(long frame, boolean triggerAccepted, Integer afState, long nowMs) {
        // While the trigger is still needed nothing advances here, including the timeout; in that
        // state only onSessionRebuilt checks the timeout.
        if (scan != Scan.TRIGGER_SENT) return Action.NONE;
        // Remembers the first acknowledging frame. A finished AF state is accepted only from that
        // frame number on, so a result numbered before the trigger cannot end the scan.
        if (triggerAccepted && triggerFrame < 0) triggerFrame = frame;
        boolean done = triggerFrame >= 0 && frame >= triggerFrame && FocusMath.isScanDone(afState);
        if (done) { scan = Scan.NONE; return Action.SCAN_DONE; }

        // Bound the wait from the first trigger, so a lens that never reports a finished scan
        // still resolves.
        if (firstTriggerMs >= 0 && nowMs - firstTriggerMs >= SCAN_TIMEOUT_MS) {
            scan = Scan.NONE;
            return Action.SCAN_TIMEOUT;
        }
        return Action.NONE;

    }
}
