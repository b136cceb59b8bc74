/*
 * Connects one camera engine to the recording worker framework. It exposes the camera settings as
 * hub properties, resolves them against what the hardware supports, drives recording start and
 * stop with a timing manifest, and for GoPro MP4 output feeds GPS telemetry into the file. A
 * property edit only moves a due time forward. The loop applies the settings once that time
 * passes, and a recording in progress defers them until stopRecordingInternal retries.
 * startRecording stages a manifest that startRecordingInternal promotes and stopRecordingInternal
 * clears. initializeEngine must run first, or recording start throws and settings are never
 * applied.
 */
package nl.zendefen.multicam.mms;

import android.content.Context;
import android.os.SystemClock;
import android.util.Size;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import nl.zendefen.mms.settings.adapters.PassthroughAdapter;
import nl.zendefen.mms.settings.base.PropertyBase;
import nl.zendefen.mms.settings.properties.ReflectionFieldProperty;
import nl.zendefen.mms.settings.properties.ReflectionMethodProperty;
import nl.zendefen.mms.workers.RecordingWorkerBase;
import nl.zendefen.multicam.MultiCamApplication;
import nl.zendefen.multicam.mms.settings.AudioModeAdapter;
import nl.zendefen.multicam.mms.settings.FocusModeAdapter;
import nl.zendefen.multicam.mms.settings.RotationOverrideAdapter;
import nl.zendefen.multicam.storage.StorageProvider;
import nl.zendefen.multicam.telemetry.GpmfSampler;
import nl.zendefen.multicam.telemetry.GpsFix;
import nl.zendefen.multicam.telemetry.TelemetryRegistry;
import nl.zendefen.multicam.telemetry.TelemetrySource;
import nl.zendefen.multicam.workers.camera.CameraEngine;
import nl.zendefen.multicam.workers.camera.FinalizeFailure;
import nl.zendefen.multicam.workers.camera.FocusMath;
import nl.zendefen.multicam.workers.camera.FrameRatePlan;
import nl.zendefen.multicam.workers.camera.FrameRowConfirmer;
import nl.zendefen.multicam.workers.camera.GoProMuxSink;
import nl.zendefen.multicam.workers.camera.OutputSink;
import nl.zendefen.multicam.workers.camera.RotationMath;

public class CameraMmsWorker extends RecordingWorkerBase {

    private static final String LOG_TAG = "CameraMmsWorker";
    private static final String VENDOR = "ZendeFen";
    /**
     * Preview JPEGs are requested at no more than this width and at this quality on every loop
     * pass that wants a preview; only non-empty results are sent.
     */
    private static final int PREVIEW_MAX_WIDTH = 320;
    private static final int PREVIEW_JPEG_QUALITY = 60;
    /** Validity of warning telemetry messages. */
    private static final long WARNING_VALIDITY_MS = 5 * 60 * 1000L;
    /** Debounce for settings changes. */
    private static final long APPLY_SETTLE_MS = 600L;

    /**
     * Kept with its concrete type because the reflection properties read and write its named
     * fields, and applyConfiguredSettings writes resolved replacements back into it.
     */
    private final CameraMmsConfig cameraConfig;
    /**
     * Created once in the constructor; deinit shuts it down, and nothing in this class creates
     * another.
     */
    private final CameraEngine engine;
    /**
     * Non-null only while a GoPro MP4 recording with a mux sink runs; readers copy it into a local
     * first because stopGpsWatch may null it meanwhile.
     */
    private volatile GpsSourceWatch gpsWatch;
    /**
     * Set only after the sampler has started; stopRecordingInternal stops and clears it before the
     * engine stops.
     */
    private volatile GpmfSampler gpmfSampler;
    /**
     * True only between a completed initializeEngine and deinit; it gates both recording start
     * (which throws) and preview capture.
     */
    private volatile boolean initialized = false;
    /**
     * Holds the manifest staged by startRecording, promoted by startRecordingInternal, read during
     * stop and cleared by clearIf once the stop is handled.
     */
    private final WorkerTimingLifecycle timingLifecycle = new WorkerTimingLifecycle();
    /**
     * Last problem reported by the GPS watch; recovery or stopGpsWatch resets it to empty, and
     * telemetry shows it only when non-empty.
     */
    private volatile String gpsWarning = "";

