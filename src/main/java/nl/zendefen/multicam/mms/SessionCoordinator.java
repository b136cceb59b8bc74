/*
 * Runs as an MMS worker that turns each start/stop cycle into a SessionRun holding the storage
 * folder, clock samples, start battery, layout decision and pause events. startRecording builds
 * that run and publishes it as currentRun, and pause/resume change its pause list under run.lock.
 * stopRecording stamps the stop facts and a deadline, then either finalizes at once or hands the
 * run to a single-thread scheduled poller that re-checks worker reports every 200 ms. Every write
 * goes through writeSessionManifest, where the finalWritten flag makes the "completed" manifest
 * terminal. abandonRun retires a run from pendingRuns, and deinit finalizes what is still pending
 * before stopping the executor.
 */
package nl.zendefen.multicam.mms;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.core.MMSDefaultActionsConfig;
import nl.zendefen.mms.core.WorkerBase;
import nl.zendefen.mms.core.protocol.datastructures.LightSensorData;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.WorkerRegistration;
import nl.zendefen.mms.core.protocol.enums.WorkerReturn;
import nl.zendefen.mms.settings.adapters.BooleanAdapter;
import nl.zendefen.mms.settings.properties.ReflectionFieldProperty;
import nl.zendefen.multicam.MultiCamApplication;
import nl.zendefen.multicam.storage.ManifestWriter;
import nl.zendefen.multicam.storage.SessionStorage;
import nl.zendefen.multicam.workers.internal.BatteryMonitor;

/**
 * MMS worker that coordinates a capture session: it creates the session folder at
 * start-recording, records pause/resume events, and writes the session manifest
 * (session_manifest.json) while recording and, once every worker has reported its stop
 * or the deadline has passed, as the final "completed" manifest.
 *
 * Worker joins/leaves are only logged; the worker list is queried from the
 * coordinator's own recording, manifest and telemetry paths.
 */
public class SessionCoordinator extends WorkerBase {

    private static final String LOG_TAG = "SessionCoordinator";

    /**
     * Passed to the WorkerBase constructor as the vendor string.
     */
    private static final String VENDOR = "ZendeFen";

    /** Per-run state, so a late manifest write has what it needs even after the next start. */
    private static final class SessionRun {
        final String label;
        /**
         * Built from the label and MMS timestamp through SessionWorkerRegistry.keyOf, and used to
         * look up this run's worker termination reports and to identify the run to
         * recordingLogger.
         */
        final String key;
        final String mmsTimestamp;
        final String mmsTimestampUtc;
        final SessionStorage storage;
        final long startSystemMs;
        /**
         * A System.nanoTime sample, so it is only comparable with other nanoTime values from the
         * same process.
         */
        final long startMonotonicNs;
        /**
         * Null when the MMS timestamps could not be parsed, and written to the manifest as is.
         */
        final Long offsetMs;
        /**
         * Start battery facts are captured once here; the end facts are read fresh only during the
         * final write.
         */
        final int batteryPercentageStart;
        final String chargingStatusStart;
        // engine-pause intervals, in occurrence order so resume can pair with the latest open pause
        final List<ManifestWriter.SessionPauseEvent> pauseEvents = new ArrayList<>();
        // Mutable session state, guarded by lock: stop() fills it in and the poll timer reads it.
        final Object lock = new Object();
        /**
         * Null until stopRecording runs; writeSessionManifest adds the stop fields only once this
         * is set.
         */
        Long stopSystemMs;
        Long stopMonotonicNs;
        /**
         * Replaced at stop with the worker list taken at that moment, and the final write uses
         * this list rather than a fresh one.
         */
        List<SessionManifestSupport.Peer> peers = new ArrayList<>();
        /**
         * Monotonic milliseconds: stop nanoTime / 1_000_000 + FINALIZE_TIMEOUT_MS. It stays 0
         * until stop.
         */
        long deadlineMonoMs;
        /**
         * Once true, writeSessionManifest returns true without touching disk. It is set by a
         * successful final write, by a final write into a missing folder, and by abandonRun.
         */
        boolean finalWritten;
        // Set by startRecording(); the layout latch is released at stop and again
        // (idempotently) when the run is finalized or abandoned.
        String layoutKey;
        SessionFolderLatch.Decision layout;
        // The scheduled finalization poll; cancelled when the run is finalized or abandoned.
        ScheduledFuture<?> poll;

