/*
 * Collects the timestamps and status of one worker across its start, pauses and stop. It publishes
 * a summary record to SessionWorkerRegistry and writes the full state as pretty-printed JSON.
 * Capture methods stamp wall-clock millis, System.nanoTime and a UTC string together. finishStop
 * or markStartFailed set the terminal status exactly once, guarded by finalPublished.
 * saveToRecordingFolder remembers its folder so the terminal path can rewrite the file there
 * before the final publish. Most mutators are synchronized on the instance, while
 * parseMmsTimestamp and computeOffsetMs are static and hold no state.
 */
package nl.zendefen.multicam.mms;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import nl.zendefen.core.Logger;
import nl.zendefen.multicam.workers.camera.FrameRowConfirmer;

/**
 * One worker's timing and status data, captured over its lifecycle and serialized to JSON via Gson.
 *
 * <p>The manifest republishes itself to {@link SessionWorkerRegistry} as it changes and can be
 * written into the recording folder; at stop it is re-written there if that folder still exists.</p>
 *
 * <p>Public instance fields are serialized directly — do NOT rename without updating any reader.</p>
 */
public class WorkerTimingManifest {

    private static final String LOG_TAG = "WorkerTimingManifest";

    /** Sanity floor for a parsed MMS timestamp: 2000-01-01T00:00:00Z. */
    private static final long MIN_EPOCH_MILLIS = 946_684_800_000L;

    /**
     * Because the builder does not enable null serialization, boxed fields that are still null are
     * left out of the JSON rather than written as null. This covers stop stamps, frame-row counts,
     * and pause_events before the first pause.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ------------------------------------------------------------------
    // Identification
    // ------------------------------------------------------------------
    public String worker_id;
    public String worker_type;
    public String hardware_id;
    public String configuration_file;
    /**
     * Starts empty, so it is written as an empty array instead of being omitted like the null
     * fields.
     */
    public List<String> data_paths = new ArrayList<>();

    // ------------------------------------------------------------------
    // MMS record timestamps and signal arrival
    // ------------------------------------------------------------------
    public String mms_rec_timestamp;
    /**
     * Together with mms_rec_timestamp it forms the registry key in publish; no method of this
     * class assigns it.
     */
    public String mms_rec_label;
    public String mms_rec_timestamp_utc;

    /**
     * Primitive, so 0 means the start signal is not stamped yet, and toRecord withholds the offset
     * while it is 0. The _monotonic_ns values come from System.nanoTime and are only comparable
     * with other nanoTime values from the same process run.
     */
    public long start_signal_received_system_ms;
    public long start_signal_received_monotonic_ns;
    public String start_signal_received_utc;

    /**
     * Boxed, so null means not yet stamped; finishStop tests for null to fill in a stop signal
     * that never arrived.
     */
    public Long stop_signal_received_system_ms;
    public Long stop_signal_received_monotonic_ns;
    public String stop_signal_received_utc;

    // ------------------------------------------------------------------
    // Pause/resume tracking
    // ------------------------------------------------------------------
    public List<PauseEvent> pause_events;

    // ------------------------------------------------------------------
    // MMS-clock diagnostic
    // ------------------------------------------------------------------
    /**
     * Difference between phone clock and MMS timestamp at signal arrival (ms). Approximately
     * (latency + actual clock offset); not a precise offset.
     */
    public Long offset_ms_from_mms;

    // ------------------------------------------------------------------
    // Worker startup
    // ------------------------------------------------------------------
    public long worker_startup_delay_ms;
    /**
     * Stays 0 until captureActualStart, and toRecord reports no startup delay while it is 0.
     */
    public long actual_start_system_ms;
    public long actual_start_monotonic_ns;
    public String actual_start_utc;

    /**
     * Null until captureActualStop, which returns early once this is set, so the first stop time
     * is kept.
     */
    public Long actual_stop_system_ms;
    public Long actual_stop_monotonic_ns;
    public String actual_stop_utc;

    // ------------------------------------------------------------------
    // Camera focus and rotation
    // ------------------------------------------------------------------
    public Float focus_distance_dpt;
    public String focus_reason;
    public String focus_mode_requested;
    public String focus_mode;
    public String focus_verified;

    public String rotation_source;
    public Integer rotation_degrees;

