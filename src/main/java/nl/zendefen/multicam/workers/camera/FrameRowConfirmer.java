/*
 * Matches frames confirmed by their muxed PTS (microseconds) against buffered capture rows and
 * writes one numbered row per confirmed frame to Output. addRow buffers rows and confirm queues
 * PTS values; both then run process, which tries every registered candidate offset until one maps
 * a PTS onto a pending row, locks that offset and from then on matches each PTS or writes a
 * placeholder. All public methods are synchronized on the instance, so rows and confirmations can
 * come from different threads and share one state. Call setZeroSensorTimestampValid and
 * addCandidate before the rows and confirmations they should affect, and call finish last, since
 * every call after it is ignored.
 */
package nl.zendefen.multicam.workers.camera;

import java.util.ArrayList;

/**
 * Writes frame_timestamps.csv rows confirmed by the muxed PTS list instead of the
 * capture-side FIFO. The pending capture rows contribute their system_time_ms,
 * monotonic_ns and sensor values; the confirmer numbers the rows itself.
 *
 * Two modes:
 *
 * CONFIRMED - the default. No clock mapping is assumed up front: a confirmed PTS
 *     is matched against pending rows under every registered clock candidate; a
 *     candidate must match the nearest row within the tolerance
 *     (default {@value #DEFAULT_TOLERANCE_US} us). A match locks the frame<->row
 *     offset. Pending rows before the match are skipped and counted. Once locked,
 *     later PTS confirmations that match no row are written as placeholder rows
 *     (system_time_ms = monotonic_ns = 0, sensor value derived from the PTS) once
 *     the newest pending row is already ahead of pts+tolerance.
 *
 * DEGRADED - no candidate matches a pending row after several confirmed frames,
 *     too many confirmed frames stay without a row, or the offset was never
 *     locked at the end. Confirmed frames are written as placeholders if an
 *     offset was ever locked, pending rows are written as capture-time fallback,
 *     and the rest of the recording runs in that mode, so extra trailing rows
 *     are possible.
 *
 * All timestamps here are microseconds unless suffixed Ns/Ms.
 */
public final class FrameRowConfirmer {

    /** Destination for confirmed rows; the confirmer assigns frame numbers itself. */
    public interface Output {
        /**
         * frameNumber is the running written count, so numbers start at 1 and stay consecutive
         * across matched, placeholder and capture-time rows.
         */
        void write(long frameNumber, long systemTimeMs, long monotonicNs, long sensorTimestampNs);
    }

    /**
     * Optional sink; the private note and warn helpers drop messages when it is null.
     */
    public interface Notes {
        void note(String message);
        void warn(String message);
    }

    public enum Mode { CONFIRMED, DEGRADED }

    public static final long DEFAULT_TOLERANCE_US = 2_000L;
    /**
     * 15_000_000 us is 15 seconds of host-monotonic age.
     */
    public static final long DEFAULT_MAX_AGE_US = 15_000_000L;
    public static final int DEFAULT_MAX_PENDING = 4096;

    /** Consecutive placeholders written without a matching row before the offset is considered lost. */
    private static final int MISSES_BEFORE_RELOCK = 30;
    /** Confirmed frames without any candidate match before capture-time fallback is chosen. */
    private static final int UNMATCHED_BEFORE_DEGRADE = 8;

    /**
     * Capture rows in arrival order, oldest at index 0; matching and pruning only ever remove a
     * prefix.
     */
    private final ArrayList<Row> pending = new ArrayList<>();
    /**
     * Confirmed PTS values still waiting for a row; strictly increasing because confirm rejects
     * non-increasing values.
     */
    private final ArrayList<Long> unmatchedPts = new ArrayList<>();
    /**
     * Offsets are distinct, because addCandidate drops an offset already registered.
     */
    private final ArrayList<Candidate> candidates = new ArrayList<>();

    private final Output output;
    private final Notes notes;
    private final long toleranceUs;
    private final long maxAgeUs;
    private final int maxPending;

    /**
     * Read when each Row is built, so changing it later does not reclassify rows already buffered.
     */
    private boolean zeroSensorValid = false;
    private boolean hasDiag;
    private String diagName;
    private long diagOffsetUs;