        SessionRun(String label, String mmsTimestamp, String mmsTimestampUtc, SessionStorage storage,
                   long startSystemMs, long startMonotonicNs, Long offsetMs,
                   int batteryPercentageStart, String chargingStatusStart) {
            this.label = label;
            this.key = SessionWorkerRegistry.keyOf(label, mmsTimestamp);
            this.mmsTimestamp = mmsTimestamp;
            this.mmsTimestampUtc = mmsTimestampUtc;
            this.storage = storage;
            this.startSystemMs = startSystemMs;
            this.startMonotonicNs = startMonotonicNs;
            this.offsetMs = offsetMs;
            this.batteryPercentageStart = batteryPercentageStart;
            this.chargingStatusStart = chargingStatusStart;
        }
    }

    /** How long each finalization poll waits before re-checking the worker termination reports. */
    private static final long FINALIZE_POLL_MS = 200L;

    /**
     * Maximum wait for the workers' stop reports before the final manifest is written anyway,
     * even if a worker never reported back.
     */
    static final long FINALIZE_TIMEOUT_MS = 20_000L;

    /**
     * Grace period after the completion deadline during which finalization keeps retrying a FAILED
     * final write. Past it the run is abandoned, so broken storage cannot leave stale runs and
     * poll executions behind after every start/stop cycle.
     */
    private static final long FINALIZE_GRACE_MS = 10_000L;

    /**
     * Read from handler threads and telemetry. stopRecording clears it first, so pause or resume
     * calls that race a stop become no-ops.
     */
    private volatile boolean recording;
    private final SessionRecordingLogger recordingLogger;
    private final SessionCoordinatorConfig coordinatorConfig;
    /**
     * Storage of the current run; stopRecording sets it to null between sessions.
     */
    private volatile SessionStorage sessionStorage;
    /**
     * Handlers copy this into a local exactly once, because stopRecording sets the field to null
     * while they may be running.
     */
    private volatile SessionRun currentRun;
    /**
     * Used only for logs and telemetry, and reset to "" after every stop.
     */
    private String currentSessionLabel = "";
    private String currentMmsTimestamp = "";
    private final BatteryMonitor batteryMonitor;
    /** Tracks which workers have reported run termination per session (workers/ manifest block). */
    private final SessionWorkerRegistry workerRegistry = SessionWorkerRegistry.getInstance();
    /** Runs still waiting for worker reports or for their final manifest write. */
    private final Set<SessionRun> pendingRuns = ConcurrentHashMap.newKeySet();
    /**
     * Created on first use by finalizerExecutor and set back to null by deinit, both under this
     * instance's monitor.
     */
    private ScheduledExecutorService finalizer;

    public SessionCoordinator(SessionCoordinatorConfig config) {
        super(config, VENDOR, new MMSDefaultActionsConfig());
        this.coordinatorConfig = config;
        this.recordingLogger = new SessionRecordingLogger();
        // The battery monitor is built from the application instance, so that instance must exist
        // before a coordinator is created.
        this.batteryMonitor = new BatteryMonitor(MultiCamApplication.getInstance());

        // Add a read-write property for the setting
        setupSessionFolderProperty();
    }

    /**
     * The "Flat session folder" switch on the settings page: writes coordinatorConfig's flag.
     * It applies from the next recording on - a running session keeps its layout.
     */
    private void setupSessionFolderProperty() {
        // Any failure here is only logged: the coordinator is still constructed, just without the
        // switch on its settings page.
        try {
            ReflectionFieldProperty<Boolean> flatSessionProperty =
                    new ReflectionFieldProperty<>(
                            "session_flat_folder",
                            "Flat session folder",
                            "On: cameras and GPS workers write their files directly into the "
                                    + "session folder (a worker id prefix is added to colliding "
                                    + "file names when more than one camera or GPS worker is "
                                    + "active). Off: one subfolder per worker (GPS/, HW_*). "
                                    + "Applies from the next recording.",
                            BooleanAdapter.newOnOff(),
                            coordinatorConfig,
                            "flatSessionFolder",
                            true);
            mms_properties.getMap().put(flatSessionProperty.getId(), flatSessionProperty);
        } catch (Exception e) {
            Logger.warning(LOG_TAG, "Failed to setup session properties: " + e.getMessage());
        }
    }