    // ------------------------------------------------------------------
    // Frame-row confirmation, copied from the FrameRowConfirmer summary.
    // frame_rows_mode is "capture_time_unconfirmed" when no summary was given.
    // ------------------------------------------------------------------
    public String frame_rows_mode;
    public Long frame_rows_written;
    public Long frame_rows_confirmed;
    public Long frame_rows_placeholder;
    public Long frame_rows_dropped_at_stop;
    public Long frame_rows_dropped_skipped;
    /** The summary's count of unnumbered confirmations. */
    public Long frame_rows_unnumbered;

    /** The locked frame-row offset in microseconds, or null when nothing locked. */
    public Long frame_rows_locked_offset_us;
    /** The name of the offset candidate the lock came from (diagnostic). */
    public String frame_rows_offset_candidate;

    // ------------------------------------------------------------------
    // Status: "starting", then a terminal "completed" or "error".
    // ------------------------------------------------------------------
    public String status;
    public String error_message;

    // ------------------------------------------------------------------
    // Runtime plumbing (not serialized).
    // ------------------------------------------------------------------
    private transient SessionWorkerRegistry registry;
    /**
     * Set by the first finishStop or markStartFailed, after which both return at once. From then
     * on saveToRecordingFolder no longer publishes non-final records, so the registry entry cannot
     * fall back from a terminal state.
     */
    private transient boolean finalPublished;
    /**
     * The last folder given to saveToRecordingFolder; saveAtStop rewrites the file there.
     */
    private transient File savedFolder;
    /**
     * Used by finishStop only when it receives no throwable; a throwable's own description takes
     * precedence.
     */
    private transient String forcedError;

    /**
     * Publishing goes to the shared registry instance by default; setRegistry can replace it, and
     * a null registry turns publishing off.
     */
    public WorkerTimingManifest() {
        this.registry = SessionWorkerRegistry.getInstance();
    }

    // =================================================================
    // Capture methods.
    // =================================================================

    /** Records the start of a pause and returns the new {@link PauseEvent}. */
    public synchronized PauseEvent captureRecordingPaused() {
        long now = System.currentTimeMillis();
        long nowNs = System.nanoTime();
        PauseEvent event = new PauseEvent();
        event.pause_system_ms = now;
        event.pause_monotonic_ns = nowNs;
        event.pause_utc = formatUtc(now);
        // The list is created lazily, so a worker that never paused leaves pause_events null and
        // it is left out of the JSON. Every call appends a new event, even if the previous one is
        // still open.
        if (pause_events == null) pause_events = new ArrayList<>();
        pause_events.add(event);
        return event;
    }

    /** Closes the most recent pause. No-op if there is no open pause. */
    public synchronized void captureRecordingResumed() {
        // A resume is ignored when there are no pauses or when the last pause is already closed,
        // marked by a non-zero resume_system_ms. Only the most recent event is ever closed.
        if (pause_events == null || pause_events.isEmpty()) return;
        PauseEvent last = pause_events.get(pause_events.size() - 1);
        if (last.resume_system_ms != 0) return;
        long now = System.currentTimeMillis();
        long nowNs = System.nanoTime();
        last.resume_system_ms = now;
        last.resume_monotonic_ns = nowNs;
        last.resume_utc = formatUtc(now);
        // Duration uses wall-clock millis: a pause at 5000 and a resume at 7500 give 2500.
        last.duration_ms = now - last.pause_system_ms;
    }

    /**
     * When the START signal arrives at the worker. {@code offset_ms_from_mms} prefers the UTC
     * timestamp, else falls back to the plain one.
     */
    public void captureSignalArrival(String mms_rec_timestamp, String mms_rec_timestamp_utc) {
        // Arrival time and offset use the same now, so offset_ms_from_mms is measured exactly
        // against start_signal_received_system_ms.
        long now = System.currentTimeMillis();
        long nowNs = System.nanoTime();

        this.start_signal_received_system_ms = now;
        this.start_signal_received_monotonic_ns = nowNs;
        this.start_signal_received_utc = formatUtc(now);

        this.mms_rec_timestamp = mms_rec_timestamp;
        this.mms_rec_timestamp_utc = mms_rec_timestamp_utc;

        this.offset_ms_from_mms = computeOffsetMs(mms_rec_timestamp, mms_rec_timestamp_utc, now);
    }