    // Pending settings application (see applyConfiguredSettings).
    private final Object applyLock = new Object();
    /**
     * Deadline on the elapsedRealtime clock, with 0 meaning no apply is due; each property change
     * pushes it forward, and applyConfiguredSettings resets it to 0 on entry even when it then
     * declines.
     */
    private volatile long applyDueAtMs = 0L;
    /**
     * Set when an apply is refused because the engine is recording or starting;
     * stopRecordingInternal checks it to retry once the recording ends.
     */
    private volatile boolean applyPending = false;
    /**
     * False until initializeEngine has detected and configured the camera, and again after deinit;
     * while false, an apply clears the due time and returns without setting applyPending, so
     * earlier edits are picked up by the init apply.
     */
    private volatile boolean settingsApplicable = false;
    /**
     * Either the resolver's summary or an apply failure message; it appears in telemetry as
     * "Settings note".
     */
    private volatile String settingsNote = "";
    /**
     * Joined warnings last sent. It is not volatile because it is only read and written inside
     * applyLock.
     */
    private String lastWarningSent = "";

    /**
     * Properties are registered here, so the hub can see them before initializeEngine has queried
     * the hardware.
     */
    public CameraMmsWorker(Context context, CameraMmsConfig config) {
        super(config, VENDOR, new MMSDefaultActionsConfig());
        this.cameraConfig = config;
        this.engine = new CameraEngine(context, config.getCameraId(), config.getDirection());

        setupCameraProperties();
    }

    /**
     * Binds each editable property to a named field of cameraConfig, stores it in the base-class
     * map under its own id and attaches the debounce callback. One exception aborts the rest, so
     * every property after the failing one stays unregistered; the exception is only logged.
     */
    private void setupCameraProperties() {
        try {
            // The last constructor argument is the config field name, so renaming that field in
            // the config class breaks this binding without a compile error.
            ReflectionFieldProperty<Integer> fpsProp = new ReflectionFieldProperty<>(
                    "camera_target_fps",
                    "Target FPS",
                    "Recording frame rate of the file. Rates below the camera minimum are recorded as one frame per interval (see camera_supported_modes). An unsupported value is replaced by the nearest supported one.",
                    new IntAdapter(1, 120, 1),
                    cameraConfig,
                    "targetFrameRate",
                    true
            );
            // Keyed by the property's own id, so the map key and the id the hub uses cannot
            // differ.
            mms_properties.getMap().put(fpsProp.getId(), fpsProp);
            watchForChange(fpsProp);

            ReflectionFieldProperty<Integer> widthProp = new ReflectionFieldProperty<>(
                    "camera_video_width",
                    "Video Width",
                    "Recording video width in pixels. An unsupported size is replaced by the nearest supported one (see camera_supported_modes).",
                    new IntAdapter(320, 7680, 1),
                    cameraConfig,
                    "videoWidth",
                    true
            );
            mms_properties.getMap().put(widthProp.getId(), widthProp);
            watchForChange(widthProp);

            ReflectionFieldProperty<Integer> heightProp = new ReflectionFieldProperty<>(
                    "camera_video_height",
                    "Video Height",
                    "Recording video height in pixels. An unsupported size is replaced by the nearest supported one (see camera_supported_modes).",
                    new IntAdapter(240, 4320, 1),
                    cameraConfig,
                    "videoHeight",
                    true
            );
            mms_properties.getMap().put(heightProp.getId(), heightProp);
            watchForChange(heightProp);

            // The helper registers the format properties itself; the output-format one is then
            // fetched by id just to attach the debounce, and if it is absent watchForChange gets
            // null and returns.
            CameraPropertyHelper.registerCameraFormatProperties(mms_properties.getMap(), cameraConfig);
            watchForChange((PropertyBase) mms_properties.getMap().get("camera_output_format"));

            // The gating for GoPro MP4 that the description mentions happens in
            // applyConfiguredSettings, which tells the resolver whether audio is allowed.
            ReflectionFieldProperty<String> audioModeProp = new ReflectionFieldProperty<>(
                    "camera_audio_mode",
                    "Audio Mode",
                    "Audio recording mode (OFF, MONO). Not available in the GoProMP4 format.",
                    new AudioModeAdapter(),
                    cameraConfig,
                    "audioMode",
                    true
            );
            mms_properties.getMap().put(audioModeProp.getId(), audioModeProp);
            watchForChange(audioModeProp);

            // Whatever string is stored here is normalised through RotationMath.normalizeOverride
            // on the next apply and written back.
            ReflectionFieldProperty<String> rotationProp = new ReflectionFieldProperty<>(
                    "camera_rotation_override",
                    "Rotation Override",
                    "How the phone is held (or how an external camera is mounted): "
                            + "auto (gravity sensor), portrait, landscape-left (top of the phone "
                            + "points left), landscape-right (top points right) or upside-down. "
                            + "The video is not rotated; a rotation tag is written "
                            + "(MP4 and GoProMP4 only, not MPEG-TS).",
                    new RotationOverrideAdapter(),
                    cameraConfig,
                    "rotationOverride",
                    true
            );
            mms_properties.getMap().put(rotationProp.getId(), rotationProp);
            watchForChange(rotationProp);

            ReflectionFieldProperty<String> focusProp = new ReflectionFieldProperty<>(
                    "camera_focus_mode",
                    "Focus",
                    "Focus behaviour: continuous (continuous autofocus, default), infinity, "
                            + "hyperfocal (sharp from about half the hyperfocal distance to "
                            + "infinity) or lock_at_start (one autofocus scan when the "
                            + "recording starts, then locked). Use infinity / hyperfocal / "
                            + "lock_at_start behind a windshield so the camera does not focus "
                            + "on the glass. Takes effect at the next preview or recording; a "
                            + "running recording is not changed.",
                    new FocusModeAdapter(),
                    cameraConfig,
                    "focusMode",
                    true
            );
            mms_properties.getMap().put(focusProp.getId(), focusProp);
            watchForChange(focusProp);

            // Bound to getSupportedModesSummary and the no-op setter on this worker rather than to
            // a config field, so the value always comes from the engine; it gets no debounce
            // because it is read-only.
            ReflectionMethodProperty<String, String> modesProp = new ReflectionMethodProperty<>(
                    "camera_supported_modes",
                    "Supported Modes",
                    "Video sizes and frame rates this camera supports (read-only)",
                    PassthroughAdapter.get(),
                    this,
                    String.class,
                    "getSupportedModesSummary",
                    "setSupportedModesSummary",
                    true
            );
            modesProp.setIsReadOnly(true);
            mms_properties.getMap().put(modesProp.getId(), modesProp);
        } catch (Exception e) {
            Logger.warning(LOG_TAG, "Failed to setup camera properties: " + e.getMessage());
        }
    }