    /**
     * Recording folder name: prefer prefix_suffix, fall back to prefix only if suffix is empty,
     * and a timestamp fallback if both are empty.
     */
    public static String buildSessionDirName(String prefix, String suffix) {
        // Null is treated as empty. Examples: ("cam", "A") gives "cam_A", ("cam", "") gives "cam",
        // ("", "A") gives "_A", and ("", "") gives "session_" plus the current epoch milliseconds.
        String p = prefix == null ? "" : prefix;
        String s = suffix == null ? "" : suffix;
        if (p.isEmpty() && s.isEmpty()) {
            return "session_" + System.currentTimeMillis();
        }
        if (s.isEmpty()) {
            return p;
        }
        return p + "_" + s;
    }

    /**
     * The per-recording folder leaf name: the recording label, falling back to the MMS
     * timestamp, and to a time-based name if both are empty.
     */
    public static String buildRecordingLeafName(String label, String mmsTimestamp) {
        // The label wins even when a timestamp is present: ("run1", "ts") gives "run1", while
        // (null, "ts") or ("", "ts") gives "ts".
        if (label != null && !label.isEmpty()) {
            return label;
        }
        if (mmsTimestamp != null && !mmsTimestamp.isEmpty()) {
            return mmsTimestamp;
        }
        return "unknown_" + System.currentTimeMillis();
    }

    @Override
    public void startRecording(RecordingParameters parameters) throws Exception {
        // Build the storage folder name from the label, falling back to the timestamp
        String label = parameters.getLabel();
        String timestamp = parameters.getTimestamp();
        String dirName = buildRecordingLeafName(label, timestamp);

        // Both clocks are sampled back to back, so the manifest can relate wall time to monotonic
        // time for this run.
        long systemTimeMs = System.currentTimeMillis();
        long monotonicNs = System.nanoTime();
        // Null when the timestamps cannot be parsed; the session still starts and the manifest
        // carries a null offset.
        Long offsetMs = computeSessionOffset(timestamp, parameters.getUtcTimestamp(), systemTimeMs);

        Logger.info(LOG_TAG, "Starting session: " + dirName + " (offset=" + offsetMs + "ms)");

        // Resolve THIS run's layout here, once, through the shared latch; a flat layout uses
        // the latched leaf as folder name.
        SessionFolderLatch.Decision decision = SessionFolderPolicy.decisionFor(parameters);
        // Flat layout: the latched leaf is the folder name. Per-worker layout: the label/timestamp
        // leaf built above.
        String folderName = decision.flat ? decision.leaf : dirName;

        // Create storage for this session
        sessionStorage = new SessionStorage(coordinatorConfig.getRecordingsRootPath(), folderName);
        currentSessionLabel = label;
        currentMmsTimestamp = timestamp;

        BatteryMonitor.Snapshot bat = batteryMonitor.getSnapshot();
        SessionRun run = new SessionRun(label, timestamp, parameters.getUtcTimestamp(), sessionStorage,
                systemTimeMs, monotonicNs, offsetMs, bat.percentage, bat.chargingSource);
        // The key and the exact decision instance are both kept, because release only removes the
        // latch entry when that same instance is still latched.
        run.layoutKey = SessionFolderPolicy.keyOf(parameters);
        run.layout = decision;

        // A new session in the same folder: settle any pending run that still writes this
        // manifest before the fresh run is published.
        finalizePendingFor(run.storage.getSessionManifestFile());

        // currentRun is published before recording is set, and handlers also require a non-null
        // run, so a pause that arrives during the start is dropped rather than applied to the
        // previous run.
        currentRun = run;
        recording = true;
        recordingLogger.onRecordingStart(
                sessionStorage.getSessionFolder(),
                run.key,
                MultiCamApplication.getInstance().getWorkerRunnerManager());
        // The first manifest is not a final write, so finalWritten stays false and no end battery
        // is recorded. A failed write here is ignored and the start still succeeds.
        writeSessionManifest(run, "recording", collectPeers(), false);
    }

