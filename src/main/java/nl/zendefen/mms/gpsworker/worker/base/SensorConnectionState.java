/*
 * Tracks whether a worker's sensor link is up, when the next reconnect attempt is due, and what
 * text to show while it is down. A caller polls isAttemptDue or millisUntilNextAttempt with the
 * current time, tries to connect, and reports the outcome through onAttemptFailed, onConnected or
 * onLost. Those three are the only methods that change state, and each returns the line to log.
 * Failures double the back-off interval up to the maximum, while a connect or a loss resets it to
 * the minimum.
 */
package nl.zendefen.mms.gpsworker.worker.base;

import java.util.Objects;

/**
 * Backoff + GUI-message state for workers that must actively connect to
 * their sensor. Produces human-readable messages such as:
 *
 *   "&lt;worker&gt;: sensor not found at &lt;address&gt; - retrying every 10 s"
 */
public final class SensorConnectionState {
    public static final long MIN_INTERVAL_MILLIS = 2000;
    public static final long MAX_INTERVAL_MILLIS = 10000;

    private final String workerName;

    private boolean connected = false;
    private boolean everConnected = false;
    private long nextAttemptAtMillis = 0;     // immediate first attempt
    private long intervalMillis = MIN_INTERVAL_MILLIS;
    private String lastReason = null;
    private String lastLocation = null;
    /**
     * Non-null only after a failure or loss and until the next success; volatile so a thread
     * calling getGuiMessage sees the latest write, unlike the other fields.
     */
    private volatile String guiMessage = null;

    public SensorConnectionState(String workerName) {
        this.workerName = (workerName == null || workerName.trim().isEmpty())
                ? "GPS worker" : workerName.trim();
    }

    /** True if a (re)connect attempt should be made at the given time. */
    public boolean isAttemptDue(long nowMillis) {
        return nowMillis >= nextAttemptAtMillis;
    }

    /** Remaining back-off time; 0 if the next attempt is due immediately. */
    public long millisUntilNextAttempt(long nowMillis) {
        return Math.max(0, nextAttemptAtMillis - nowMillis);
    }

    /**
     * Record a failed attempt. Returns a log hint to print, or null when the
     * message, reason and location did not change since the previous
     * failure (to avoid repeating it once per attempt).
     */
    public String onAttemptFailed(long nowMillis, String location, String reason) {
        String r = (reason == null || reason.trim().isEmpty()) ? "no answer" : reason.trim();
        connected = false;
        // The wait uses the interval from before doubling: failures at 0, 2000 and 6000 ms
        // schedule attempts at 2000, 6000 and 14000 ms, after which the interval stays capped at
        // 10000.
        nextAttemptAtMillis = nowMillis + intervalMillis;
        intervalMillis = Math.min(intervalMillis * 2, MAX_INTERVAL_MILLIS);

        String msg = notFoundMessage(workerName, location);
        // The first failure always counts as changed because guiMessage starts null; identical
        // repeats then return null, and a new reason or location is logged again.
        boolean changed = !msg.equals(guiMessage)
                || !r.equals(lastReason)
                || !Objects.equals(location, lastLocation);
        guiMessage = msg;
        lastReason = r;
        lastLocation = location;
        return changed ? msg + " (" + r + ")" : null;
    }

    /** Record a successful connection. Returns a line to print. */
    public String onConnected(String location) {
        // A non-null GUI message means a failure or loss was recorded since the last success,
        // which adds " - continuing" to the returned line.
        boolean wasDisconnected = guiMessage != null;
        connected = true;
        everConnected = true;
        guiMessage = null;
        lastReason = null;
        lastLocation = location;
        intervalMillis = MIN_INTERVAL_MILLIS;
        nextAttemptAtMillis = 0;
        return workerName + ": sensor found at " + describeLocation(location)
                + (wasDisconnected ? " - continuing" : "");
    }

    /** Record a connection drop; the next attempt is scheduled at the given time. */
    public String onLost(long nowMillis, String location, String reason) {
        connected = false;
        // The retry is due at once, and clearing lastReason makes the next failure count as
        // changed, so its reason is logged even if it matches an earlier one.
        nextAttemptAtMillis = nowMillis;
        intervalMillis = MIN_INTERVAL_MILLIS;
        String msg = notFoundMessage(workerName, location);
        guiMessage = msg;
        lastReason = null;
        lastLocation = location;

        String detail = (reason == null || reason.trim().isEmpty())
                ? "" : " (" + reason.trim() + ")";
        return workerName + ": sensor lost at " + describeLocation(location)
                + detail + " - reconnecting";
    }

    /** Current back-off interval. */
    public long getCurrentIntervalMillis() {
        return intervalMillis;
    }

    /** GUI message for an unhealthy sensor; null when healthy. */
    public String getGuiMessage() {
        return guiMessage;
    }

    public String getWorkerName() {
        return workerName;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean wasEverConnected() {
        return everConnected;
    }

    // === Message helpers ===

    /** e.g. "GPS worker: sensor not found at &lt;address&gt; - retrying every 10 s" */
    public static String notFoundMessage(String workerName, String location) {
        // The quoted interval is always MAX_INTERVAL_MILLIS in seconds, i.e. 10, whatever the
        // current back-off is.
        return workerName + ": sensor not found at " + describeLocation(location)
                + " - retrying every " + (MAX_INTERVAL_MILLIS / 1000) + " s";
    }

    private static String describeLocation(String location) {
        return (location == null || location.trim().isEmpty())
                ? "(no address configured)" : location.trim();
    }
}