    /** Debounce configuration changes. */
    private void watchForChange(PropertyBase property) {
        // Null is accepted because the output-format property comes from a map lookup that may
        // miss.
        if (property == null) return;
        // Replaces any callbacks on the property; only valueChanged acts, and beforeChangeValue
        // neither validates nor vetoes.
        property.setCallbacks(new PropertyBase.Callbacks() {
            @Override
            public void valueChanged(String oldValue, String newValue) {
                // The deadline is measured from the latest change, not the first. For example,
                // edits at 0, 400 and 900 ms leave it at 1500 ms, so the loop applies all three
                // together once.
                applyDueAtMs = SystemClock.elapsedRealtime() + APPLY_SETTLE_MS;
            }

            @Override
            public void beforeChangeValue(String oldValue, String newValue) {
            }
        });
    }

    /**
     * Setter for the read-only "supported modes" property; the modes come
     * from the engine, so this method is a no-op.
     */
    @SuppressWarnings("unused")
    public void setSupportedModesSummary(String summary) {
    }

    /** Human-readable summary of what the hardware supports, for the hub property view. */
    @SuppressWarnings("unused") // reflection
    public String getSupportedModesSummary() {
        // An empty size list is taken to mean the engine has not reported its capabilities yet,
        // and the frame rates are then not listed.
        List<Size> sizes = engine.getSupportedVideoSizes();
        if (sizes.isEmpty()) {
            return "not yet known (camera not queried)";
        }
        // Produces text such as "sizes: 1920x1080, 1280x720; fps: 30, 60; audio: OFF, MONO", in
        // the engine's list order.
        StringBuilder sb = new StringBuilder("sizes: ");
        for (int i = 0; i < sizes.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(sizes.get(i).getWidth()).append('x').append(sizes.get(i).getHeight());
        }
        sb.append("; fps: ");
        // Lists the selectable rates, while the resolver in applyConfiguredSettings is given
        // getSupportedFrameRates.
        List<Integer> fps = engine.getSelectableFrameRates();
        for (int i = 0; i < fps.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(fps.get(i));
        }
        // The audio choices are fixed text and are not queried from the engine.
        sb.append("; audio: OFF, MONO");
        return sb.toString();
    }

