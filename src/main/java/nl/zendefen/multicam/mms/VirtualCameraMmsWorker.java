/*
 * Records a synthetic video of black frames for MMS instead of capturing from hardware, and plugs
 * into the base recording worker's start/stop lifecycle. startRecording builds a timing manifest
 * and parks it as pending. createRecording resolves the session folder and file names.
 * startRecordingInternal promotes the manifest, builds a BlackFrameEngine with the shared output
 * sink, and for GoPro MP4 also starts a GPMF sampler and a GPS source watch. stopRecordingInternal
 * tears these down in reverse order and records frame-row results and any forced error in the
 * manifest. The loop polls the GPS watch, and telemetry reports the config plus live engine and
 * GPS-warning state.
 */
package nl.zendefen.multicam.mms;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.Recording;
import nl.zendefen.mms.RecordingType;
import nl.zendefen.mms.core.MMSDefaultActionsConfig;
import nl.zendefen.mms.core.protocol.datastructures.LightSensorData;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.enums.SystemStatus;
import nl.zendefen.mms.core.protocol.enums.WorkerReturn;
import nl.zendefen.mms.settings.adapters.IntAdapter;
import nl.zendefen.mms.settings.properties.ReflectionFieldProperty;
import nl.zendefen.mms.workers.RecordingWorkerBase;
import nl.zendefen.multicam.telemetry.GpmfSampler;
import nl.zendefen.multicam.telemetry.TelemetrySource;
import nl.zendefen.multicam.workers.camera.CameraEngine;
import nl.zendefen.multicam.workers.camera.FinalizeFailure;
import nl.zendefen.multicam.workers.camera.FrameRowConfirmer;
import nl.zendefen.multicam.workers.camera.GoProMuxSink;
import nl.zendefen.multicam.workers.camera.OutputSink;
import nl.zendefen.multicam.workers.virtual.BlackFrameEngine;

/**
 * MMS worker that behaves as a virtual camera but performs no real
 * hardware capture. It records black frames through a {@link BlackFrameEngine}.
 *
 * Supports the same output formats as real cameras by reusing the same
 * {@link CameraEngine} sink dispatch. With GoPro MP4 output, GPS data from
 * the selected source is embedded as GPMF telemetry.
 */
public class VirtualCameraMmsWorker extends RecordingWorkerBase {

    /**
     * Passed to the base constructor as the vendor name for every virtual camera worker.
     */
    private static final String VENDOR = "ZendeFen";

    /** Validity of a published GPS source warning telemetry message. */
    private static final long WARNING_VALIDITY_MS = 300_000L;

    private static final String LOG_TAG = "VirtualCameraMmsWorker";

    /**
     * Kept as the application context, so this long-lived worker never holds on to a shorter-lived
     * caller context such as an Activity.
     */
    private final Context appContext;
    /**
     * Shared with the reflection properties registered in setupVirtualProperties, which bind to
     * its fields by name; size, fps and format are read from it again at every recording start, so
     * property edits apply to the next recording.
     */
    private final VirtualCameraConfig config;
    /**
     * Engine of the recording in progress; null before the first start, after
     * stopRecordingInternal and after deinit, which is why every reader copies it to a local and
     * null-checks it.
     */
    private volatile BlackFrameEngine frameEngine;
    /**
     * Per-recording GPMF/GPS timed-metadata pipeline; only created for GoPro
     * MP4 output. Started alongside the encoder, stopped first on teardown
     * (see {@link #stopRecordingInternal}).
     */
    private volatile GpmfSampler gpmfSampler;
    /**
     * Watches the resolved GPS source and publishes warnings through MMS
     * telemetry/logs without stalling the video writer.
     */
    private volatile GpsSourceWatch gpsWatch;
    // Published GPS source warning currently exposed through MMS telemetry.
    private volatile String gpsWarning = "";
    /**
     * Per-worker CSV filename, set in {@link #createRecording(RecordingParameters)}
     * and used by the per-recording engine created in
     * {@link #startRecordingInternal}.
     */
    private volatile String frameTimestampsFileName = "frame_timestamps.csv";
    /** Base video filename the encoder writes into the session folder, from the
     *  camera plan; set in {@link #createRecording}. */
    private volatile String videoBaseName;
    /**
     * Separates the manifest of a start signal that has just arrived from the manifest of the
     * recording that actually started, so overlapping start/stop calls touch the right session.
     */
    private final WorkerTimingLifecycle timingLifecycle = new WorkerTimingLifecycle();