    /**
     * offsetLocked is cleared again after MISSES_BEFORE_RELOCK placeholders in a row, while
     * everLocked stays true and offsetUs keeps the last locked value for placeholders and
     * degradation.
     */
    private boolean offsetLocked = false;
    private long offsetUs = 0L;
    private String lockedName = null;
    private boolean everLocked = false;
    private int consecutivePlaceholders = 0;
    /**
     * Starts at Long.MIN_VALUE so the first confirmation is accepted; afterwards it also bounds
     * which rows degradation skips.
     */
    private long lastConfirmedPts = Long.MIN_VALUE;
    /**
     * Limits the ambiguity warning to one per instance.
     */
    private boolean ambiguityLogged = false;

    private Mode mode = Mode.CONFIRMED;
    /**
     * Once set by finish, addRow, confirm and addCandidate become no-ops.
     */
    private boolean finished = false;

    // Counters (see Summary).
    private long confirmed = 0, written = 0;
    private long placeholders = 0;
    private long droppedSkipped = 0;
    private long droppedExpired = 0;
    private long duplicates = 0;
    private long unnumbered = 0;
    private long legacyRows = 0;
    /**
     * Measured only for accepted confirmations; duplicates return before the timing is taken.
     */
    private long maxConfirmNanos = 0;

    private Summary finalSummary;

    /**
     * @param output        where confirmed frames are written (never null)
     * @param notes         optional diagnostic sink (may be null)
     * @param toleranceUs   max |row sensor + offset - pts| for a valid frame<->row match
     * @param maxAgeUs      host-monotonic age cap for pending rows, relative to the newest row
     * @param maxPending    pending-row count cap, oldest dropped first (min 1)
     */
    public FrameRowConfirmer(Output output, Notes notes, long toleranceUs, long maxAgeUs, int maxPending) {
        this.output = output;
        this.notes = notes;
        this.toleranceUs = toleranceUs;
        this.maxAgeUs = maxAgeUs;
        // Clamped to at least 1, so prune always keeps the newest row.
        this.maxPending = Math.max(1, maxPending);
    }

    /** Defaults: DEFAULT_TOLERANCE_US / DEFAULT_MAX_AGE_US / DEFAULT_MAX_PENDING. */
    public FrameRowConfirmer(Output output) {
        this(output, null, DEFAULT_TOLERANCE_US, DEFAULT_MAX_AGE_US, DEFAULT_MAX_PENDING);
    }

    /**
     * Call before any row is added: whether a 0 sensor value is treated as a
     * mappable timestamp. Applies to rows added afterwards.
     */
    public synchronized void setZeroSensorTimestampValid(boolean valid) {
        zeroSensorValid = valid;
    }

    /**
     * Register a muxed→sensor offset mapping under a name. Candidates with an
     * offset that is already registered are skipped.
     */
    public synchronized void addCandidate(String name, long offsetUs) {
        if (finished) {
            return;
        }
        for (Candidate existing : candidates) {
            // With duplicate offsets the first registered name is kept and later ones are ignored.
            if (existing.offsetUs == offsetUs) {
                return;
            }
        }
        candidates.add(new Candidate(name, offsetUs));
    }

    /**
     * Diagnostics only: an offset reported next to a degradation (whether it would
     * have matched) and never used to lock.
     */
    public synchronized void setDiagnosticOffset(String name, long offsetUs) {
        this.diagName = name;
        this.diagOffsetUs = offsetUs;
        this.hasDiag = true;
    }

    public synchronized boolean isOffsetLocked() {
        return offsetLocked;
    }

    public synchronized long getOffsetUs() {
        return offsetUs;
    }

    public synchronized Mode getMode() {
        return mode;
    }

    /** Buffers one capture row, or writes it directly as a capture-time row in DEGRADED mode. */
    public synchronized void addRow(long systemTimeMs, long monotonicNs, long sensorTimestampNs) {
        if (finished) {
            return;
        }
        // Captures the current zeroSensorValid, so the sensor value is classified once at arrival.
        Row row = new Row(systemTimeMs, monotonicNs, sensorTimestampNs, zeroSensorValid);
        if (mode == Mode.DEGRADED) {
            // In DEGRADED mode rows are numbered and written immediately and never buffered.
            writeLegacy(row);
            return;
        }
        pending.add(row);
        // Pruning before matching ensures no expired or overflowed row is ever matched.
        prune();
        // A new row may be the one a waiting PTS needs, or may be far enough ahead to let a
        // placeholder be written.
        process();
    }