    /**
     * Apply all configured settings to the engine through the resolution
     * policy. Called at init, after configuration changes (with debounce),
     * at recording start and once more when an in-flight recording stops.
     *
     * @return true if applied, false if not applicable, deferred (recording in progress) or failed
     */
    boolean applyConfiguredSettings(String reason) {
        // The lock serialises the init, debounced, recording-start and post-stop callers, so two
        // resolutions never interleave their write-backs to cameraConfig and lastWarningSent.
        synchronized (applyLock) {
            // Clearing the deadline first consumes the debounce even when this call declines; a
            // deferral is then carried by applyPending instead.
            applyDueAtMs = 0L;
            if (!settingsApplicable) return false;
            if (engine.isRecordingOrStarting()) {
                applyPending = true;
                Logger.info(LOG_TAG, engine.getEngineId()
                        + ": Settings change deferred until the recording stops");
                return false;
            }
            // Cleared before the attempt, so an apply that throws is not retried at the next
            // recording stop.
            applyPending = false;
            try {
                // Resolved first because the resolver needs to know whether the output is GoPro
                // MP4, and the engine receives the same format further down.
                CameraEngine.VideoOutputFormat format = cameraConfig.resolveOutputFormat();
                // The resolver takes sizes as {width, height} int pairs, so the engine's Size list
                // is converted.
                List<int[]> sizes = new ArrayList<>();
                for (Size size : engine.getSupportedVideoSizes()) {
                    sizes.add(new int[]{size.getWidth(), size.getHeight()});
                }
                // The final argument is false only for GoPro MP4, which is how audio is refused in
                // that format.
                CameraSettingsResolution resolution = CameraSettingsResolution.resolve(
                        cameraConfig.getVideoWidth(),
                        cameraConfig.getVideoHeight(),
                        cameraConfig.getTargetFrameRate(),
                        cameraConfig.getAudioMode(),
                        sizes,
                        engine.getSupportedFrameRates(),
                        format != CameraEngine.VideoOutputFormat.GOPRO_MP4);

                // A zero or negative dimension in the result leaves both the engine's size and the
                // stored size unchanged.
                if (resolution.width > 0 && resolution.height > 0) {
                    engine.setVideoSize(new Size(resolution.width, resolution.height));
                    if (resolution.sizeAdjusted) {
                        // Persist the replacement so the hub shows what will actually record.
                        cameraConfig.setVideoWidth(resolution.width);
                        cameraConfig.setVideoHeight(resolution.height);
                    }
                }

                // The engine gets the output rate of the plan.
                engine.setTargetFrameRate(resolution.fpsPlan.outputFps);
                // The rate is written back only when it was replaced outright. A decimated plan
                // keeps the user's rate in the config, because that rate is achieved by dropping
                // frames rather than swapped for another.
                if (resolution.fpsPlan.adjusted && !resolution.fpsPlan.decimated) {
                    cameraConfig.setTargetFrameRate(resolution.fpsPlan.outputFps);
                }

                engine.setAudioMode(resolution.audioMode);
                // Inspects the config value before the next statement overwrites it with the
                // persisted mode, which is why this check must stay above that write.
                if (AudioModeMapping.isLegacyMic(cameraConfig.getAudioMode())) {
                    Logger.warning(LOG_TAG, engine.getEngineId()
                            + ": Legacy audio value 'MIC' normalised to OFF; set MONO to record audio");
                }
                // Write the effective value back (legacy normalisation / gating).
                cameraConfig.setAudioMode(resolution.audioPersisted);

                // Set even when the format is unchanged, so the engine always matches the format
                // the resolver was told about.
                engine.setVideoOutputFormat(format);

                // Normalise the stored values, write them back and apply them.
                cameraConfig.setRotationOverride(RotationMath.normalizeOverride(cameraConfig.getRotationOverride()));
                // The normalised value goes into the config first and is read back from there, so
                // the config, the engine and the log line all hold the same value.
                engine.setRotationOverride(cameraConfig.getRotationOverride());

                // Passes the stored focus mode through its own setter, as the comment above
                // describes, then gives the engine the stored result.
                cameraConfig.setFocusMode(cameraConfig.getFocusMode());
                engine.setFocusMode(cameraConfig.getFocusMode());

                // An empty summary replaces the note only for these three reasons. A "recording
                // start" apply with nothing adjusted keeps the previous note, while a hub change
                // with nothing adjusted clears it.
                String summary = resolution.summary();
                if (!summary.isEmpty() || "hub change".equals(reason)
                        || "init".equals(reason) || "after recording stop".equals(reason)) {
                    settingsNote = summary;
                }
                Logger.info(LOG_TAG, engine.getEngineId()
                        + ": Settings applied (" + reason + "): " + engine.getSelectedVideoSize()
                        + ", " + resolution.fpsPlan.describe()
                        + ", audio " + resolution.audioPersisted
                        + ", " + format.getDisplayName()
                        + ", rotation " + cameraConfig.getRotationOverride()
                        + ", focus " + cameraConfig.getFocusMode());

                // Overall warning: dedupe + validity window.
                String combined = String.join("; ", resolution.warnings);
                // Sends a warning only when the joined text differs from the last one. An empty
                // result also resets the memory, so warning A, then none, then A again sends A
                // twice.
                if (!combined.equals(lastWarningSent)) {
                    lastWarningSent = combined;
                    if (!combined.isEmpty()) {
                        String msg = engine.getEngineId() + ": " + combined;
                        Logger.warning(LOG_TAG, msg);
                        // The message stays valid for WARNING_VALIDITY_MS, which is five minutes.
                        scheduleTelemetryMessage(msg, SystemStatus.Warning, WARNING_VALIDITY_MS);
                    }
                }
                return true;
            } catch (RuntimeException e) {
                // Only runtime exceptions are caught. The message becomes the telemetry note, and
                // applyPending stays false, so no automatic retry follows.
                settingsNote = "Applying camera settings failed: " + e.getMessage();
                Logger.error(LOG_TAG, engine.getEngineId() + ": " + settingsNote);
                return false;
            }
        }
    }