    public VirtualCameraMmsWorker(Context context, VirtualCameraConfig config) {
        super(config, VENDOR, new MMSDefaultActionsConfig());
        this.appContext = context.getApplicationContext();
        this.config = config;
        setupVirtualProperties();
    }

    /**
     * Registers width, height and fps as integer properties bounded by their IntAdapter ranges
     * (16–7680, 16–4320 and 1–120). Each is keyed by its id, so registering an id again replaces
     * the earlier entry. Any exception is only logged, so construction still succeeds, possibly
     * with only some properties registered.
     */
    private void setupVirtualProperties() {
        try {
            ReflectionFieldProperty<Integer> videoWidthProp = new ReflectionFieldProperty<>(
                    "camera_video_width",
                    "Video Width",
                    "Recording video width in pixels",
                    new IntAdapter(16, 7680, 1),
                    config, "videoWidth", true);
            mms_properties.getMap().put(videoWidthProp.getId(), videoWidthProp);

            ReflectionFieldProperty<Integer> videoHeightProp = new ReflectionFieldProperty<>(
                    "camera_video_height",
                    "Video Height",
                    "Recording video height in pixels",
                    new IntAdapter(16, 4320, 1),
                    config, "videoHeight", true);
            mms_properties.getMap().put(videoHeightProp.getId(), videoHeightProp);

            ReflectionFieldProperty<Integer> targetFpsProp = new ReflectionFieldProperty<>(
                    "camera_target_fps",
                    "Target FPS",
                    "Target recording frame rate",
                    new IntAdapter(1, 120, 1),
                    config, "targetFps", true);
            mms_properties.getMap().put(targetFpsProp.getId(), targetFpsProp);

            // Format-related properties come from the shared helper, so virtual and real cameras
            // expose the same format choices.
            CameraPropertyHelper.registerCameraFormatProperties(
                    mms_properties.getMap(), config);
        } catch (Exception e) {
            Logger.warning(LOG_TAG, "Failed to setup virtual camera properties: " + e.getMessage());
        }
    }

    @Override
    public void startRecording(RecordingParameters params) throws Exception {
        // Built before the base start runs, so the captured arrival time reflects the MMS signal
        // rather than the time spent setting up the recording.
        WorkerTimingManifest timingManifest = new WorkerTimingManifest();
        // Arrival time of the start signal from MMS.
        timingManifest.captureSignalArrival(params.getTimestamp(), params.getUtcTimestamp());
        timingManifest.worker_id = getId();
        timingManifest.worker_type = "virtual_camera";
        timingManifest.hardware_id = VirtualCameraConfig.buildWorkerDir(config.getVirtualIndex());
        timingManifest.configuration_file = config.getLoadedFilePath();
        timingManifest.mms_rec_label = params.getLabel();
        // Parked as pending rather than current, so startRecordingInternal can promote it while an
        // older session that is still stopping keeps its own manifest.
        timingLifecycle.setPending(timingManifest);

        try {
            super.startRecording(params);
        } catch (Exception | Error e) {
            // startFailed decides, based on whether the manifest was already promoted, whether
            // this failure is recorded on it; the exception is then rethrown unchanged.
            timingLifecycle.startFailed(timingManifest, e);
            throw e;
        }
    }

    @Override
    public void stopRecording() throws Exception {
        // May be null when no recording was promoted; every manifest use in this method is guarded
        // for that.
        WorkerTimingManifest manifest = timingLifecycle.current();
        // Time at which MMS signals that recording should stop.
        if (manifest != null)
            manifest.captureStopSignal();

        Throwable stopFailure = null;
        try {
            super.stopRecording();
        } catch (Exception | Error e) {
            stopFailure = e;
            throw e;
        } finally {
            // finishStop receives null when the base stop succeeded, and the caught throwable
            // otherwise.
            if (manifest != null)
                manifest.finishStop(stopFailure);
        }
    }