    /**
     * One more frame is confirmed in the final file. PTS values must strictly increase;
     * a duplicate or out-of-order value is counted and ignored, keeping the numbering
     * aligned with actual packet order.
     */
    public synchronized void confirm(long confirmedPtsUs) {
        if (finished || mode == Mode.DEGRADED) {
            return;
        }
        long start = System.nanoTime();
        // Equal and smaller values are both rejected, e.g. after 1000 a second 1000 or a 999 only
        // bumps duplicates.
        if (confirmedPtsUs <= lastConfirmedPts) {
            duplicates++;
            if (duplicates == 1) {
                warn("frame confirmation ignored: pts=" + confirmedPtsUs + "us <= previous "
                        + lastConfirmedPts + "us (duplicate or out of order); further ones are only counted");
            }
            return;
        }
        lastConfirmedPts = confirmedPtsUs;
        unmatchedPts.add(confirmedPtsUs);
        process();
        // Checked after process, so only frames still waiting count; the pending-row cap doubles
        // as the cap on waiting frames.
        if (mode == Mode.CONFIRMED && unmatchedPts.size() > maxPending) {
            degrade("more than " + maxPending + " muxed frames without a matching row");
        }
        long elapsed = System.nanoTime() - start;
        if (elapsed > maxConfirmNanos) {
            maxConfirmNanos = elapsed;
        }
    }

    /**
     * End of stream: settle the remaining confirmations and report. Later calls
     * return the same summary.
     */
    public synchronized Summary finish() {
        if (finished) {
            return finalSummary;
        }
        if (mode == Mode.CONFIRMED) {
            // One last matching pass with the rows already buffered.
            process();
            if (mode == Mode.CONFIRMED && !unmatchedPts.isEmpty()) {
                // Locked: leftover frames become placeholders without waiting for a later row to
                // pass them.
                if (offsetLocked) {
                    while (!unmatchedPts.isEmpty()) {
                        emitPlaceholder(unmatchedPts.remove(0));
                    }
                } else {
                    // Also reached when a lock was lost; degrade then still writes placeholders
                    // because everLocked is true.
                    degrade(unmatchedPts.size() + " muxed frame(s) could not be matched to a row (offset never locked)");
                }
            }
        }
        finished = true;
        // Rows still buffered here are reported as dropped at finish and never written.
        long droppedAtFinish = pending.size();
        pending.clear();
        unmatchedPts.clear();
        // A lost lock still reports the last locked offset, since only everLocked decides null.
        finalSummary = new Summary(
                mode, confirmed, written, placeholders, droppedAtFinish,
                droppedSkipped, droppedExpired, duplicates, unnumbered, legacyRows,
                everLocked ? offsetUs : null, lockedName, maxConfirmNanos);
        if (placeholders > 0) {
            warn("frame_timestamps.csv: " + placeholders + " placeholder row(s) for muxed frames without a capture row (system_time_ms/monotonic_ns = 0)");
        }
        if (duplicates > 0) {
            warn("frame_timestamps.csv: " + duplicates + " frame confirmation(s) ignored (non-increasing PTS)");
        }
        return finalSummary;
    }

    /** Rows actually written so far. */
    public synchronized long getWrittenCount() {
        return written;
    }

    public synchronized int getPendingCount() {
        return pending.size();
    }