    /**
     * Records a shared engine pause, from pause_system_ms until the matching resume. Written
     * to the manifest immediately (status "paused"), so a pause that never resumes is still
     * on disk. No-op when not recording.
     */
    public void onTestPauseStarted() {
        // Read once into a local so a concurrent stopRecording setting currentRun to null cannot
        // change the run mid-method.
        SessionRun run = currentRun;
        if (!recording || run == null) {
            return;
        }
        // A pause counts as open while its resume_system_ms is still 0; the resume handler relies
        // on this.
        ManifestWriter.SessionPauseEvent event = new ManifestWriter.SessionPauseEvent();
        event.pause_system_ms = System.currentTimeMillis();
        event.pause_monotonic_ns = System.nanoTime();
        event.pause_utc = formatUtc(event.pause_system_ms);
        // The list is changed under run.lock because writeSessionManifest copies it under the same
        // lock.
        synchronized (run.lock) {
            run.pauseEvents.add(event);
        }
        writeSessionManifest(run, "paused", collectPeers(), false);
    }

    /** Closes the open pause interval (resume leg) and rewrites the manifest as "recording". */
    public void onTestPauseResumed() {
        SessionRun run = currentRun;
        if (!recording || run == null) {
            return;
        }
        synchronized (run.lock) {
            // A resume with no recorded pause is ignored.
            if (run.pauseEvents.isEmpty()) {
                return;
            }
            // Only the most recent pause is considered for closing.
            ManifestWriter.SessionPauseEvent event =
                    run.pauseEvents.get(run.pauseEvents.size() - 1);
            if (event.resume_system_ms != 0) {
                return; // already closed
            }
            event.resume_system_ms = System.currentTimeMillis();
            event.resume_monotonic_ns = System.nanoTime();
            event.resume_utc = formatUtc(event.resume_system_ms);
            // Wall-clock duration: a pause at 1000 ms resumed at 4500 ms gives duration_ms 3500.
            event.duration_ms = event.resume_system_ms - event.pause_system_ms;
        }
        writeSessionManifest(run, "recording", collectPeers(), false);
    }

    /**
     * Builds a new formatter on every call because SimpleDateFormat is not thread-safe, and pins
     * it to UTC with Locale.US so the output never depends on device settings.
     */
    private static String formatUtc(long systemMs) {
        SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        isoFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return isoFmt.format(new Date(systemMs));
    }

