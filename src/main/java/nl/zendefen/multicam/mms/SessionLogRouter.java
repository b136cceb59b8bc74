/*
 * Routes log lines into one session.log file per recording session and keeps a short in-memory
 * history, so a newly opened log can start with lines written just before the session began. Lines
 * enter through append. onSessionSeen starts buffering lines for a session that is announced
 * before its log is opened. open creates the file, seeds it from that buffer or from the history,
 * and makes it the single open sink; close ends it. Only one session file is open at a time, and
 * all state is guarded by the instance lock. Write failures are queued and handed out by
 * drainFailures instead of being thrown back to the logging caller.
 */
package nl.zendefen.multicam.mms;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

final class SessionLogRouter {

    /**
     * The pre-roll is capped both by line count and by age (PRE_ROLL_MS), whichever removes more.
     */
    static final int MAX_PRE_ROLL_LINES = 1000;

    static final long PRE_ROLL_MS = 5_000;

    /**
     * When a session is announced, only pre-roll lines at most this old are copied into its
     * pending buffer.
     */
    static final long SEEN_SLACK_MS = 500;

    /**
     * Cap on lines buffered between onSessionSeen and open; lines beyond it are counted in
     * pendingDropped and reported in the opening note.
     */
    static final int MAX_PENDING_LINES = 5000;

    /**
     * recentlyClosed keeps at most this many keys and evicts the oldest first.
     */
    private static final int MAX_RECENT_CLOSED = 32;

    /**
     * Injected time source: wallMs stamps the formatted lines and nanos measures line ages, so
     * ages do not follow wall-clock jumps.
     */
    interface Clock {
        long wallMs();

        long nanos();
    }

    interface LineSink {
        void write(String line) throws IOException;

        void flush() throws IOException;

        void close();
    }

    interface SinkOpener {
        LineSink open(File file) throws IOException;
    }

    static final class Failure {
        final String key;
        final long wallMs;

        Failure(String key, long wallMs) {
            this.key = key;
            this.wallMs = wallMs;
        }
    }

    static final Clock SYSTEM_CLOCK = new Clock() {
        @Override
        public long wallMs() {
            return System.currentTimeMillis();
        }

        @Override
        public long nanos() {
            return System.nanoTime();
        }
    };