    /**
     * Works through waiting PTS values oldest first while in CONFIRMED mode, and returns when the
     * head must wait for more rows or when matching degrades.
     */
    private void process() {
        while (mode == Mode.CONFIRMED && !unmatchedPts.isEmpty()) {
            long pts = unmatchedPts.get(0);
            if (offsetLocked) {
                int idx = nearest(pts, offsetUs);
                if (idx >= 0) {
                    unmatchedPts.remove(0);
                    emitMatch(idx, pts);
                    consecutivePlaceholders = 0;
                    continue;
                }
                // No row matches this frame. Its row may still arrive, so write a
                // placeholder only once the newest pending row with a valid sensor
                // value is already ahead of pts+tolerance.
                long newestSensorUs = newestRowSensorUs();
                // Example: offset 500, tolerance 2000, pts 10000; a newest sensor value of 12000
                // maps to 12500 > 12000, so a placeholder is written, while 11000 maps to 11500
                // and the frame waits.
                if (newestSensorUs != Long.MIN_VALUE && newestSensorUs + offsetUs > pts + toleranceUs) {
                    unmatchedPts.remove(0);
                    emitPlaceholder(pts);
                    consecutivePlaceholders++;
                    // After 30 placeholders in a row the next loop pass goes through the candidate
                    // search again instead of the locked offset.
                    if (consecutivePlaceholders >= MISSES_BEFORE_RELOCK) {
                        consecutivePlaceholders = 0;
                        offsetLocked = false;
                        note("frame confirmation offset lost after " + MISSES_BEFORE_RELOCK
                                + " placeholder rows; re-trying the clock candidates");
                    }
                    continue;
                }
                // The head PTS stays queued; the next addRow or finish retries it.
                return; // wait for more capture rows
            }
            int firstMatchIdx = -1;
            int bestIdx = -1;
            // Tries each waiting PTS in order; the first successful tryLock has already locked the
            // offset as a side effect.
            for (int i = 0; i < unmatchedPts.size(); i++) {
                bestIdx = tryLock(unmatchedPts.get(i));
                if (bestIdx >= 0) {
                    firstMatchIdx = i;
                    break;
                }
            }
            if (bestIdx < 0) {
                // With no pending rows the queue just waits; it then ends only through the size
                // cap in confirm or through finish.
                if (!pending.isEmpty() && unmatchedPts.size() >= UNMATCHED_BEFORE_DEGRADE) {
                    degrade("no clock candidate matches any pending row after "
                            + unmatchedPts.size() + " confirmed frames");
                }
                return;
            }
            // Frames ahead of the matching one are treated as having lost their rows.
            for (int i = 0; i < firstMatchIdx; i++) {
                emitPlaceholder(unmatchedPts.remove(0));
            }
            // After the placeholders the matched PTS is at the head of the queue.
            emitMatch(bestIdx, unmatchedPts.remove(0));
        }
    }

    /**
     * Looks for a clock candidate whose mapped value matches pts to a row. Locks only
     * if at least one candidate matches and all matches agree on the row; a conflict
     * is ambiguity and never locks.
     *
     * @return matched row index, or -1 (logging the ambiguity once)
     */
    private int tryLock(long pts) {
        int bestIdx = -1;
        Candidate best = null;
        boolean conflict = false;
        for (Candidate c : candidates) {
            int idx = nearest(pts, c.offsetUs);
            if (idx < 0) {
                continue;
            }
            // When candidates agree on the row, the first matching candidate supplies the locked
            // offset and name.
            if (bestIdx < 0) {
                bestIdx = idx;
                best = c;
            } else if (idx != bestIdx) {
                // Two candidates mapping the same PTS to different rows means the clock choice
                // cannot be decided from this frame.
                conflict = true;
            }
        }
        if (conflict) {
            if (!ambiguityLogged) {
                ambiguityLogged = true;
                warn("frame confirmation offset ambiguous: candidates match different rows; refusing to lock");
            }
            // process then tries the next waiting PTS, which may still lock or may lead to
            // degradation.
            return -1;
        }
        if (bestIdx >= 0) {
            offsetLocked = true;
            everLocked = true;
            offsetUs = best.offsetUs;
            lockedName = best.name;
            consecutivePlaceholders = 0;
            note("frame confirmation offset locked: pts-sensorUs=" + offsetUs + "us (" + best.name + ")");
        }
        return bestIdx;
    }