    /**
     * The phone-vs-MMS offset at arrival: {@code now - mmsMillis}, or null if no usable timestamp.
     * Prefers the UTC timestamp, falling back to the plain one.
     */
    static Long computeOffsetMs(String mmsTimestamp, String mmsTimestampUtc, long nowMillis) {
        // An unparsable UTC timestamp returns 0 and triggers the fallback. For example, a
        // timestamp parsing to 1_700_000_000_000 with nowMillis 1_700_000_000_250 gives 250, and a
        // phone clock behind MMS gives a negative value. If neither timestamp parses, the result
        // is null.
        long mmsMillis = parseMmsTimestamp(mmsTimestampUtc);
        if (mmsMillis <= 0) mmsMillis = parseMmsTimestamp(mmsTimestamp);
        return mmsMillis > 0 ? (nowMillis - mmsMillis) : null;
    }

    /** Stamps the actual start and the startup delay since the start signal. */
    public void captureActualStart() {
        long now = System.currentTimeMillis();
        long nowNs = System.nanoTime();
        this.actual_start_system_ms = now;
        this.actual_start_monotonic_ns = nowNs;
        this.actual_start_utc = formatUtc(now);
        // Signal at 1000 and actual start at 1350 give 350. captureSignalArrival must run first;
        // otherwise the signal stamp is still 0 and the delay equals the raw wall-clock time.
        this.worker_startup_delay_ms = this.actual_start_system_ms - this.start_signal_received_system_ms;
    }

    /**
     * Sets the status to "starting" if no status is set yet (other states win) and publishes a
     * non-final record.
     */
    public synchronized void publishStarting() {
        // Only a null status becomes "starting", so a call after finishStop or markStartFailed
        // does not overwrite "completed" or "error".
        if (status == null) status = "starting";
        publish(false);
    }

    /** Stamps the arrival of the stop signal. */
    public synchronized void captureStopSignal() {
        long now = System.currentTimeMillis();
        this.stop_signal_received_system_ms = now;
        this.stop_signal_received_monotonic_ns = System.nanoTime();
        this.stop_signal_received_utc = formatUtc(now);
    }

    /**
     * At actual stop completion. If an error was forced via {@link #setForcedError} and no
     * throwable is given, the status is {@code error} with that message; otherwise a clean stop is
     * {@code completed}.
     */
    public synchronized void finishStop(Throwable throwable) {
        // The flag makes the terminal transition happen once; a second finishStop, or one after
        // markStartFailed, changes nothing.
        if (finalPublished) return;
        finalPublished = true;
        // Missing stop stamps are filled in at this moment, so a stop without a stop signal or
        // without captureActualStop still records both times.
        if (this.stop_signal_received_system_ms == null) {
            captureStopSignal();
        }
        if (this.actual_stop_system_ms == null) {
            captureActualStop();
        }
        // Precedence is a thrown error first, then the forced message, then completed; a clean
        // stop also clears any earlier error_message.
        if (throwable == null && forcedError != null) {
            status = "error";
            error_message = forcedError;
        } else if (throwable == null) {
            status = "completed";
            error_message = null;
        } else {
            status = "error";
            error_message = describe(throwable);
        }
        // Saving happens after the status is set, so the rewritten file holds the terminal status,
        // and before publish(true).
        saveAtStop();
        publish(true);
    }

    /** Stamp the actual stop (first writer wins). */
    public synchronized void captureActualStop() {
        // The early return means later calls, including the one inside finishStop, keep the
        // earliest stop time.
        if (actual_stop_system_ms != null) return;
        long now = System.currentTimeMillis();
        this.actual_stop_system_ms = now;
        this.actual_stop_monotonic_ns = System.nanoTime();
        this.actual_stop_utc = formatUtc(now);
    }

    /**
     * Copies the frame-row confirmation summary. Null marks the mode as
     * {@code capture_time_unconfirmed}.
     */
    public synchronized void setFrameRows(FrameRowConfirmer.Summary summary) {
        // A null summary only sets the mode; counts copied from an earlier summary are kept, not
        // cleared.
        if (summary == null) {
            this.frame_rows_mode = "capture_time_unconfirmed";
            return;
        }
        this.frame_rows_mode = summary.modeName();
        this.frame_rows_written = summary.written;
        this.frame_rows_unnumbered = summary.unnumberedConfirmations;
        this.frame_rows_confirmed = summary.confirmed;
        this.frame_rows_placeholder = summary.placeholderRows;
        this.frame_rows_dropped_at_stop = summary.droppedAtFinish;
        this.frame_rows_dropped_skipped = summary.droppedSkipped;
        this.frame_rows_locked_offset_us = summary.lockedOffsetUs;
        this.frame_rows_offset_candidate = summary.candidateName;
    }