    /**
     * Stamps the signal-arrival side of the worker timing manifest before
     * the recording is started.
     */
    @Override
    public void startRecording(RecordingParameters parameters) throws Exception {
        // A new manifest is stamped with the signal timestamps before any start work runs, so it
        // records arrival rather than completion; startRecordingInternal later takes it through
        // promote.
        WorkerTimingManifest next = new WorkerTimingManifest();
        next.captureSignalArrival(
                parameters.getTimestamp(),
                parameters.getUtcTimestamp());
        next.worker_id = getId();
        next.worker_type = "camera";
        next.hardware_id = cameraConfig.getCameraId() + "_" + cameraConfig.getDirection();
        next.configuration_file = cameraConfig.getLoadedFilePath();
        next.mms_rec_label = parameters.getLabel();
        timingLifecycle.setPending(next);
        try {
            super.startRecording(parameters);
        } catch (Exception | Error error) {
            timingLifecycle.startFailed(next, error);
            throw error;
        }
    }

    @Override
    public void stopRecording() throws Exception {
        // Null when no manifest is current, for example after a failed start; the stop then
        // proceeds without timing.
        WorkerTimingManifest current = timingLifecycle.current();
        if (current != null) {
            // Stamped before the base stop runs, so the stop-signal time excludes the teardown.
            current.captureStopSignal();
        }
        try {
            super.stopRecording();
        } catch (Exception | Error error) {
            if (current != null) {
                // finishStop is called exactly once per stop: with the error here, or with null
                // after a successful base stop.
                current.finishStop(error);
            }
            throw error;
        }
        if (current != null) {
            current.finishStop(null);
        }
    }

    @Override
    protected void startRecordingInternal(Recording recording) throws Exception {
        // Promoted before the initialisation check, so an uninitialised camera still moves the
        // manifest out of pending before the exception below.
        WorkerTimingManifest timing = timingLifecycle.promote();
        if (!initialized) {
            throw new IllegalStateException("Camera not initialized");
        }

        // Settings changed during a recording were deferred; apply them before
        // the encoder is configured.
        applyConfiguredSettings("recording start");

        // Resolved and set again because the apply above may have returned false (deferred, not
        // applicable or failed) without setting the format, and the recording must use the
        // configured one.
        CameraEngine.VideoOutputFormat format = cameraConfig.resolveOutputFormat();
        engine.setVideoOutputFormat(format);

        File recordingFolder = recording.getRecordingFolderPath();

        // For SAF mode, we need to pass the StorageProvider to the engine
        MultiCamApplication app = MultiCamApplication.getInstance();
        // In SAF mode the folder is not created here; the engine gets the provider instead of
        // relying on mkdirs.
        StorageProvider storageProvider = app.getStorageProvider();

        if (storageProvider != null && storageProvider.isSafMode()) {
            engine.startRecording(recordingFolder, storageProvider);
        } else {
            // The exists check comes first because mkdirs returns false for a folder that is
            // already there.
            if (!recordingFolder.exists() && !recordingFolder.mkdirs()) {
                throw new IOException("Could not create recording directory: " + recordingFolder);
            }
            engine.startRecording(recordingFolder);
        }

        // GPS telemetry is written only when the format is GoPro MP4 and the engine's sink really
        // is a GoProMuxSink; other combinations record video without it.
        if (format == CameraEngine.VideoOutputFormat.GOPRO_MP4) {
            OutputSink sink = engine.getSink();
            if (sink instanceof GoProMuxSink) {
                // GPMF telemetry from the configured GPS source, anchored at the
                // recording start.
                GpsSourceChoices.Resolution gpsResolution = GpsSourceChoices.resolve(
                        cameraConfig.getGpsSource(), CameraPropertyHelper.currentGpsCandidates());
                // sourceFor substitutes a source that never has fixes when no registry key
                // resolves, so the watch and the sampler always receive a source object.
                TelemetrySource gpsSource = sourceFor(gpsResolution);
                startGpsWatch(gpsResolution, gpsSource);
                // Anchored to the engine's recording start time, so it must be built after
                // engine.startRecording has run.
                GpmfSampler sampler = new GpmfSampler(
                        (GoProMuxSink) sink,
                        gpsSource,
                        engine.getRecordingStartNanos());
                sampler.start();
                // Published only after start succeeds, so stopRecordingInternal never stops a
                // sampler that did not start.
                gpmfSampler = sampler;
                Logger.info(LOG_TAG, engine.getEngineId()
                        + ": GpmfSampler started (gpsSource=" + cameraConfig.getGpsSource() + ")");
            }
        }
        // Null when startRecording staged no manifest; recording then runs without timing output.
        if (timing != null) {
            timing.captureActualStart();
            timing.data_paths = Arrays.asList(recordingFolder.getAbsolutePath());
            timing.status = "recording";
            // The rotation tag of the file as written.
            RotationMath.Result effective = engine.getRecordingRotation();
            // A null rotation result leaves the manifest's rotation fields at their defaults.
            if (effective != null) {
                timing.rotation_degrees = effective.rotationDegrees;
                timing.rotation_source = effective.source;
            }
            applyFocusToManifest(timing);
            timing.saveToRecordingFolder(recordingFolder);
        }
        Logger.info(LOG_TAG, engine.getEngineId() + ": Recording started in " + recordingFolder.getAbsolutePath());
    }