    @Override
    public void stopRecording() throws Exception {
        Logger.info(LOG_TAG, "Stopping session: " + currentSessionLabel);
        // Cleared before anything else so the pause and resume handlers stop touching this run.
        recording = false;

        // The final manifest is written once every worker has reported its own run
        // termination (workers/) or the deadline decides that is no longer coming.
        SessionRun run = currentRun;
        // A stop without a started run skips finalization and only resets the fields below.
        if (run != null) {
            long stopSystemMs = System.currentTimeMillis();
            long stopMonotonicNs = System.nanoTime();
            // Clocks and peers are sampled outside the lock so the worker query does not run while
            // run.lock is held.
            List<SessionManifestSupport.Peer> peers = collectPeers();
            synchronized (run.lock) {
                run.stopSystemMs = stopSystemMs;
                run.stopMonotonicNs = stopMonotonicNs;
                run.peers = peers;
                // Example: a stop at nanoTime 5_000_000_000 gives 5000 ms, so the deadline is
                // 25000 ms.
                run.deadlineMonoMs = stopMonotonicNs / 1_000_000L + FINALIZE_TIMEOUT_MS;
            }
            // Capture side is done; future starts read the live setting again.
            SessionFolderPolicy.release(run.layoutKey, run.layout);

            // Any decision other than WAIT, meaning all reports arrived or the deadline has
            // passed, finalizes right here on the calling thread.
            SessionManifestSupport.Decision decision = SessionManifestSupport.evaluate(
                    workerRegistry.snapshot(run.key), nowMonoMs(), run.deadlineMonoMs);
            if (decision == SessionManifestSupport.Decision.WAIT) {
                // First, best-effort manifest so an abrupt app death still leaves the session
                // structure on disk, marked as still open.
                writeSessionManifest(run, "stopping", peers, false);
                scheduleFinalization(run);
            } else {
                // Write the final manifest right away. A disk failure is handled exactly like
                // on the scheduled path (retry or give-up); stop() must not throw because of it.
                if (!finalizeRun(run, "")) {
                    scheduleFinalization(run);
                }
            }
        }

        // These are cleared whatever happened above; a still-pending run lives on only through
        // pendingRuns and its scheduled poll.
        sessionStorage = null;
        currentRun = null;
        currentSessionLabel = "";
        currentMmsTimestamp = "";
    }

    /**
     * Same units as deadlineMonoMs, so the two can be compared directly.
     */
    private static long nowMonoMs() {
        return System.nanoTime() / 1_000_000L;
    }

    /** Re-checks pending sessions until their final manifest could be written. Started lazily. */
    private void scheduleFinalization(final SessionRun run) {
        // Added before the poll is scheduled, so finalizePendingFor and deinit can see the run
        // even before its first poll.
        pendingRuns.add(run);
        // Synchronized with deinit(), which shuts the executor down under the same monitor.
        ScheduledExecutorService executor = finalizerExecutor();
        // Published under the run's own lock: abandonRun reads run.poll under the same one.
        synchronized (run.lock) {
            // Fixed delay: the first poll runs after 200 ms and each later one 200 ms after the
            // previous one ends. With one thread, the polls of all runs run one at a time, so a
            // slow write delays the others.
            run.poll = executor.scheduleWithFixedDelay(
                    new Runnable() {
                        @Override
                        public void run() {
                            pollRun(run);
                        }
                    },
                    FINALIZE_POLL_MS, FINALIZE_POLL_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Guarded by this instance's monitor, the same one deinit takes, so a poll can never be
     * scheduled on an executor while it is being shut down.
     */
    private synchronized ScheduledExecutorService finalizerExecutor() {
        if (finalizer == null) {
            finalizer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "SessionManifestFinalizer");
                // A daemon thread, so a pending finalization never keeps the JVM alive.
                t.setDaemon(true);
                return t;
            });
        }
        return finalizer;
    }

    private void pollRun(SessionRun run) {
        try {
            long nowMonoMs = nowMonoMs();
            SessionManifestSupport.Decision decision = SessionManifestSupport.evaluate(
                    workerRegistry.snapshot(run.key), nowMonoMs, run.deadlineMonoMs);
            if (decision == SessionManifestSupport.Decision.WAIT) {
                return;
            }
            // The timeout reason is passed on only for TIMED_OUT; any other final decision passes
            // "" and logs no warning.
            String reason = decision == SessionManifestSupport.Decision.TIMED_OUT
                    ? "not all workers reported their stop within " + FINALIZE_TIMEOUT_MS + "ms" : "";
            if (!finalizeRun(run, reason)) {
                // The final write FAILED. Keep retrying through a bounded grace period in case
                // the storage recovers; past the grace period from the completion deadline,
                // give up so stale runs/pollers cannot accumulate.
                if (nowMonoMs >= run.deadlineMonoMs + FINALIZE_GRACE_MS) {
                    Logger.error(LOG_TAG, "Session " + run.label
                            + ": final manifest could not be written, giving up");
                    abandonRun(run);
                }
            }
        } catch (Throwable t) {
            // An escaping exception cancels a fixed-delay task permanently.
            Logger.error(LOG_TAG, "Session finalization poll failed: " + t.getMessage());
        }
    }