    /** Force an error message. Surfaced at the next {@link #finishStop}. */
    public synchronized void setForcedError(String forcedError) {
        // A later call replaces the message, and null clears it so a clean finishStop reports
        // completed.
        this.forcedError = forcedError;
    }

    // =================================================================
    // Final states
    // =================================================================

    /** At stop: re-writes the manifest into the saved recording folder, if it still exists. */
    private void saveAtStop() {
        File folder = savedFolder;
        if (folder == null) return;
        // This check keeps save from recreating a removed folder through mkdirs; a missing folder
        // is only logged.
        if (!folder.isDirectory()) {
            logError("Recording folder gone, timing manifest not re-written: " + folder);
            return;
        }
        saveToRecordingFolder(folder);
    }

    /** Marks a failed start as the final error state. */
    public synchronized void markStartFailed(Throwable throwable) {
        // Shares the once-only flag with finishStop, but unlike finishStop it fills in no stop
        // stamps.
        if (finalPublished) return;
        finalPublished = true;
        status = "error";
        error_message = describe(throwable);
        saveAtStop();
        publish(true);
    }

    /**
     * Falls back to the simple class name when the message is null or empty, so a
     * NullPointerException without a message gives "NullPointerException". A null throwable gives
     * null.
     */
    private static String describe(Throwable throwable) {
        if (throwable == null) return null;
        String msg = throwable.getMessage();
        return (msg == null || msg.isEmpty()) ? throwable.getClass().getSimpleName() : msg;
    }

    // =================================================================
    // Registry publishing.
    // =================================================================

    /** True once the terminal status has been published. */
    synchronized boolean isFinalState() {
        return finalPublished;
    }

    /** Projects the polled fields from the current state. */
    synchronized SessionWorkerRegistry.WorkerRecord toRecord(boolean isFinal) {
        // Unset primitive stamps read as 0, so delay stays null until captureActualStart and
        // offset stays null until captureSignalArrival. Offset can still be null after arrival
        // when no MMS timestamp parsed.
        Long delay = (this.actual_start_system_ms != 0) ? this.worker_startup_delay_ms : null;
        Long offset = (this.start_signal_received_system_ms != 0) ? this.offset_ms_from_mms : null;
        return new SessionWorkerRegistry.WorkerRecord(
                this.worker_id, this.worker_type, this.hardware_id, delay, offset,
                this.status, this.error_message, isFinal);
    }

    private void publish(boolean force) {
        // Nothing is published without a registry or a worker_id. The key is built from the label
        // and the plain timestamp, so both must be set before the first publish for every record
        // of this worker to land under the same key.
        if (registry == null || worker_id == null) return;
        String key = SessionWorkerRegistry.keyOf(mms_rec_label, mms_rec_timestamp);
        registry.publish(key, toRecord(force));
    }

    // =================================================================
    // Serialization
    // =================================================================

