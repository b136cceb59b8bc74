/*
 * Runs one iteration of a decimated capture loop against a DecimationSchedule. When a session
 * exists and a slot is due, it calls the Capturer once and advances the schedule. In every case it
 * returns a Step that tells the caller whether to stop and how long to wait. The caller repeats
 * step with a fresh clock reading until a Step has stop set.
 */
package nl.zendefen.multicam.workers.camera;

/**
 * Drift-free driver for the decimated capture loop: each {@link #step} captures at most ONE due
 * slot, then asks to be called again after a bounded delay covering only the remaining wait for
 * the next slot.
 *
 * <p>Stateless; the caller owns the {@link DecimationSchedule} and the clock.
 */
public final class DecimationTicker {

    /** Delay requested while no session is available yet. */
    public static final long NO_SESSION_WAIT_MS = 50;

    /** Longest delay ever requested. */
    public static final long MAX_WAIT_MS = 100;

    private DecimationTicker() {}

    /** Outcome of a single capture attempt, as reported by the injected {@link Capturer}. */
    public enum Outcome {
        OK,                // capture succeeded — keep going
        TRANSIENT_FAILURE, // a tolerated failure — keep going
        FATAL_FAILURE      // give up: the loop stops
    }

    /** Performs exactly one capture attempt for the slot that is due. */
    public interface Capturer {
        Outcome capture();
    }

    /**
     * Result of one step. {@code delayMs} is the caller's delay before the next
     * {@link #step} call (ignored when {@code stop}).
     */
    public static final class Step {
        public final boolean stop;
        public final long delayMs;
        /**
         * The outcome this step reported ({@code null} when no slot was due); a
         * {@link Outcome#FATAL_FAILURE} also has {@link #stop} set.
         */
        public final Outcome outcome;

        Step(boolean stop, long delayMs, Outcome outcome) {
            this.stop = stop;
            this.delayMs = delayMs;
            this.outcome = outcome;
        }
    }

    /**
     * Advance the cadence by (at most) one capture: if no session is wired yet the slot waits, if
     * the slot is due exactly one capture is attempted, then the remaining wait for the next slot
     * (in ms) is clamped to {@code [1, MAX_WAIT_MS]}.
     */
    public static Step step(DecimationSchedule schedule, long nowNanos, boolean hasSession, Capturer capturer) {
        // While no session exists, the schedule is left untouched, so no slot is consumed or
        // skipped. Once a session arrives, an overdue slot is captured once and advance drops the
        // rest.
        if (!hasSession) {
            return new Step(false, NO_SESSION_WAIT_MS, null); // session not live yet — re-check shortly
        }
        Outcome outcome = null;
        if (schedule.isDue(nowNanos)) {
            outcome = capturer.capture();
            // The slot is consumed whatever the outcome. advance receives the time read before the
            // capture, so a slow capture's overrun is only seen by a later step.
            schedule.advance(nowNanos);
            if (outcome == Outcome.FATAL_FAILURE) {
                return new Step(true, 0, outcome);
            }
        }
        // Wait only for the remaining interval (rounded up to whole ms), never a full one, so each
        // slot fires exactly one interval after the previous one (drift-free).
        long waitMs = Math.max(1, (schedule.nanosUntilDue(nowNanos) + 999_999) / 1_000_000);
        // Example: 33,333,333 ns left gives (33,333,333 + 999,999) / 1,000,000 = 34 ms, and 0 ns
        // left gives 1 ms. A one-second wait is cut to 100 ms, so the caller wakes early, finds
        // nothing due and waits again.
        return new Step(false, Math.min(waitMs, MAX_WAIT_MS), outcome);
    }
}