    /**
     * Settles every pending run that writes into {@code manifestFile} before a new session
     * may write there. The guarantee is the early-return in writeSessionManifest(): a
     * completed manifest is never overwritten - so a superseded run has to finish FIRST.
     */
    private void finalizePendingFor(File manifestFile) {
        // Iterates a copy because finalizeRun and abandonRun remove entries from pendingRuns
        // during the loop.
        for (SessionRun old : new ArrayList<>(pendingRuns)) {
            // File.equals compares paths, so only a run whose manifest path matches the new run's
            // exactly is settled.
            if (!old.storage.getSessionManifestFile().equals(manifestFile)) {
                continue;
            }
            if (!finalizeRun(old, "a new session started in the same folder")) {
                // A stuck old run must not block a new session: abandon it, giving up
                // ITS manifest, and log that loudly.
                Logger.error(LOG_TAG, "Session " + old.label
                        + ": final manifest could not be written before a new session started"
                        + " in the same folder; abandoning the old session");
                abandonRun(old);
            }
        }
    }

    /**
     * Writes the final manifest of {@code run}: status "completed", the accumulated peers,
     * stop facts and the worker-termination reports that have arrived so far. On success
     * the run leaves the pending set, its workers/ tracking is released and its poll is
     * cancelled. Returns false if the write did not land on disk.
     */
    private boolean finalizeRun(SessionRun run, String reason) {
        List<SessionManifestSupport.Peer> peers;
        synchronized (run.lock) {
            // Peers are read under the lock because stopRecording assigns the list under it.
            peers = run.peers;
        }
        // The warning needs both an incomplete report set and a non-empty reason; a "" reason
        // always finalizes quietly.
        if (!SessionManifestSupport.allStopped(workerRegistry.snapshot(run.key)) && !reason.isEmpty()) {
            Logger.warning(LOG_TAG, "Session " + run.label + ": " + reason + "; finalizing manifest anyway");
        }
        boolean written = false;
        // At most three attempts with 100 ms sleeps between them, so roughly 200 ms of waiting
        // plus the write time in the worst case.
        for (int attempt = 0; attempt < 3 && !written; attempt++) {
            // True also means there was nothing left to do: the run was already final, or its
            // folder no longer exists.
            written = writeSessionManifest(run, "completed", peers, true);
            if (!written && attempt < 2) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    // An interrupt, such as shutdownNow from deinit, ends the retries and restores
                    // the interrupt flag for the caller.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (written) {
            // Success is cleaned up through abandonRun, which sets finalWritten again; that is
            // harmless because the manifest is already final.
            abandonRun(run);
        }
        return written;
    }

    /**
     * Retires {@code run}: removes it from the pending set, blocks further manifest writes,
     * cancels its poll and releases its worker tracking and layout latch.
     */
    private void abandonRun(SessionRun run) {
        pendingRuns.remove(run);
        synchronized (run.lock) {
            // Set under run.lock, which writeSessionManifest holds from its check through the file
            // write, so no write can land after this point.
            run.finalWritten = true;
            // cancel(false) stops future polls; a poll that is running (including this
            // thread on a grace giveup) finishes on its own.
            if (run.poll != null) {
                run.poll.cancel(false);
            }
        }
        workerRegistry.release(run.key);
        // Idempotent latch release for the aborted-start path; the normal stop()+poll path
        // already released at stop() time.
        SessionFolderPolicy.release(run.layoutKey, run.layout);
        // recordingLogger is told the run is finalized both on success and when the run is given
        // up.
        recordingLogger.onSessionFinalized(run.key, run.storage.getSessionFolder());
    }

    /** Best-effort list of the known workers. */
    private List<SessionManifestSupport.Peer> collectPeers() {
        // Peers follow the order of getKnownWorkerIds, and ids whose registration info is null are
        // skipped.
        List<SessionManifestSupport.Peer> peers = new ArrayList<>();
        try {
            for (String workerId : getKnownWorkerIds()) {
                WorkerRegistration info = getKnownWorkerInfo(workerId);
                if (info != null) {
                    peers.add(new SessionManifestSupport.Peer(info.getId(), info.getType()));
                }
            }
        } catch (RuntimeException e) {
            // Manifest content is best-effort: a worker-list hiccup must not prevent writing it.
            Logger.warning(LOG_TAG, "Could not list known workers: " + e.getMessage());
        }
        return peers;
    }

