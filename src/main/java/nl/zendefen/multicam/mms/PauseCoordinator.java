/*
 * Sends one pause or resume request to every worker the application's worker runner manager
 * currently holds, choosing the action by worker type, then reports the new state to listeners on
 * the main thread. The shared state is the paused flag plus the pause start timestamp. pauseAll
 * and resumeAll are synchronized and gate on compareAndSet, so only the first of repeated calls
 * reaches the workers. reset clears the state without touching workers.
 */
package nl.zendefen.multicam.mms;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.WorkerRunner;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerRecordingFiles;
import nl.zendefen.multicam.MultiCamApplication;
import nl.zendefen.multicam.workers.camera.CameraEngine;
import nl.zendefen.multicam.workers.virtual.BlackFrameEngine;

/**
 * Testmode-only global pause/resume coordinator for the MMS environment.
 *
 * <p>When pause is requested it fans out to all active workers:</p>
 * <ul>
 * <li>{@link VirtualCameraMmsWorker} → {@link BlackFrameEngine#pause()} /
 *     {@link BlackFrameEngine#resume()}</li>
 * <li>{@link GPSWorkerBase} workers → {@link GPSWorkerRecordingFiles#setPaused(boolean)}
 *     on the currently-open recording files</li>
 * <li>{@link CameraMmsWorker} workers → {@link CameraEngine#pauseRecording()}
 *     / {@link CameraEngine#resumeRecording()}</li>
 * <li>{@link SessionCoordinator} → notified of pause start and resume</li>
 * </ul>
 *
 * <p>Camera and virtual camera workers also get each pause and resume stamped in the timing
 * manifest of their running recording ({@code pause_events}).</p>
 *
 * <p>Other {@link IWorker} types are left untouched.</p>
 *
 * <p>State is broadcast to registered {@link Listener listeners} via the
 * main thread so UI components only need to implement a single callback.</p>
 *
 * <p>This coordinator is a process-wide singleton ({@link #getInstance()}).</p>
 */
public final class PauseCoordinator {
    private static final String LOG_TAG = "PauseCoordinator";

    public interface Listener {
        void onPauseStateChanged(boolean isPaused);
    }

    /**
     * volatile is what makes the double-checked locking in getInstance sound, because another
     * thread can't observe a partly constructed instance through this field.
     */
    private static volatile PauseCoordinator INSTANCE;

    public static PauseCoordinator getInstance() {
        // Reading the field once into a local means the common already-created path costs one
        // volatile read and no lock.
        PauseCoordinator local = INSTANCE;
        if (null == local) {
            synchronized (PauseCoordinator.class) {
                local = INSTANCE;
                if (null == local) {
                    local = new PauseCoordinator();
                    INSTANCE = local;
                }
            }
        }
        return local;
    }

    private final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Zero is the "not paused" sentinel that elapsedPausedNanos checks.
     */
    private volatile long pauseStartedAtNanos = 0L;

    /**
     * Copy-on-write lets the main-thread loop in notifyListeners iterate while other threads add
     * or remove listeners.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void addListener(final Listener listener) {
        // addIfAbsent keeps a listener registered twice from getting two callbacks per change.
        if (null != listener) listeners.addIfAbsent(listener);
    }

    public void removeListener(final Listener listener) {
        listeners.remove(listener);
    }

    public boolean isPaused() {
        return paused.get();
    }

    /**
     * Elapsed pause time in nanos, or 0 if not currently paused.
     */
    public long elapsedPausedNanos() {
        final long start = pauseStartedAtNanos;
        // For example, a pause started at nanoTime 5_000_000_000 and queried at 7_500_000_000
        // returns 2_500_000_000, or 2.5 s.
        return 0L == start ? 0L : System.nanoTime() - start;
    }