    /** Record the applied focus mode and any fallback outcome in the manifest. */
    private void applyFocusToManifest(WorkerTimingManifest timing) {
        // A null plan leaves every focus field untouched. This method runs at start and again
        // after the engine stops, and the second call overwrites the fields with what the engine
        // reports then.
        FocusMath.Plan plan = engine.getRecordingFocusPlan();
        if (plan == null) {
            return;
        }
        timing.focus_mode = plan.effectiveMode;
        timing.focus_mode_requested = plan.requestedMode;
        timing.focus_distance_dpt = plan.distanceDpt;
        timing.focus_verified = engine.getRecordingFocusVerified();
        timing.focus_reason = plan.reason;
    }

    @Override
    protected void stopRecordingInternal(Recording recording) throws Exception {
        try {
            // Read into a local once, then cleared only after stop returns.
            GpmfSampler sampler = gpmfSampler;
            if (sampler != null) {
                sampler.stop();        // before engine.stopRecording()
                gpmfSampler = null;
            }
            // Also clears gpsWarning, so telemetry stops showing a GPS problem from the finished
            // session.
            stopGpsWatch();
            // Taken before the engine stops, so the same manifest gets the stop stamps and is the
            // one compared by clearIf.
            WorkerTimingManifest timing = timingLifecycle.current();
            engine.stopRecording();
            if (timing != null) {
                applyFocusToManifest(timing);
            }
            if (timing != null) {
                timing.captureActualStop();
                // A summary with no frames counts as a failure input below; a null summary does
                // not.
                FrameRowConfirmer.Summary rows = engine.getFrameRowSummary();
                timing.setFrameRows(rows);
                // Combines the finalize failure, the no-frames flag, failed frame writes and the
                // session failure into one message; a non-null result marks the manifest as an
                // error.
                String forced = FinalizeFailure.forcedError(
                        engine.getFinalizeFailure(),
                        rows != null && !rows.hasFrames(),
                        engine.getFailedFrameWrites(),
                        engine.getSessionFailure());
                if (forced != null) {
                    Logger.error(LOG_TAG, engine.getEngineId() + ": recording failed: " + forced);
                    timing.setForcedError(forced);
                }
            }
            // Clears the lifecycle only if this manifest is still the current one.
            timingLifecycle.clearIf(timing);
            Logger.info(LOG_TAG, engine.getEngineId() + ": Recording stopped");
        } finally {
            // Apply settings that arrived while recording; retried even after a
            // finalize failure so nothing stays deferred indefinitely.
            if (applyPending) {
                // Inside finally, so settings deferred during the recording are applied even when
                // stopping the engine threw.
                applyConfiguredSettings("after recording stop");
            }
        }
    }

    @Override
    protected RecordingType getRecordingType() {
        return RecordingType.Video;
    }

    @Override
    protected Recording createRecording(RecordingParameters params) throws IOException {
        // The layout is derived from the recording parameters, the configured root and directory,
        // and the worker id.
        SessionFolderPolicy.CameraPlan layout = SessionFolderPolicy.cameraPlan(
                params, cameraConfig.getRecordingRootPath(), cameraConfig.getWorkerDirectoryName(), cameraConfig.getMMSWorkerId());
        // The engine is given its file names before the recording folder is opened, and they take
        // effect at the next engine.startRecording.
        engine.setFrameTimestampsFileName(layout.frameTimestampsName);
        engine.setVideoBaseName(layout.videoBaseName(
                engine.getCameraId() + "_" + engine.getDirection()));

        return AppCameraRecording.open(params, layout.targetFolder);
    }