    @Override
    protected void onKnownWorkerJoins(WorkerRegistration worker) {
        Logger.info(LOG_TAG, "Worker joined: " + worker.getId());
    }

    @Override
    protected void onKnownWorkerLeaves(WorkerRegistration worker) {
        Logger.info(LOG_TAG, "Worker left: " + worker.getId());
    }

    @Override
    protected WorkerReturn onLoopInternal() throws InterruptedException {
        try {
            // Adds a 500 ms pause before each base loop iteration; the interrupt is rethrown
            // unchanged so the loop can end.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw e;
        }
        return super.onLoopInternal();
    }

    @Override
    protected void getTelemetryData(Telemetry telemetry) {
        super.getTelemetryData(telemetry);

        telemetry.addEntry("Recording", Boolean.toString(recording), "Session");
        telemetry.addEntry("Session label", currentSessionLabel, "Session");
        // The count is taken live from the known worker ids, not from the current run's peers.
        telemetry.addEntry("Worker count", Integer.toString(getKnownWorkerIds().length), "Session");

        // Battery reading
        BatteryMonitor.Snapshot bat = batteryMonitor.getSnapshot();
        telemetry.addEntry("Battery", bat.percentage + "%", "Device");
        // Reports "Yes" unless the charging source is null or exactly "Not charging".
        telemetry.addEntry("Charging", bat.chargingSource != null && !bat.chargingSource.equals("Not charging") ? "Yes" : "No", "Device");
    }

    @Override
    public void deinit() {
        Logger.info(LOG_TAG, "Deinitializing SessionCoordinator");
        // Best-effort final manifests for anything still waiting for worker reports.
        for (SessionRun run : new ArrayList<>(pendingRuns)) {
            finalizeRun(run, "coordinator shut down before all workers reported their stop");
        }
        // Stop the executor: shutdownNow() interrupts a poll still blocked on a write.
        synchronized (this) {
            if (finalizer != null) {
                finalizer.shutdownNow();
                // Set to null so a later scheduleFinalization would create a fresh executor
                // through finalizerExecutor.
                finalizer = null;
            }
        }
        super.deinit();
    }

    private static Long computeSessionOffset(String mmsTimestamp, String utcTimestamp, long systemTimeMs) {
        // Returns null when parsing fails; the warning is logged once per start.
        Long offset = WorkerTimingManifest.computeOffsetMs(mmsTimestamp, utcTimestamp, systemTimeMs);
        if (offset == null) {
            Logger.warning(LOG_TAG, "Could not parse MMS timestamp for offset: "
                    + mmsTimestamp + " / utc=" + utcTimestamp);
        }
        return offset;
    }

