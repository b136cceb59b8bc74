/*
 * Keeps a grid of capture instants spaced one interval apart and answers whether the current
 * instant is due and how long remains until it is. The caller checks isDue or nanosUntilDue
 * against its own clock and calls advance once per consumed slot; advance is the only method that
 * moves the grid or the skip count.
 */
package nl.zendefen.multicam.workers.camera;

/**
 * Drift-free scheduler for a decimated capture: advances the next-due instant by exactly one
 * interval per slot, but <em>skips, never bursts</em> — after a slow capture that overruns one or
 * more future slots, those slots are dropped (counted in {@link #skippedSlots}) and the schedule
 * re-phases so the next instant is in the future.
 *
 * <p>All times are the caller's monotonic nanosecond clock (e.g. {@code System.nanoTime()}).
 * Not thread-safe.
 */
public final class DecimationSchedule {

    private final long intervalNanos;
    /**
     * Moves only forward, always by whole intervals, starting from the constructor's
     * startDueNanos.
     */
    private long nextDueNanos;
    /**
     * Total slots dropped since construction; it is never reset.
     */
    private long skippedSlots;

    /**
     * @param intervalNanos capture interval in nanoseconds; must be {@code > 0}.
     * @param startDueNanos the first instant to be due.
     * @throws IllegalArgumentException if {@code intervalNanos <= 0}.
     */
    public DecimationSchedule(long intervalNanos, long startDueNanos) {
        if (intervalNanos <= 0) {
            throw new IllegalArgumentException("interval must be > 0");
        }
        this.intervalNanos = intervalNanos;
        this.nextDueNanos = startDueNanos;
    }

    /** @return true once {@code nowNanos} has reached (or passed) the next due instant. */
    public boolean isDue(long nowNanos) {
        // Compares by subtraction rather than with nowNanos >= nextDueNanos, so the test stays
        // correct if the nanosecond clock wraps past Long.MAX_VALUE.
        return nowNanos - nextDueNanos >= 0;
    }

    /**
     * Nanoseconds to wait (clamped at {@code 0}) until the next due instant.
     */
    public long nanosUntilDue(long nowNanos) {
        // Returns 0 once the slot is due, so an overdue slot asks for no wait.
        return Math.max(0L, nextDueNanos - nowNanos);
    }

    /**
     * Consume the current slot, advancing the next-due instant by exactly one interval. If that
     * advanced slot is itself already overdue (a slow capture overran one or more following
     * slots), those slots are dropped — counted into {@link #skippedSlots} — and the schedule
     * re-phases so the next instant lies in the future. Drift-free: for on-time captures the
     * schedule stays exactly on the original grid.
     *
     * @return the new next-due instant.
     */
    public long advance(long nowNanos) {
        nextDueNanos += intervalNanos; // the slot just consumed
        if (nowNanos - nextDueNanos >= 0) { // the next slot is already missed
            // Example with interval 100: nextDue 1000 advanced at now 1350 first moves to 1100,
            // then missed = 250/100 + 1 = 3, giving nextDue 1400 and skippedSlots plus 3 for the
            // slots at 1100, 1200 and 1300. A now that lands exactly on the new instant also
            // counts that instant as missed.
            long missed = (nowNanos - nextDueNanos) / intervalNanos + 1;
            nextDueNanos += missed * intervalNanos; // re-phase onto a future boundary
            skippedSlots += missed;                 // those extra slots are dropped, never bursted
        }
        return nextDueNanos;
    }

    /** @return the next instant to become due. */
    public long getNextDueNanos() {
        return nextDueNanos;
    }

    /** @return running count of whole slots dropped (not burst) after slow captures. */
    public long getSkippedSlots() {
        return skippedSlots;
    }
}