    /**
     * Post-onLoop: polls the GPS watch, applies debounced settings changes
     * and sends preview JPEGs when requested.
     */
    @Override
    protected WorkerReturn onLoopInternal() throws InterruptedException {
        // Any non-success result from the base loop is returned at once, skipping GPS polling,
        // settings and preview.
        WorkerReturn baseResult = super.onLoopInternal();
        if (baseResult != WorkerReturn.SUCCESS) {
            return baseResult;
        }

        // Timeout-driven GPS diagnostics.
        GpsSourceWatch watch = gpsWatch;
        // The watch is polled with the current monotonic time; it decides timeouts itself and
        // reports them through its listener.
        if (watch != null) {
            watch.poll(System.nanoTime());
        }

        // Settle-debounced application of hub settings changes.
        long dueAt = applyDueAtMs;
        // Uses the same elapsedRealtime clock that valueChanged used; apply resets the deadline to
        // 0, so each burst of edits fires once.
        if (dueAt != 0L && SystemClock.elapsedRealtime() >= dueAt) {
            applyConfiguredSettings("hub change");
        }

        // Send preview frames when requested
        if (getShouldSendPreview() && initialized) {
            try {
                byte[] previewJpeg = engine.capturePreviewJpeg(PREVIEW_MAX_WIDTH, PREVIEW_JPEG_QUALITY);
                if (previewJpeg != null && previewJpeg.length > 0) {
                    ByteBuffer buffer = ByteBuffer.wrap(previewJpeg);
                    sendPreview(buffer, previewJpeg.length);
                }
            } catch (Exception e) {
                Logger.warning(LOG_TAG, engine.getEngineId() + ": Failed to send preview: " + e.getMessage());
            }
        }

        // The 50 ms pause paces the loop. It sets the precision of the 600 ms debounce and caps
        // previews at about 20 per second minus capture time.
        Thread.sleep(50);
        return WorkerReturn.SUCCESS;
    }

    @Override
    protected void getTelemetryData(Telemetry result) {
        super.getTelemetryData(result);
        result.addEntry("Camera ID", cameraConfig.getCameraId(), "Camera");
        result.addEntry("Direction", cameraConfig.getDirection(), "Camera");
        result.addEntry("Camera open", Boolean.toString(engine.isCameraOpen()), "Camera");
        result.addEntry("Recording", Boolean.toString(engine.isRecording()), "Camera");
        result.addEntry("Frame count", Long.toString(engine.getFrameCount()), "Camera");
        // One decimal place, so 29.97 fps is shown as 30.0.
        result.addEntry("Current FPS", String.format("%.1f", engine.getCurrentFrameRate()), "Camera");
        if (engine.getSelectedVideoSize() != null) {
            result.addEntry("Video size", engine.getSelectedVideoSize().toString(), "Camera");
        }
        // Shows the engine's format while recording and the configured one otherwise, since a
        // change made mid-recording is deferred.
        result.addEntry("Video format", (engine.isRecording()
                ? engine.getVideoOutputFormat()
                : cameraConfig.resolveOutputFormat()).getDisplayName(), "Camera");
        result.addEntry("GPS Source", cameraConfig.getGpsSource(), "Camera");
        // Actual hardware state (drift from the persisted value means coercion).
        result.addEntry("Audio mode", AudioModeMapping.toPersisted(engine.getAudioMode()), "Camera");
        result.addEntry("Rotation", engine.getEffectiveRotation().toString()
                + ", override " + engine.getRotationOverride(), "Camera");
        result.addEntry("Target FPS", Integer.toString(engine.getTargetFrameRate()), "Camera");
        FrameRatePlan fps = engine.getFrameRatePlan();
        // Prefixed with the plan's mode, so a rate reached by dropping frames is not mistaken for
        // a native camera rate.
        result.addEntry("Frame rate mode",
                (fps.decimated ? "decimated: " : "direct: ") + fps.describe(),
                "Camera");
        if (gpsWarning != null && !gpsWarning.isEmpty()) {
            result.addEntry("GPS warning", gpsWarning, "Camera");
        }
        if (settingsNote != null && !settingsNote.isEmpty()) {
            result.addEntry("Settings note", settingsNote, "Camera");
        }
    }