    /**
     * Returns false only when the file write throws IOException. Every other outcome, including a
     * skipped write, returns true, so callers retry only on real I/O failures.
     */
    private boolean writeSessionManifest(SessionRun run, String session_status,
                                         List<SessionManifestSupport.Peer> peers, boolean finalizing) {
        // With no run or storage there is nothing to write, and that counts as success.
        if (run == null || run.storage == null) {
            return true;
        }
        // The formatter is local because this runs on both the caller's thread and the finalizer
        // thread.
        SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        isoFmt.setTimeZone(TimeZone.getTimeZone("UTC"));

        ManifestWriter.SessionManifest manifest = new ManifestWriter.SessionManifest();
        manifest.session_label = run.label;
        manifest.session_status = session_status;
        manifest.mms_timestamp = run.mmsTimestamp;
        manifest.mms_timestamp_utc = run.mmsTimestampUtc;
        manifest.orchestration_start_utc = isoFmt.format(new Date(run.startSystemMs));
        manifest.orchestration_start_time_ms = run.startSystemMs;
        manifest.orchestration_start_monotonic_ns = run.startMonotonicNs;
        manifest.session_offset_ms = run.offsetMs;
        // Battery snapshots - taken at the run's own moments (start here, end in the final write)
        manifest.battery_percentage_start = run.batteryPercentageStart;
        manifest.charging_status_start = run.chargingStatusStart;
        if (finalizing) {
            // End battery facts appear only in the final manifest, read at the moment it is
            // written.
            BatteryMonitor.Snapshot batEnd = batteryMonitor.getSnapshot();
            manifest.battery_percentage_end = batEnd.percentage;
            manifest.charging_status_end = batEnd.chargingSource;
        }

        synchronized (run.lock) {
            // Never downgrade the final record: once the final manifest is on disk (or the
            // run was abandoned), any later write - timeout tick, grace giveup, deinit - is a
            // no-op. The check plus the file write below are ONE unit under this lock.
            if (run.finalWritten) {
                return true;
            }
            if (run.stopSystemMs != null) {
                // Stop fields are read under the lock because stopRecording assigns them under it.
                manifest.orchestration_stop_utc = isoFmt.format(new Date(run.stopSystemMs));
                manifest.orchestration_stop_time_ms = run.stopSystemMs;
                manifest.orchestration_stop_monotonic_ns = run.stopMonotonicNs;
            }
            if (!run.pauseEvents.isEmpty()) {
                // Copies the list so the writer gets the events present at this moment; a pause or
                // resume cannot change it during the write, because both also need run.lock.
                manifest.pause_events = new ArrayList<>(run.pauseEvents);
            }

            // Storage location this session wrote to (+ fallback-triggered flag when the
            // configured external volume was not available)
            MultiCamApplication app = MultiCamApplication.getInstance();
            // The application instance may be null, and then the storage fields are left out of
            // the manifest.
            if (app != null && app.getEffectiveRecordingsDir() != null) {
                manifest.storage_target = app.getEffectiveRecordingsDir().getAbsolutePath();
                manifest.storage_expected = app.getExpectedRecordingsPath();
                if (app.isStorageFallbackTriggered()) {
                    manifest.storage_fallback = true;
                }
            }

            // Worker topology: the peers plus this coordinator, with the termination reports
            // received so far.
            manifest.workers.addAll(SessionManifestSupport.buildWorkers(
                    peers, workerRegistry.snapshot(run.key), finalizing,
                    getId(), SessionManifestSupport.selfStatus(session_status)));

            File manifestFile = run.storage.getSessionManifestFile();
            File parent = manifestFile.getParentFile();
            // A null parent or a folder that is no longer a directory skips the write.
            if (parent == null || !parent.isDirectory()) {
                // Recoverable, never an exception: the folder may be gone for good (removed card,
                // an abandoned run), and this is reached from the finalization paths.
                Logger.warning(LOG_TAG, "Session folder no longer exists, manifest not written: " + parent);
                if (finalizing) {
                    // A final write into a missing folder still marks the run final, so the poller
                    // and deinit stop retrying.
                    run.finalWritten = true;
                }
                return true;
            }
            try {
                // The disk write happens while run.lock is held, so pause, resume and stop for
                // this run wait on the I/O.
                ManifestWriter.writeSessionManifest(manifestFile, manifest);
                if (finalizing) {
                    run.finalWritten = true;
                }
                return true;
            } catch (IOException e) {
                Logger.error(LOG_TAG, "Failed to write session manifest: " + e.getMessage());
                // The caller retries or gives up.
                return false;
            }
        }
    }

    // IWorker interface methods (required implementations)
    @Override
    public String getStreamType() {
        // The coordinator produces no media stream of its own.
        return "none";
    }

    @Override
    public String getSubType() {
        return "session";
    }

    @Override
    public void pushLightSensorData(LightSensorData data) {
        // Not used for SessionCoordinator
    }

    @Override
    public void pushNMEAData(String data) {
        // Not used for SessionCoordinator
    }

    @Override
    protected boolean requestsDedicatedTelemetryThread() {
        return false;
    }
}
