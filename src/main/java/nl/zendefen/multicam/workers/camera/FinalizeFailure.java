/*
 * Keeps the first reason a recording's video file was not finalized, and turns end-of-recording
 * facts into a single error message. record may be called from several threads, reset clears the
 * stored reason between sessions, and get reads it.
 */
package nl.zendefen.multicam.workers.camera;

/**
 * Thread-safe holder for the cause of a video file that was NOT finalized, plus builders for the
 * error string reported when a recording finished without a finalized file or with missing frames.
 */
public final class FinalizeFailure {
    // Prefix for a container that was not finalized.
    public static final String MESSAGE_PREFIX = "video file not finalized: ";
    // Prefix for a capture session lost during recording (frames are missing).
    public static final String SESSION_LOST_PREFIX = "capture session lost during recording (frames missing): ";

    /**
     * Null until the first record call; guarded by this object's monitor.
     */
    private String reason;

    /** Record the failure cause; the first cause wins, so a later secondary error doesn't mask it. */
    public synchronized void record(String cause) {
        if (reason == null) {
            // A null or empty cause is stored as unknown, so a recorded failure can never look
            // like no failure.
            reason = cause == null || cause.isEmpty() ? "unknown" : cause;
        }
    }

    /** Record a throwable as the cause, described by its class name and message. */
    public void record(String context, Throwable t) {
        // This overload is not synchronized itself: the text is built first and then stored
        // through the synchronized overload. Example: context "muxer stop" with an
        // IllegalStateException whose message is "bad" records "muxer stop: IllegalStateException:
        // bad"; a null throwable records the context alone.
        record(context + (t == null ? "" : ": " + describe(t)));
    }

    /** @return the recorded cause, or null if no failure has been recorded. */
    public synchronized String get() {
        return reason;
    }

    /** Clear the holder for a fresh recording session. */
    public synchronized void reset() {
        reason = null;
    }

    /**
     * Build the error string for a recording that finished without a finalized file or with
     * missing frames.
     *
     * <ul>
     *   <li>nothing to report → null (normal success);</li>
     *   <li>{@code noFrames} → {@code "no video frames written"};</li>
     *   <li>{@code failedWrites > 0} → {@code "N frame write(s) failed (frames missing from the
     *       video)"};</li>
     *   <li>{@code sessionLost != null} → {@code "capture session lost during recording (frames
     *       missing): <cause>"};</li>
     *   <li>{@code finalizeError != null} → {@code "video file not finalized: <cause>"};</li>
     *   <li>several → joined with {@code "; "} in that order.</li>
     * </ul>
     */
    public static String forcedError(String finalizeError, boolean noFrames) {
        return forcedError(finalizeError, noFrames, 0L, null);
    }

    /** As {@link #forcedError} plus the count of frame writes that failed. */
    public static String forcedError(String finalizeError, boolean noFrames, long failedWrites) {
        return forcedError(finalizeError, noFrames, failedWrites, null);
    }

    /**
     * As {@link #forcedError} plus the capture-session loss cause. Order: no-frames, failed-writes,
     * session-lost, finalize.
     */
    public static String forcedError(String finalizeError, boolean noFrames, long failedWrites, String sessionLost) {
        StringBuilder sb = new StringBuilder();
        // Example: noFrames true, failedWrites 2 and finalizeError "disk full" give "no video
        // frames written; 2 frame write(s) failed (frames missing from the video); video file not
        // finalized: disk full".
        if (noFrames) {
            sb.append("no video frames written");
        }
        // Only a positive count adds text, so a count of zero or below is left out.
        if (failedWrites > 0) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(failedWrites).append(" frame write(s) failed (frames missing from the video)");
        }
        if (sessionLost != null) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(SESSION_LOST_PREFIX).append(sessionLost);
        }
        if (finalizeError != null) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(MESSAGE_PREFIX).append(finalizeError);
        }
        // An empty builder means nothing failed, and that is reported as null rather than an empty
        // string.
        return sb.length() == 0 ? null : sb.toString();
    }

    private static String describe(Throwable t) {
        String message = t.getMessage();
        // Uses the simple class name, so a throwable without a message yields just the name, for
        // example IOException.
        return t.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}