    /**
     * Starts the {@link BlackFrameEngine} for a new recording bound to the
     * recording folder created by the base class.
     */
    @Override
    protected void startRecordingInternal(Recording recording) throws Exception {
        // Returns null when no start signal is pending, so all manifest work below is skipped in
        // that case but recording still proceeds.
        WorkerTimingManifest manifest = timingLifecycle.promote();

        CameraEngine.VideoOutputFormat format = config.resolveOutputFormat();
        File folder = recording.getRecordingFolderPath();
        // exists() is checked first because mkdirs() also returns false when the directory is
        // already there.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Could not create recording directory: " + folder);
        }

        String workerId = VirtualCameraConfig.buildWorkerId(config.getVirtualIndex());
        BlackFrameEngine engine = new BlackFrameEngine(
                workerId,
                config.getVideoWidth(),
                config.getVideoHeight(),
                config.getTargetFps(),
                format,
                config.getVirtualIndex());
        this.frameEngine = engine;
        // Set on every new engine, because a fresh engine is created per recording and would
        // otherwise not get the name chosen in createRecording.
        engine.setFrameTimestampsFileName(frameTimestampsFileName);
        // Match the real-camera encoder base name so virtual videos follow the
        // session naming plan.
        engine.setVideoBaseName(videoBaseName);

        // Virtual cameras use the same CameraEngine output sink wiring as real
        // workers.
        OutputSink sink = CameraEngine.createSinkFor(format, appContext, workerId);
        // Virtual cameras do not rotate; pin rotation explicitly so a previous
        // session's rotation cannot leak onto this one.
        sink.setRotationDegrees(0);

        // GoPro MP4: drive the GPMF/GPS timed-metadata sampler from the selected
        // GPS source. Only a GoPro mux sink can carry the GPMF track, hence the
        // instanceof guard.
        GpmfSampler sampler = null;
        // The format check alone is not enough: only a GoProMuxSink can accept GPMF samples, and
        // the cast on the sampler line depends on this guard.
        if (format == CameraEngine.VideoOutputFormat.GOPRO_MP4 && sink instanceof GoProMuxSink) {
            // Matches the configured GPS source against the candidates available right now, so the
            // choice is re-evaluated at each recording start.
            GpsSourceChoices.Resolution source = GpsSourceChoices.resolve(config.getGpsSource(),
                    CameraPropertyHelper.currentGpsCandidates());
            TelemetrySource telemetrySource = CameraMmsWorker.sourceFor(source);
            // The watch is started before the sampler so that problems with the resolved source
            // are reported from the moment samples begin.
            startGpsWatch(workerId, source, telemetrySource);
            // The sampler's start time uses System.nanoTime, the same clock the watch and the loop
            // poll use.
            sampler = new GpmfSampler((GoProMuxSink) sink, telemetrySource, System.nanoTime());
            sampler.start();
            gpmfSampler = sampler;
            Logger.info(LOG_TAG, workerId + ": GpmfSampler started (gpsSource="
                    + config.getGpsSource() + ")");
        }

        try {
            // If the engine fails to start, the sampler and GPS watch started above are torn down
            // before rethrowing, so no telemetry pipeline is left feeding an unused sink.
            engine.start(sink, folder);
        } catch (Exception e) {
            // Stop the GPS telemetry pipeline before failing the worker.
            if (sampler != null) {
                sampler.stop();
                gpmfSampler = null;
                stopGpsWatch();
            }
            this.frameEngine = null;
            throw e;
        }

        // The manifest is filled in only after engine.start returned, so a failed start never
        // writes a "recording" status.
        if (manifest != null) {
            manifest.captureActualStart();
            manifest.data_paths = Arrays.asList(folder.getAbsolutePath());
            manifest.status = "recording";
            // Rotation is pinned to 0; record the source explicitly so the
            // manifest is unambiguous next to the real-camera cases.
            manifest.rotation_degrees = 0;
            manifest.rotation_source = "virtual";
            // Save timing only after the engine started cleanly.
            manifest.saveToRecordingFolder(folder);
        }