    /** Sensor value of the newest pending row that has a valid one, or Long.MIN_VALUE. */
    private long newestRowSensorUs() {
        // Searches from the end and skips rows whose sensor value counts as invalid.
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i).sensorUs != Long.MIN_VALUE) {
                return pending.get(i).sensorUs;
            }
        }
        return Long.MIN_VALUE;
    }

    /** Row index with the smallest |sensorUs+offsetUs - pts| within tolerance, or -1. */
    private int nearest(long pts, long offset) {
        int best = -1;
        long bestDiff = Long.MAX_VALUE;
        for (int i = 0; i < pending.size(); i++) {
            long sensorUs = pending.get(i).sensorUs;
            if (sensorUs == Long.MIN_VALUE) {
                continue;
            }
            long diff = Math.abs(sensorUs + offset - pts);
            // Strict less-than keeps the older row on a tie.
            if (diff <= toleranceUs && diff < bestDiff) {
                bestDiff = diff;
                best = i;
            }
        }
        return best;
    }

    private void emitMatch(int idx, long pts) {
        // Rows ahead of the match are counted as skipped: e.g. idx 3 skips 3 rows and removes 4 in
        // all.
        droppedSkipped += idx;
        Row row = pending.get(idx);
        pending.subList(0, idx + 1).clear();
        confirmed++;
        written++;
        // written is incremented first, so it serves as the 1-based frame number.
        output.write(written, row.systemMs, row.monoNs, row.sensorNs);
    }

    private void emitPlaceholder(long pts) {
        confirmed++;
        written++;
        placeholders++;
        // The sensor value is derived back through the offset: pts 10000 with offset 500 gives
        // (10000 - 500) * 1000 = 9_500_000 ns.
        output.write(written, 0L, 0L, (pts - offsetUs) * 1000L);
    }

    private void writeLegacy(Row row) {
        written++;
        // Capture-time rows raise written but not confirmed.
        legacyRows++;
        output.write(written, row.systemMs, row.monoNs, row.sensorNs);
    }

    private void degrade(String reason) {
        // Setting the mode first stops the process loop and any later confirm.
        mode = Mode.DEGRADED;
        String diag = "";
        if (hasDiag) {
            boolean diagWouldMatch = false;
            // Evaluated before pending is cleared below, so the diagnostic tests the waiting
            // frames against the rows still buffered.
            for (long pts : unmatchedPts) {
                if (nearest(pts, diagOffsetUs) >= 0) {
                    diagWouldMatch = true;
                    break;
                }
            }
            diag = " (diagnostic: " + diagName + " would " + (diagWouldMatch ? "" : "NOT ") + "have matched; not used)";
        }
        warn("frame_timestamps.csv: " + reason + diag
                + "; falling back to capture-time rows for the rest of this recording (may contain extra rows at the end)");
        if (everLocked) {
            // Confirmed frames without a row become placeholders; the pending rows
            // follow as capture-time rows.
            while (!unmatchedPts.isEmpty()) {
                emitPlaceholder(unmatchedPts.remove(0));
            }
        } else {
            // Without any lock there is no offset to derive placeholders from, so these frames are
            // only counted.
            unnumbered += unmatchedPts.size();
            unmatchedPts.clear();
        }
        for (Row row : pending) {
            // Once locked, rows without a valid sensor value and rows the locked mapping
            // places at or before the last confirmed frame are skipped.
            if (everLocked && (row.sensorUs == Long.MIN_VALUE
                    || row.sensorUs + offsetUs <= lastConfirmedPts + toleranceUs)) {
                droppedSkipped++;
                continue;
            }
            writeLegacy(row);
        }
        // From here on addRow writes directly via writeLegacy.
        pending.clear();
    }

    private void prune() {
        // The count cap removes the oldest rows first, before the age check.
        int overflow = pending.size() - maxPending;
        if (overflow > 0) {
            pending.subList(0, overflow).clear();
            droppedExpired += overflow;
        }
        if (pending.isEmpty()) {
            return;
        }
        // Ages are measured against the newest row, the last in the list.
        long newestUs = Math.floorDiv(pending.get(pending.size() - 1).monoNs, 1000L);
        int staleLen = 0;
        // Only a leading run of stale rows is removed and the newest row is never removed; e.g.
        // newest at 20_000_000 us drops a row at 4_000_000 (age 16_000_000) but keeps one at
        // 6_000_000.
        while (staleLen < pending.size() - 1
                && newestUs - Math.floorDiv(pending.get(staleLen).monoNs, 1000L) > maxAgeUs) {
            staleLen++;
        }
        if (staleLen > 0) {
            pending.subList(0, staleLen).clear();
            droppedExpired += staleLen;
        }
    }

    private void note(String message) {
        if (notes != null) {
            notes.note(message);
        }
    }

    private void warn(String message) {
        if (notes != null) {
            notes.warn(message);
        }
    }

    private static final class Row {
        final long systemMs;
        final long monoNs;
        final long sensorNs;
        /** Sensor clock in microseconds, or Long.MIN_VALUE when the value proves nothing. */
        final long sensorUs;

        Row(long systemMs, long monoNs, long sensorNs, boolean zeroSensorValid) {
            this.systemMs = systemMs;
            this.monoNs = monoNs;
            this.sensorNs = sensorNs;
            // Negative values are always invalid and zero only when allowed; floorDiv turns 1999
            // ns into 1 us.
            this.sensorUs = (sensorNs > 0 || (zeroSensorValid && sensorNs == 0))
                    ? Math.floorDiv(sensorNs, 1000L)
                    : Long.MIN_VALUE;
        }
    }

    private static final class Candidate {
        final String name;
        final long offsetUs;

        Candidate(String name, long offsetUs) {
            this.name = name;
            this.offsetUs = offsetUs;
        }
    }

    /**
     * Immutable snapshot built once by finish and returned by every later finish call.
     */
    public static final class Summary {
        public final Mode mode;
        /** Frames confirmed by the muxed PTS list. */
        public final long confirmed;
        /** Rows actually written. */
        public final long written;
        /** Confirmed frames written without a capture row (zeroed rows). */
        public final long placeholderRows;
        /** Pending rows left over when the stream stopped. */
        public final long droppedAtFinish;
        /** Pending rows skipped ahead of a matched row or during degradation. */
        public final long droppedSkipped;
        /** Pending rows dropped by the age/size caps. */
        public final long droppedExpired;
        /** PTS confirmations ignored because they did not strictly increase. */
        public final long duplicateConfirmations;
        /** Confirmations before any lock that were never numbered (DEGRADED only). */
        public final long unnumberedConfirmations;
        /** Capture-time fallback rows written in DEGRADED mode. */
        public final long legacyRows;
        /** Locked muxed→sensor offset in microseconds, or null if never locked. */
        public final Long lockedOffsetUs;
        /**
         * Null when no candidate ever locked.
         */
        public final String candidateName;
        /** Longest single confirmation call (matching + placeholder cascade), in nanoseconds. */
        public final long maxConfirmNanos;

        Summary(Mode mode, long confirmed, long written, long placeholderRows, long droppedAtFinish,
                long droppedSkipped, long droppedExpired, long duplicateConfirmations,
                long unnumberedConfirmations, long legacyRows, Long lockedOffsetUs,
                String candidateName, long maxConfirmNanos) {
            this.mode = mode;
            this.confirmed = confirmed;
            this.written = written;
            this.placeholderRows = placeholderRows;
            this.droppedAtFinish = droppedAtFinish;
            this.droppedSkipped = droppedSkipped;
            this.droppedExpired = droppedExpired;
            this.duplicateConfirmations = duplicateConfirmations;
            this.unnumberedConfirmations = unnumberedConfirmations;
            this.legacyRows = legacyRows;
            this.lockedOffsetUs = lockedOffsetUs;
            this.candidateName = candidateName;
            this.maxConfirmNanos = maxConfirmNanos;
        }

        public String modeName() {
            // Anything but CONFIRMED reports as capture-time, unconfirmed.
            return mode == Mode.CONFIRMED ? "confirmed" : "capture_time_unconfirmed";
        }

        @Override
        public String toString() {
            // An unlocked summary prints the offset part as null (null); the longest confirm time
            // is shown in milliseconds.
            return "mode=" + modeName()
                    + ", confirmed=" + confirmed + ", written=" + written
                    + ", placeholderRows=" + placeholderRows
                    + ", droppedAtStop=" + droppedAtFinish
                    + ", droppedSkipped=" + droppedSkipped
                    + ", droppedExpired=" + droppedExpired
                    + ", duplicateConfirmations=" + duplicateConfirmations
                    + ", unnumbered=" + unnumberedConfirmations
                    + ", legacyRows=" + legacyRows
                    + ", offsetUs=" + lockedOffsetUs + " (" + candidateName + ")"
                    + ", maxConfirmMs=" + (maxConfirmNanos / 1_000_000.0);
        }

        /** True when any frame was confirmed, written as capture-time row or left unnumbered. */
        public boolean hasFrames() {
            return confirmed > 0 || legacyRows > 0 || unnumberedConfirmations > 0;
        }

        public long totalDropped() {
            // Ignored duplicate and unnumbered confirmations are not part of this total.
            return droppedAtFinish + droppedSkipped + droppedExpired;
        }
    }
}