    /**
     * Opens the file in append mode as UTF-8 and ends each line with '\n'; close swallows
     * IOException.
     */
    static final SinkOpener FILE_OPENER = new SinkOpener() {
        @Override
        public LineSink open(File file) throws IOException {
            final BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file, true), StandardCharsets.UTF_8));
            return new LineSink() {
                @Override
                public void write(String line) throws IOException {
                    w.write(line);
                    w.write('\n');
                }

                @Override
                public void flush() throws IOException {
                    w.flush();
                }

                @Override
                public void close() {
                    try {
                        w.close();
                    } catch (IOException ignored) {
                    }
                }
            };
        }
    };

    private static final class Entry {
        final long nanos;
        final String line;

        Entry(long nanos, String line) {
            this.nanos = nanos;
            this.line = line;
        }
    }

    private static final long NS_PER_MS = 1_000_000L;

    private final Clock clock;
    private final ArrayDeque<Entry> preRoll = new ArrayDeque<>();

    private final List<Failure> failures = new ArrayList<>();

    /**
     * Keys of logs closed recently. onSessionSeen ignores them, so a late announcement does not
     * start a new pending buffer for a finished session. Insertion order makes the first element
     * the oldest for eviction.
     */
    private final LinkedHashSet<String> recentlyClosed = new LinkedHashSet<>();

    private String openKey;

    private File openFolder;

    private LineSink openSink;

    /**
     * Session announced by onSessionSeen whose log is not open yet; pendingLines collects every
     * appended line for it until open.
     */
    private String pendingKey;

    private ArrayList<String> pendingLines;

    private int pendingDropped;

    /**
     * Set after any log is closed. open then skips pre-roll lines that are not newer than
     * lastCloseNanos, so they are not repeated in the next session's log.
     */
    private boolean hasLastClose;

    private long lastCloseNanos;

    SessionLogRouter(Clock clock) {
        this.clock = clock;
    }

    SessionLogRouter() {
        this(SYSTEM_CLOCK);
    }

    /**
     * Produces "[wallMs][level][tag]msg" and adds a non-empty trace on a new line between [TRACE]
     * and [ENDTRACE]. StringBuilder writes a null msg as "null".
     */
    static String format(long wallMs, String levelName, String tag, String msg, String trace) {
        StringBuilder sb = new StringBuilder((msg == null ? 0 : msg.length()) + 64);
        sb.append('[').append(wallMs).append(']')
                .append('[').append(levelName).append(']')
                .append('[').append(tag).append(']')
                .append(msg);
        if (trace != null && !trace.isEmpty()) {
            sb.append("\n[TRACE]").append(trace).append("[ENDTRACE]");
        }
        return sb.toString();
    }

    void append(String levelName, String tag, String msg, String trace) {
        append(format(clock.wallMs(), levelName, tag, msg, trace));
    }

    synchronized void append(String line) {
        long now = clock.nanos();
        preRoll.addLast(new Entry(now, line));

        while (preRoll.size() > MAX_PRE_ROLL_LINES
                || (!preRoll.isEmpty() && now - preRoll.peekFirst().nanos > PRE_ROLL_MS * NS_PER_MS)) {
            preRoll.removeFirst();
        }
        if (pendingKey != null) {
            if (pendingLines.size() < MAX_PENDING_LINES) {
                pendingLines.add(line);
            } else {
                pendingDropped++;
            }
        }
        LineSink sink = openSink;
        if (sink != null) {
            try {
                sink.write(line);
                sink.flush();
            } catch (IOException e) {

                // A failed write closes the file and marks its key closed, so later announcements
                // of that session are ignored. The failure is queued rather than thrown.
                failures.add(new Failure(openKey, clock.wallMs()));
                sink.close();
                markClosedKey(openKey);
                clearOpen();
            }
        }
    }

    synchronized List<Failure> drainFailures() {
        List<Failure> copy = new ArrayList<>(failures);
        failures.clear();
        return copy;
    }

    synchronized void onSessionSeen(String key) {
        if (key.equals(openKey) || key.equals(pendingKey) || recentlyClosed.contains(key)) {
            return;
        }
        long now = clock.nanos();
        if (openSink != null) {
            writeMarker("session.log handed over to the next session " + key
                    + "; the rest of this session's finalization may be logged there");
            closeOpen(now);
        }
        pendingKey = key;
        pendingLines = new ArrayList<>();
        pendingDropped = 0;

        for (Entry entry : preRoll) {
            if (now - entry.nanos <= SEEN_SLACK_MS * NS_PER_MS) {
                pendingLines.add(entry.line);
            }
        }
    }

    /**
     * Returns null and changes nothing when this key is already open in this folder. It picks
     * session.log, or else the first free name among session_2.log, session_3.log and so on, so it
     * never appends to an existing file. The new sink is opened before the old one is closed, so
     * an IOException from the opener leaves the current log as it was.
     */
    synchronized File open(String key, File folder, SinkOpener opener) throws IOException {
        if (key.equals(openKey) && folder.equals(openFolder)) {
            return null;
        }
        File file = new File(folder, "session.log");
        for (int n = 2; file.exists(); n++) {
            file = new File(folder, "session_" + n + ".log");
        }
        LineSink sink = opener.open(file);
        long now = clock.nanos();
        // Read before closeOpen overwrites them, so the filter below cuts at the earlier close,
        // not at the close made in this call.
        boolean switching = hasLastClose;
        long switchAfterNanos = lastCloseNanos;
        if (openSink != null) {
            writeMarker("session.log handed over to the next session " + key
                    + "; the rest of this session's finalization may be logged there");
            closeOpen(now);
        }

        List<String> initial = new ArrayList<>();
        int dropped = 0;
        final String source;
        // A matching pending buffer wins and brings its drop count. Otherwise pre-roll lines up to
        // PRE_ROLL_MS old are used, skipping lines not newer than the last close. The nanos
        // difference is compared with 0 so the test stays correct across nanoTime overflow.
        if (key.equals(pendingKey)) {
            initial.addAll(pendingLines);
            dropped = pendingDropped;
            source = "from the first worker START of this session";
        } else {
            for (Entry entry : preRoll) {
                if (now - entry.nanos <= PRE_ROLL_MS * NS_PER_MS
                        && (!switching || entry.nanos - switchAfterNanos > 0)) {
                    initial.add(entry.line);
                }
            }
            source = "up to " + PRE_ROLL_MS + " ms before the coordinator's START (no earlier worker START seen)";
        }

        // If seeding fails, the new sink is closed and the exception propagates with the router
        // fields unchanged, although a previous log may already have been closed above.
        try {
            if (!initial.isEmpty()) {
                String note = format(clock.wallMs(), "Info", "SessionRecordingLogger",
                        "Session log opened; the next " + initial.size() + " line(s) were logged "
                                + source + " (pre-roll)"
                                + (dropped > 0 ? "; " + dropped
                                + " further line(s) were dropped (buffer limit " + MAX_PENDING_LINES
                                + ")" : ""),
                        null);
                sink.write(note);
                for (String l : initial) {
                    sink.write(l);
                }
            }
            sink.flush();
        } catch (IOException e) {
            sink.close();
            throw e;
        }

        // From here the key counts as open: its pending buffer is dropped and it leaves
        // recentlyClosed.
        openKey = key;
        openFolder = folder;
        openSink = sink;
        pendingKey = null;
        pendingLines = null;
        pendingDropped = 0;
        recentlyClosed.remove(key);
        return file;
    }

    synchronized boolean isOpen(String key) {
        return key.equals(openKey);
    }

    synchronized boolean isOpen(String key, File folder) {
        return key.equals(openKey) && folder.equals(openFolder);
    }

    /**
     * Closes only when the key is the open one; the folder overload below also requires the same
     * folder.
     */
    synchronized void close(String key) {
        if (key.equals(openKey)) {
            closeOpen(clock.nanos());
        }
    }

    synchronized void close(String key, File folder) {
        if (isOpen(key, folder)) {
            closeOpen(clock.nanos());
        }
    }

    /**
     * Requires a non-null openSink; write errors are ignored because the sink is closed right
     * after.
     */
    private void writeMarker(String msg) {
        try {
            openSink.write(format(clock.wallMs(), "Info", "SessionRecordingLogger", msg, null));
            openSink.flush();
        } catch (IOException ignored) {

        }
    }

    /**
     * Records the close time that open uses to filter pre-roll lines belonging to the closed
     * session.
     */
    private void closeOpen(long nowNanos) {
        openSink.close();
        markClosedKey(openKey);
        hasLastClose = true;
        lastCloseNanos = nowNanos;
        clearOpen();
    }

    private void markClosedKey(String key) {
        recentlyClosed.add(key);
        while (recentlyClosed.size() > MAX_RECENT_CLOSED) {
            recentlyClosed.remove(recentlyClosed.iterator().next());
        }
    }

    private void clearOpen() {
        openKey = null;
        openFolder = null;
        openSink = null;
    }
}