    /** Pretty-print to {@code outputFile}; creates parent dirs. */
    public void save(File outputFile) throws IOException {
        // If the directory cannot be created, opening the FileWriter throws IOException to the
        // caller.
        File parent = outputFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileWriter writer = new FileWriter(outputFile)) {
            // Gson writes the public instance fields and skips transient and static ones, so the
            // registry, folder, flags and GSON never appear in the file.
            GSON.toJson(this, writer);
        }
    }

    /** Save to {@code recordingFolder}/{@code timing_manifest_<worker_id>.json} and record the folder for stop. */
    public synchronized void saveToRecordingFolder(File recordingFolder) {
        if (recordingFolder == null) return;
        // The folder is remembered before writing, so a later stop rewrites into it even if this
        // write fails.
        this.savedFolder = recordingFolder;
        // A null worker_id gives timing_manifest_unknown.json.
        File outputFile = new File(recordingFolder, "timing_manifest_" + (worker_id != null ? worker_id : "unknown") + ".json");
        try {
            save(outputFile);
            logInfo("Timing manifest written: " + outputFile.getAbsolutePath());
        } catch (IOException e) {
            logError("Failed to write timing manifest: " + e.getMessage());
        }
        // Write errors are logged, not thrown. Once the state is terminal, no non-final record is
        // published, which leaves the final publish to finishStop or markStartFailed when they
        // save through here.
        if (!finalPublished) publish(false);
    }

    /** Logs, ignoring any failure of the logger. */
    private static void logInfo(String msg) {
        // Any Throwable from the logger is swallowed, so logging can never abort a save or a stop.
        try { Logger.info("WorkerTimingManifest", msg); } catch (Throwable ignored) { }
    }

    private static void logError(String msg) {
        try { Logger.error("WorkerTimingManifest", msg); } catch (Throwable ignored) { }
    }

    // =================================================================
    // Helpers
    // =================================================================

    private static String formatUtc(long millis) {
        // A new SimpleDateFormat per call avoids sharing one across threads, since that class is
        // not thread-safe. Output is UTC with millisecond precision and a literal Z.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(millis));
    }

    /**
     * Parses an MMS timestamp: a bare epoch-millis string, the UTC form "yyyy-MM-dd_HH-mm-ss", or
     * "yyMMdd_HHmmss" with two optional trailing digits. Returns epoch millis or 0. Plain epoch
     * millis count only from the {@link #MIN_EPOCH_MILLIS} floor on.
     */
    static long parseMmsTimestamp(String ts) {
        // 0 is the "no timestamp" result, which computeOffsetMs checks with <= 0.
        if (ts == null || ts.isEmpty()) return 0;

        // 1. Plain epoch millis — only a post-2000 number counts.
        try {
            // Long.parseLong also accepts a sign, so a negative number reaches the floor check and
            // yields 0. For example, "946684799999" gives 0 and "946684800000" is returned
            // unchanged.
            long epoch = Long.parseLong(ts);
            return epoch >= MIN_EPOCH_MILLIS ? epoch : 0;
        } catch (NumberFormatException ignored) { /* not plain digits — fall through */ }

        // 2. "yyyy-MM-dd_HH-mm-ss", parsed as UTC.
        try {
            // The default lenient formatter may roll out-of-range fields over instead of failing;
            // any ParseException falls through to the next form.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = fmt.parse(ts);
            if (d != null) return d.getTime();
        } catch (Exception ignored) { /* try next */ }

        // 3. "yyMMdd_HHmmss" plus two optional digits, which are dropped. Strict calendar (no
        //    rollover), parsed as UTC, 2-digit years counted from 2000.
        if (ts.matches("\\d{6}_\\d{6}(\\d{2})?")) {
            try {
                SimpleDateFormat compactFmt = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US);
                // Non-lenient parsing rejects impossible values such as month 13 instead of
                // rolling them into the next year.
                compactFmt.setLenient(false);
                compactFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                Calendar fromTwenty = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
                fromTwenty.clear();
                fromTwenty.set(2000, Calendar.JANUARY, 1);
                // With the window starting at 2000, two-digit years 00 to 99 map to 2000 through
                // 2099.
                compactFmt.set2DigitYearStart(fromTwenty.getTime());
                // keep only the first 13 characters ("yyMMdd_HHmmss")
                Date d = compactFmt.parse(ts.substring(0, 13));
                // The regex allows 13 or 15 characters; cutting to 13 drops the optional two
                // digits, so they never affect the result.
                if (d != null) return d.getTime();
            } catch (Exception ignored) { /* unrecognised — fall through */ }
        }

        // Anything matching no form yields 0, including a compact string with invalid calendar
        // values.
        return 0;
    }

    /**
     * Package-private; passing null disables publish.
     */
    void setRegistry(SessionWorkerRegistry registry) {
        this.registry = registry;
    }

    /** Pause/resume record (public fields for Gson). */
    public static class PauseEvent {
        public long pause_system_ms;
        public long pause_monotonic_ns;
        public String pause_utc;
        /**
         * Stays 0 while the pause is open. captureRecordingResumed treats a non-zero value as the
         * closed marker, and duration_ms is also 0 until then.
         */
        public long resume_system_ms;
        public long resume_monotonic_ns;
        public String resume_utc;
        public long duration_ms;
    }

}