        Logger.info(LOG_TAG, workerId + ": Virtual recording started in " + folder.getAbsolutePath());
    }

    /**
     * Closes any previous watch first, so at most one watch is active and a stale warning is
     * cleared. onProblem stores the note for telemetry and schedules a Warning message valid for
     * 300 s; onRecovered clears it and schedules a FullyFunctional message valid for 10 s.
     */
    private void startGpsWatch(String engineId,
                               GpsSourceChoices.Resolution source,
                               TelemetrySource telemetrySource) {
        stopGpsWatch();
        if (source.status == GpsSourceChoices.Status.LEGACY_RESOLVED)
            Logger.info(LOG_TAG, engineId + ": GPS source " + source.note);
        gpsWatch = GpsSourceWatch.start(source, telemetrySource, new GpsSourceWatch.Listener() {
            @Override
            public void onProblem(String note) {
                String message = engineId + ": " + note;
                // Only the note is stored; the logged and scheduled message also carries the
                // engine id.
                gpsWarning = note;
                Logger.warning(LOG_TAG, message);
                scheduleTelemetryMessage(message, SystemStatus.Warning, WARNING_VALIDITY_MS);
            }

            @Override
            public void onRecovered(String note) {
                gpsWarning = "";
                Logger.info(LOG_TAG, engineId + ": " + note);
                scheduleTelemetryMessage(engineId + ": " + note, SystemStatus.FullyFunctional, 10_000L);
            }
        }, System.nanoTime());
    }

    /**
     * The field is read and nulled before close, so later loop iterations, which copy gpsWatch
     * before polling, no longer pick up the watch being closed.
     */
    private void stopGpsWatch() {
        GpsSourceWatch watch = gpsWatch;
        gpsWatch = null;
        if (watch != null) {
            watch.close();
        }
        // Cleared even when no watch existed, so telemetry never shows a warning from a previous
        // session.
        gpsWarning = "";
    }

    /**
     * Stops the active {@link BlackFrameEngine}; the next
     * {@code startRecording} creates a new engine.
     */
    @Override
    protected void stopRecordingInternal(Recording recording) throws Exception {
        // Stop feeding samples, then stop the encoder, so the muxer is idle
        // before BlackFrameEngine closes it.
        GpmfSampler sampler = gpmfSampler;
        if (sampler != null) {
            sampler.stop();
            gpmfSampler = null;
        }
        stopGpsWatch();
        // Read before the engine stops, so the stop time and frame results go into the manifest of
        // the session being stopped.
        WorkerTimingManifest manifest = timingLifecycle.current();

        BlackFrameEngine engine = frameEngine;
        if (engine != null) {
            // The engine is stopped first, because the frame-row summary, finalize failure and
            // failed-write count read below describe the finished recording.
            engine.stop();
            if (manifest != null) {
                manifest.captureActualStop();
                FrameRowConfirmer.Summary frameRows = engine.getFrameRowSummary();
                manifest.setFrameRows(frameRows);
                // Combines the finalize failure, whether the recording ended with no frame rows
                // (only when a summary exists), and the failed frame-write count into one error
                // text; null means the recording is not marked failed.
                String failure = FinalizeFailure.forcedError(engine.getFinalizeFailure(),
                        frameRows != null && !frameRows.hasFrames(),
                        engine.getFailedFrameWrites());
                if (failure != null) {
                    Logger.error(LOG_TAG, VirtualCameraConfig.buildWorkerId(config.getVirtualIndex())
                            + ": recording failed: " + failure);
                    manifest.setForcedError(failure);
                }
            }
            // Cleared so the next start builds a new engine and telemetry stops reporting this
            // one.
            frameEngine = null;
        }
        // Clears the lifecycle only if this manifest is still current; a manifest that a newer
        // start has already promoted is kept.
        timingLifecycle.clearIf(manifest);

        Logger.info(LOG_TAG, VirtualCameraConfig.buildWorkerId(config.getVirtualIndex()) + ": Virtual recording stopped");
    }

    @Override
    protected Recording createRecording(RecordingParameters params) throws IOException {
        // Per-worker CSV name, captured here (the base class creates the
        // recording folder before startRecordingInternal builds the engine).
        SessionFolderPolicy.CameraPlan plan = SessionFolderPolicy.cameraPlan(params,
                config.getRecordingRootPath(), config.getWorkerDirectoryName(), config.getMMSWorkerId());
        frameTimestampsFileName = plan.frameTimestampsName;
        // The plan builds the video base name from a per-worker tag such as "virtual_0" for
        // virtual index 0.
        videoBaseName = plan.videoBaseName("virtual_" + config.getVirtualIndex());
        // The returned recording's folder is what startRecordingInternal later creates if it is
        // missing and writes into.
        return AppCameraRecording.open(params, plan.targetFolder);
    }

    @Override
    protected RecordingType getRecordingType() {
        return RecordingType.Video;
    }

    /**
     * Runs the base loop, polls the GPS source watch if one is active, then
     * pauses briefly.
     */
    @Override
    protected WorkerReturn onLoopInternal() throws InterruptedException {
        // The base loop result is returned unchanged; GPS polling and the 100 ms sleep are added
        // after it, so each iteration takes at least 100 ms.
        WorkerReturn wr = super.onLoopInternal();
        GpsSourceWatch watch = gpsWatch;
        // Polling happens on the loop thread, while start and stop replace the watch, which is why
        // it is copied into a local first.
        if (watch != null)
            watch.poll(System.nanoTime());
        Thread.sleep(100);
        return wr;
    }

    /** Telemetry is reported from a dedicated thread. */
    @Override
    protected boolean requestsDedicatedTelemetryThread() {
        return true;
    }

    @Override
    protected void getTelemetryData(Telemetry telemetry) {
        super.getTelemetryData(telemetry);
        telemetry.addEntry("Virtual Index", Integer.toString(config.getVirtualIndex()), "VirtualCamera");
        // Shown as width×height, for example 1920×1080.
        telemetry.addEntry("Video size", config.getVideoWidth() + "\u00D7" + config.getVideoHeight(), "VirtualCamera");
        telemetry.addEntry("Target FPS", Integer.toString(config.getTargetFps()), "VirtualCamera");
        telemetry.addEntry("Output Format", config.getOutputFormat(), "VirtualCamera");
        telemetry.addEntry("GPS Source", config.getGpsSource(), "VirtualCamera");
        // Copied once, because the GPS watch callbacks may replace the field between the check and
        // the use.
        String warning = gpsWarning;
        if (warning != null && !warning.isEmpty()) {
            telemetry.addEntry("GPS warning", warning, "VirtualCamera");
        }
        BlackFrameEngine engine = frameEngine;
        // Recording state and frame count are reported only while an engine exists, that is,
        // between start and stop.
        if (engine != null) {
            telemetry.addEntry("Recording", Boolean.toString(engine.isRunning()), "VirtualCamera");
            telemetry.addEntry("Frame count", Long.toString(engine.getFrameCount()), "VirtualCamera");
            engine.getFrameCount();
        }
    }

    @Override
    public String getStreamType() {
        return "video";
    }

    @Override
    public String getSubType() {
        return "virtual_camera";
    }

    @Override
    protected String getDefaultCorrectionType() {
        return "virtual_camera";
    }

    /** Returns the current engine, or {@code null} if none has been created. */
    public BlackFrameEngine getEngine() {
        return frameEngine;
    }

    /** Timing manifest of the recording in progress, or null; PauseCoordinator stamps pauses in it. */
    WorkerTimingManifest getTimingManifest() {
        return timingLifecycle.current();
    }

    @Override
    public void pushLightSensorData(LightSensorData data) {
        // Virtual camera has no real sensor input.
    }

    @Override
    public void pushNMEAData(String nmeaSentence) {
        // Virtual camera has no external NMEA input.
    }

    @Override
    public void deinit() {
        // The engine is shut down before the base deinit and the field is cleared, so nothing is
        // left running after the worker is released.
        BlackFrameEngine engine = frameEngine;
        if (engine != null) {
            engine.shutdown();
            frameEngine = null;
        }
        super.deinit();
    }
}
