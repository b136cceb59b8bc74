/*
 * Counts frame-write failures in an AtomicLong, so callers on several threads can record failures
 * without locking. recordAndGetLogNumber reports which ordinals to log, and describe builds the
 * matching message.
 */
package nl.zendefen.multicam.workers.camera;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts frame-write failures without flooding the log: the first failure and
 * every {@link #LOG_EVERY}th one are logged.
 */
public final class FrameWriteFailures {

    /** First failure plus every Nth one is logged. */
    public static final int LOG_EVERY = 100;

    private final AtomicLong count = new AtomicLong();

    /** Records one failure and returns the ordinal of the failure when it
     * should be logged (1, 100, 200, ...), 0 otherwise. */
    public long recordAndGetLogNumber() {
        long number = count.incrementAndGet();
        return shouldLog(number) ? number : 0;
    }

    public long get() {
        return count.get();
    }

    /** The log decision used by {@link #recordAndGetLogNumber()}. */
    public static boolean shouldLog(long number) {
        // Logs ordinals 1, 100, 200 and so on; zero and negative numbers are never logged.
        return number == 1 || (number > 0 && number % LOG_EVERY == 0);
    }

    /** The log line for the given failure ordinal (from
     * {@link #recordAndGetLogNumber()}). */
    public static String describe(long number, Throwable t) {
        return "Frame write failed (#" + number
                + (number == 1 ? "" : ", logged every " + LOG_EVERY + "th") + "): " + t;
    }
}