    /**
     * Pause every active pausable worker in the current MMS environment.
     * Idempotent — a second call is a no-op.
     */
    public synchronized void pauseAll() {
        // The flag flips before the fan-out, so isPaused already reports true while workers are
        // still being paused.
        if (!paused.compareAndSet(false, true)) {
            return; // already paused
        }
        pauseStartedAtNanos = System.nanoTime();

        Logger.info(LOG_TAG, "Test-mode pause: fanning out to all active workers");
        int cameraCount = 0;
        int virtualCount = 0;
        int gpsCount = 0;

        // Workers with a null engine or no open recording files are skipped and left out of the
        // counts. SessionCoordinator is notified but never counted.
        for (final WorkerRunner.WorkerRunnerContext ctx : contexts()) {
            final IWorker worker = ctx.getWorker();
            if (null == worker) continue;

            // A worker matching more than one of these types only gets the first matching branch,
            // so the order of checks decides its handling.
            if (worker instanceof CameraMmsWorker) {
                final CameraEngine engine = ((CameraMmsWorker) worker).getEngine();
                if (null != engine) {
                    engine.pauseRecording();
                    stampPause(((CameraMmsWorker) worker).getTimingManifest(), true);
                    cameraCount++;
                }
            } else if (worker instanceof VirtualCameraMmsWorker) {
                final BlackFrameEngine engine =
                        ((VirtualCameraMmsWorker) worker).getEngine();
                if (null != engine) {
                    engine.pause();
                    stampPause(((VirtualCameraMmsWorker) worker).getTimingManifest(), true);
                    virtualCount++;
                }
            } else if (worker instanceof GPSWorkerBase) {
                final GPSWorkerRecordingFiles files =
                        ((GPSWorkerBase) worker).getCurrentRecordingFiles();
                if (null != files) {
                    files.setPaused(true);
                    gpsCount++;
                }
            } else if (worker instanceof SessionCoordinator) {
                ((SessionCoordinator) worker).onTestPauseStarted();
            }
        }

        Logger.info(LOG_TAG, "Test-mode paused: cameras=" + cameraCount
                + " virtual=" + virtualCount + " gps=" + gpsCount);
        notifyListeners(true);
    }

    /**
     * Resume every active pausable worker. Idempotent — a second call is a no-op.
     */
    public synchronized void resumeAll() {
        if (!paused.compareAndSet(true, false)) {
            return; // already resumed
        }
        // For example, 3_250_400_000 ns of pause divides to 3250 ms, with the sub-millisecond
        // remainder truncated.
        final long elapsedMs = (System.nanoTime() - pauseStartedAtNanos) / 1_000_000L;
        pauseStartedAtNanos = 0L;

        Logger.info(LOG_TAG, "Test-mode resume: fanning out (pause duration " + elapsedMs + "ms)");

        for (final WorkerRunner.WorkerRunnerContext ctx : contexts()) {
            final IWorker worker = ctx.getWorker();
            if (null == worker) continue;

            if (worker instanceof CameraMmsWorker) {
                final CameraEngine engine = ((CameraMmsWorker) worker).getEngine();
                if (null != engine) {
                    engine.resumeRecording();
                    stampPause(((CameraMmsWorker) worker).getTimingManifest(), false);
                }
            } else if (worker instanceof VirtualCameraMmsWorker) {
                final BlackFrameEngine engine =
                        ((VirtualCameraMmsWorker) worker).getEngine();
                if (null != engine) {
                    engine.resume();
                    stampPause(((VirtualCameraMmsWorker) worker).getTimingManifest(), false);
                }
            } else if (worker instanceof GPSWorkerBase) {
                final GPSWorkerRecordingFiles files =
                        ((GPSWorkerBase) worker).getCurrentRecordingFiles();
                if (null != files) files.setPaused(false);
            } else if (worker instanceof SessionCoordinator) {
                ((SessionCoordinator) worker).onTestPauseResumed();
            }
        }

        notifyListeners(false);
    }

    /**
     * Toggles between paused and resumed.
     */
    public void togglePause() {
        // The read and the call aren't atomic together. If another thread changes state in
        // between, compareAndSet in the chosen method turns this call into a no-op instead of a
        // second toggle.
        if (paused.get()) resumeAll();
        else pauseAll();
    }

    /**
     * Reset coordinator state without notifying workers or listeners.
     */
    public void reset() {
        // Workers paused before a reset stay paused, and a later resumeAll does nothing because
        // the flag is already false.
        paused.set(false);
        pauseStartedAtNanos = 0L;
    }

    /** Records the pause or resume in the worker's timing manifest (its pause_events). */
    private static void stampPause(final WorkerTimingManifest manifest, final boolean pausing) {
        if (null == manifest) return;
        if (pausing) manifest.captureRecordingPaused();
        else manifest.captureRecordingResumed();
    }

    private Iterable<WorkerRunner.WorkerRunnerContext> contexts() {
        final MultiCamApplication app = MultiCamApplication.getInstance();
        // With no application or manager, pause and resume still flip state and notify listeners,
        // but reach no workers.
        if (null == app) return Collections.emptyList();
        final WorkerRunnerManager manager = app.getWorkerRunnerManager();
        if (null == manager) return Collections.emptyList();
        return manager.getWorkerContexts();
    }

    private void notifyListeners(final boolean isPaused) {
        // Callbacks run later on the UI thread even when pauseAll is called there. Each post
        // captures its own isPaused value, so listeners see every transition in order.
        mainHandler.post(() -> {
            for (final Listener listener : listeners) {
                // A listener that throws doesn't stop the remaining listeners from being called.
                try {
                    listener.onPauseStateChanged(isPaused);
                } catch (Exception ignore) {}
            }
        });
    }
}