    /**
     * Start the GPS diagnostics for the session's resolved source; problems
     * and recoveries are reported as telemetry messages.
     */
    private void startGpsWatch(GpsSourceChoices.Resolution resolution,
                               TelemetrySource source) {
        // Any earlier watch is closed first, so at most one exists.
        stopGpsWatch();
        if (resolution.status == GpsSourceChoices.Status.LEGACY_RESOLVED) {
            Logger.info(LOG_TAG, engine.getEngineId() + ": GPS source " + resolution.note);
        }
        // Problems set gpsWarning and send a warning that stays valid for five minutes; recoveries
        // clear it and send a fully functional status that stays valid for 10 s.
        gpsWatch = GpsSourceWatch.start(resolution, source,
                new GpsSourceWatch.Listener() {
                    @Override
                    public void onProblem(String reason) {
                        String msg = engine.getEngineId() + ": " + reason;
                        gpsWarning = reason;
                        Logger.warning(LOG_TAG, msg);
                        scheduleTelemetryMessage(msg, SystemStatus.Warning, WARNING_VALIDITY_MS);
                    }

                    @Override
                    public void onRecovered(String reason) {
                        gpsWarning = "";
                        Logger.info(LOG_TAG, engine.getEngineId() + ": " + reason);
                        scheduleTelemetryMessage(engine.getEngineId() + ": " + reason,
                                SystemStatus.FullyFunctional, 10_000L);
                    }
                }, System.nanoTime());
    }

    private void stopGpsWatch() {
        // The field is nulled before close, so later loop passes find no watch.
        GpsSourceWatch watch = gpsWatch;
        gpsWatch = null;
        if (watch != null) {
            watch.close();
        }
        gpsWarning = "";
    }

    /**
     * Map the session's resolution to the source it samples: a registry key
     * to the registry source, otherwise a source that never provides fixes.
     */
    static TelemetrySource sourceFor(GpsSourceChoices.Resolution resolution) {
        // A missing registry key means the configured source did not resolve to a registry entry.
        if (resolution.registryKey == null) {
            return noFixSource();
        }
        return TelemetryRegistry.getInstance().source(resolution.registryKey);
    }

    /**
     * Reports GpsFix.ZERO, hands back a subscription whose close does nothing and says it provides
     * no fixes, so callers need no null checks.
     */
    private static TelemetrySource noFixSource() {
        return new TelemetrySource() {
            @Override
            public GpsFix latestFix() {
                return GpsFix.ZERO;
            }

            @Override
            public AutoCloseable subscribe(GpsFixObserver observer) {
                return () -> { };
            }

            @Override
            public boolean providesFixes() {
                return false;
            }
        };
    }

    /** Resolve a configured GPS source id to the telemetry source the worker would sample. */
    static TelemetrySource resolveGpsSource(String configuredGpsSource) {
        // Uses the same resolution as recording start, against the current candidates, without
        // starting a watch.
        return sourceFor(GpsSourceChoices.resolve(
                configuredGpsSource,
                CameraPropertyHelper.currentGpsCandidates()));
    }

    /**
     * Initialize, detect and configure the camera, apply the settings and
     * enable the engine. Must be called before the first preview or recording start.
     */
    public void initializeEngine() throws Exception {
        // The order matters: the camera is detected and configured first, then settingsApplicable
        // is set so the init apply is not refused, and only after that is the engine enabled and
        // the worker marked initialized.
        engine.initialize();
        // A failed detection throws with settingsApplicable and initialized still false, so
        // neither apply nor recording can proceed.
        if (!engine.detect()) {
            throw new IllegalStateException("Camera " + cameraConfig.getCameraId() + " not detected");
        }
        engine.configure();
        settingsApplicable = true;
        applyConfiguredSettings("init");

        engine.setEnabled(true);
        initialized = true;
        Logger.info(LOG_TAG, engine.getEngineId() + ": Engine initialized and enabled");
    }

    @Override
    public void deinit() {
        // The flags drop before shutdown, so the loop stops capturing previews and applies are
        // refused while the engine goes down.
        initialized = false;
        settingsApplicable = false;
        engine.shutdown();
        super.deinit();
    }

    @Override
    protected String getDefaultCorrectionType() {
        return "camera";
    }

    public CameraEngine getEngine() {
        return engine;
    }

    /** Timing manifest of the recording in progress, or null; PauseCoordinator stamps pauses in it. */
    WorkerTimingManifest getTimingManifest() {
        return timingLifecycle.current();
    }

    @Override
    public String getStreamType() {
        return "video";
    }

    @Override
    public String getSubType() {
        return "camera";
    }

    @Override
    protected boolean requestsDedicatedTelemetryThread() {
        return true;
    }

    @Override
    public void pushLightSensorData(LightSensorData lightSensorData) {
        // No-op for camera worker
    }

    @Override
    public void pushNMEAData(String nmea) {
        // No-op for camera worker
    }
}
