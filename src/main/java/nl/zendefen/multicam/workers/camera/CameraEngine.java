/*
 * Drives one Camera2 camera: a preview session feeds a TextureView or an offscreen consumer plus a
 * small YUV ImageReader, and a recording session also feeds an OutputSink encoder while a CSV gets
 * one row per recorded frame. Callers run initialize, detect and configure in that order, then
 * pass a TextureView. The camera opens lazily once an output exists, and session changes run on
 * the camera HandlerThread. A session generation counter discards callbacks of superseded
 * sessions, and screenSwitchLock orders repeating-request changes against stopRecording.
 * Recordings freeze rotation and focus plan, attach or detach the screen without stopping the
 * video, and may decimate recorder frames.
 */
package nl.zendefen.multicam.workers.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import nl.zendefen.core.Logger;
import nl.zendefen.multicam.mms.SessionFolderLayout;
import nl.zendefen.multicam.storage.StorageProvider;

/**
 * Most Camera2 work runs on cameraHandler's thread. Public setters are called from elsewhere and
 * refuse changes while isRecordingVideo or recordingSessionStarting is set, so a recording keeps
 * the size, format, audio mode and frame rate it started with.
 */
public class CameraEngine {

    /**
     * Tag used for every log line, with engineId prepended to the message so lines from several
     * engines can be told apart.
     */
    private static final String LOG_TAG = "CameraEngine";

    /** Fallback delay before running an action queued for a capture sequence end. */
    private static final long SEQUENCE_WAIT_FALLBACK_MS = 1500;

    /** Tag marking one-shot AF-trigger requests. */
    private static final String FOCUS_TRIGGER_TAG = "multicam-focus-trigger";

    /** Tag marking recorder-bound frames when decimated requests run. */
    private static final String RECORD_FRAME_TAG = "multicam-record-frame";

    /** Max logged focus state changes per applied plan. */
    private static final int FOCUS_LOG_MAX = 40;

    /** Process-wide gate so only one CameraEngine opens its camera at a time. */
    private static final Semaphore CAMERA_OPEN_GATE = new Semaphore(1);

    /** Delay before retrying a failed camera open. */
    private static final long RETRY_DELAY_MS = 500;

    /** Max retries for camera open errors. */
    private static final int MAX_OPEN_RETRIES = 3;

    /** Frame rate used when no valid target is selected. */
    private static final int DEFAULT_VIDEO_FRAME_RATE = 30;

    /** Max width of the small preview capture ImageReader. */
    private static final int PREVIEW_CAPTURE_MAX_WIDTH = 320;

    /** Shared among all engines: marks the audio input as taken by a recorder. */
    private static final AtomicBoolean AUDIO_INPUT_IN_USE = new AtomicBoolean(false);

    /**
     * The constructor stores the application context rather than the caller's context, so an
     * engine does not keep the passed context's Activity reachable.
     */
    private final Context appContext;
    private final String cameraId;
    private final String direction;
    /**
     * Built as "camera_" + cameraId + "_" + direction, e.g. cameraId "0" and direction "back" give
     * "camera_0_back"; it prefixes every log message and names the sink.
     */
    private final String engineId;

    /**
     * Obtained in initialize; detect and openCameraWithRetry both need it, and openCameraWithRetry
     * returns early while it is null.
     */
    private CameraManager cameraManager;
    /**
     * Cached by detect; every capability query below returns null, false or a default while it is
     * still null.
     */
    private CameraCharacteristics characteristics;
    /**
     * Volatile because TextureView listener callbacks, public setters and camera-thread tasks all
     * read it.
     */
    private volatile boolean enabled = false;
    /**
     * Set only by detect; configure throws unless it is true.
     */
    private boolean cameraAvailable = false;

    // Camera2 handling
    private HandlerThread cameraThread;
    /**
     * Null before configure and after shutdown; postToCameraHandler and most public methods check
     * it before posting work.
     */
    private Handler cameraHandler;
    /**
     * Non-null only between onOpened and onDisconnected/onError or releasePreviewResources; many
     * paths use its nullness as "camera open".
     */
    private CameraDevice cameraDevice;
    /**
     * The single live session, preview or recording; every session switch closes the previous one
     * and nulls this field before creating the next.
     */
    private CameraCaptureSession captureSession;
    /**
     * Per-engine permit taken in openCameraWithRetry before calling openCamera and released by
     * the first StateCallback branch or an exception handler, so only one open of this engine is
     * in flight.
     */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);

    // Output sizes chosen in configure()
    private volatile Size videoSize;
    /**
     * Buffer size given to every screen and offscreen surface via setDefaultBufferSize.
     */
    private Size previewSize;
    /**
     * Size of the YUV preview ImageReader; limited to PREVIEW_CAPTURE_MAX_WIDTH when an
     * aspect-matching size exists.
     */
    private Size previewCaptureSize;

    // Screen preview via TextureView
    private TextureView textureView;
    /**
     * Tracks whether the TextureView currently has a live SurfaceTexture; forced to false while
     * disabled.
     */
    private volatile boolean surfaceAvailable = false;

    // Preview frame capture via small ImageReader (runs on a separate thread to avoid blocking the camera)
    private ImageReader previewImageReader;
    /**
     * Owns the looper on which onPreviewImageAvailable runs, keeping YUV-to-Bitmap conversion off
     * the camera thread.
     */
    private HandlerThread previewThread;

    // Offscreen frame consumer for when no screen preview surface exists.
    private OffscreenEglConsumer offscreenConsumer;

    // Last downsampled preview Bitmap from the preview ImageReader.
    private Bitmap latestPreviewBitmap;
    /**
     * Guards latestPreviewBitmap between the preview thread that replaces it, capture callers that
     * copy it and releasePreviewResources that recycles it.
     */
    private final Object previewBitmapLock = new Object();
    /**
     * Uptime in milliseconds of the last converted frame; with the 200 ms interval at most about
     * five conversions happen per second.
     */
    private long lastPreviewBitmapTs = 0;
    private static final long PREVIEW_BITMAP_MIN_INTERVAL_MS = 200; // ~5 FPS for bitmap extraction

    // Surface wrapping the TextureView's SurfaceTexture.
    private Surface previewSurface;

    // Shared-screen recording state: the screen Surface is attached to or
    // detached from a shared OutputConfiguration of the running recording
    // session, so app switches do not need a session rebuild.
    private volatile OutputConfiguration sharedScreenOutput;
    /**
     * The session that owns sharedScreenOutput; comparing it with captureSession tells whether the
     * shared session is still the live one.
     */
    private volatile CameraCaptureSession sharedScreenSession;
    /**
     * The offscreen consumer surface used as the base of the shared output; every shared request
     * targets it.
     */
    private volatile Surface sharedScreenOffscreen;
    /**
     * Screen Surface currently attached to the shared output, or null when the screen is detached.
     */
    private volatile Surface sharedUiSurface;
    /**
     * SurfaceTexture behind sharedUiSurface; surface-destroyed events are matched against it to
     * decide whether a detach is needed.
     */
    private volatile SurfaceTexture sharedUiTexture;

    // Recording state
    private volatile boolean isRecordingVideo = false;
    /**
     * Starts true only on API 28 or newer; set to false for the engine's lifetime when a shared
     * session fails to configure or its setup throws IllegalArgumentException.
     */
    private volatile boolean sharedScreenUsable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

    /**
     * Sequence id returned by the latest recording setRepeatingRequest; used as the key for work
     * that must wait until requests of that sequence are done.
     */
    private volatile int recordingRepeatingSequenceId = -1;

    /**
     * Actions keyed by capture sequence id; whichever comes first, the sequence end callback or
     * the fallback timer, removes and runs the action, so each runs at most once.
     */
    private final Map<Integer, Runnable> afterSequenceActions = new ConcurrentHashMap<>();

    // Serialises repeating request changes against stopRecording.
    private final Object screenSwitchLock = new Object();

    /** True while startRecording is setting up the recording session. */
    private volatile boolean recordingSessionStarting = false;
    /**
     * Always positive: setTargetFrameRate maps values of zero or below to
     * DEFAULT_VIDEO_FRAME_RATE.
     */
    private volatile int targetFrameRate = DEFAULT_VIDEO_FRAME_RATE;

    // Monotonic generation for capture sessions. Each session callback captures the
    // generation that was current when it was created and only acts on state if it still
    // matches, so callbacks of an older session attempt are ignored.
    private long sessionGeneration = 0L;

    // Count of failed decimated frame requests (for throttled logging).
    private int decimationFailures = 0;

    /**
     * Set at the start of shutdown and cleared by initialize; checked by callbacks so they stop
     * creating sessions or bitmaps during teardown.
     */
    private volatile boolean shuttingDown = false;

    // Video recording
    private OutputSink sink;
    /**
     * Only passed on to MediaRecorderSink; the GoPro sink does not receive it.
     */
    private volatile AudioMode audioMode = AudioMode.DISABLED;

    // Timestamp CSV writer and its file name
    private PrintWriter timestampWriter;
    /**
     * Reset to zero at each recording start; incremented once per recorder frame that reaches the
     * CSV path, skipping frames while the sink is paused on the confirmer path.
     */
    private final AtomicLong frameCount = new AtomicLong(0);
    /**
     * System.nanoTime at recording start, -1 before the first recording; getCurrentFrameRate
     * returns 0 while it is not positive.
     */
    private long recordingStartNanos = -1;
    /**
     * Name of the CSV created in the recording folder; can be changed before a recording starts.
     */
    private volatile String frameTimestampsFileName = "frame_timestamps.csv";
    private volatile String videoBaseName;
    private File videoFile;
    private File recordingDir;

    // Available video sizes on this camera (populated during configure())
    private final List<Size> supportedVideoSizes = new ArrayList<>();

    /**
     * Volatile because setVideoOutputFormat may run on another thread than the camera-thread code
     * that reads it.
     */
    private volatile VideoOutputFormat videoOutputFormat = VideoOutputFormat.MP4;

    // Rotation policy, focus policy and their recording snapshots (see
    // RotationMath/FocusMath).
    private volatile String rotationOverride    = "auto";
    /**
     * Started on the camera thread in configure and stopped first in shutdown; computeLiveRotation
     * reads its current state.
     */
    private final DeviceOrientationTracker orientationTracker;
    /**
     * Non-null only during a recording; getEffectiveRotation prefers it so rotation cannot change
     * mid-recording.
     */
    private volatile RotationMath.Result frozenRotation;
    /**
     * Keeps the last recording's rotation after frozenRotation is cleared, for
     * getRecordingRotation.
     */
    private volatile RotationMath.Result lastRecordingRotation;
    /**
     * Holds the value returned by FocusMath.normalizeMode, so comparisons in setFocusMode use
     * normalized strings.
     */
    private volatile String focusMode = "continuous";
    /** Set once manual focus was seen not to be honoured by this camera. */
    private volatile boolean manualFocusNotHonoured = false;
    /** Plan frozen at recording start. */
    private volatile FocusMath.Plan recordingFocusPlan;
    /**
     * Survives resetRecordingFocusState, so getRecordingFocusPlan still answers after the
     * recording ended.
     */
    private volatile FocusMath.Plan lastRecordingFocusPlan;
    /** How the manual focus request was confirmed on this recording. */
    private volatile String focusVerified;
    /** Focus verification and lock scan state machine. */
    private final FocusController focusController = new FocusController();
    /** Last logged plan description (logged only on change). */
    private String lastFocusPlanLog;
    /**
     * Number of focus state lines logged since the last applyFocus; compared against
     * FOCUS_LOG_MAX.
     */
    private int focusLogCount;
    /**
     * The focusLast* values and focusHaveLast hold the last logged result, so only changes are
     * logged.
     */
    private Integer focusLastAfMode;
    private Integer focusLastAfState;
    private Integer focusLastLensState;
    private Float focusLastReported;
    private boolean focusHaveLast;
    /**
     * Never cleared in this class, so the "cannot be read back" warning is logged at most once per
     * engine.
     */
    private boolean focusUnverifiedWarned;
    /** Builder of the running recording request, for live focus updates. */
    private volatile CaptureRequest.Builder focusBuilder;
    /** Recorder surface of that request. */
    private volatile Surface focusRecorderSurface;
    /** Screen surface of that request, if any. */
    private volatile Surface focusUiSurface;
    /** Last plan applied to a recording request builder. */
    private volatile FocusMath.Plan focusAppliedPlan;
    /** Plan the running request was built with. */
    private volatile FocusMath.Plan focusBuiltPlan;
    /** Plan whose results are observed (manual or lock scan), null otherwise. */
    private volatile FocusMath.Plan focusActivePlan;
    /** Set per session rebuild so the next focus result logs one line. */
    private volatile boolean focusLogNext;

    // Recording frame rate decimation: recorder frames are requested on a
    // schedule with a tagged request while the repeating request feeds the
    // other targets.
    private volatile DecimationSchedule decimationSchedule;
    /**
     * Tagged request that targets the recorder surface; null whenever recording is not decimated,
     * which also stops the ticker.
     */
    private volatile CaptureRequest decimatedRecordRequest;
    /**
     * When true only RECORD_FRAME_TAG results write CSV rows; cleared by finishRowConfirmer and at
     * each recording session start.
     */
    private volatile boolean recordTagFilter = false;

    // Frame -> CSV row confirmation (see FrameRowConfirmer)
    private volatile FrameRowConfirmer rowConfirmer;
    /**
     * Summary of the last finished recording; cleared by installRowConfirmer at the next start.
     */
    private volatile FrameRowConfirmer.Summary lastFrameRowSummary;

    // Capture errors (buffer loss/failed requests), counted for throttled logging.
    private final AtomicLong captureProblems = new AtomicLong();
    /**
     * Wall-clock time of the last logged capture problem; drives the 5 s throttle in
     * logCaptureProblem.
     */
    private volatile long captureProblemLastLogMs = 0;
    private static final long CAPTURE_PROBLEM_LOG_INTERVAL_MS = 5000;
    /**
     * Together with the interval: the first five problems are always logged, later ones at most
     * once per 5000 ms.
     */
    private static final int CAPTURE_PROBLEM_LOG_FIRST = 5;

    /** Boottime minus monotonic clock offset (us) measured at camera open. */
    private volatile Long bootMinusMonoUsAtOpen;

    /** Sink diagnostics harvested at stop/shutdown. */
    private volatile String lastFinalizeFailure;
    /**
     * Copied from the sink when it stops, so it stays readable after the sink reference is
     * dropped.
     */
    private volatile long lastFailedFrameWrites;

    /** Recording session setup failure, if any. */
    private volatile String sessionFailure;

    /**
     * Shared by the recording repeating request, decimated recorder captures and the one-shot AF
     * trigger capture, so it sees every recording frame.
     */
    private final CameraCaptureSession.CaptureCallback recordingCaptureCallback =
            new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request,
                                                Surface target, long frameNumber) {
                    // Lost buffers are counted and logged with throttling only; no recovery is
                    // attempted.
                    logCaptureProblem("recording buffer lost frameNumber=" + frameNumber);
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                            CaptureFailure failure) {
                    // REASON_FLUSHED is what abortCaptures and session switches produce; any other
                    // reason is reported as ERROR.
                    logCaptureProblem("recording capture failed frameNumber=" + failure.getFrameNumber()
                            + " reason=" + (failure.getReason() == CaptureFailure.REASON_FLUSHED
                            ? "FLUSHED" : "ERROR") + " imageCaptured=" + failure.wasImageCaptured());
                }

                @Override
                public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId,
                                                       long frameNumber) {
                    // Both the completed and aborted ends of a sequence run any action queued for
                    // it by runAfterSequence.
                    onRecordingSequenceDone(sequenceId);
                }

                @Override
                public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                    onRecordingSequenceDone(sequenceId);
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                               TotalCaptureResult result) {
                    // Focus results are observed on every completed recording frame, tagged or
                    // not, whenever a manual or lock-scan plan is active.
                    if (focusActivePlan != null) onFocusResult(request, result, true);

                    // Read once so the checks and the row below use the same confirmer even if
                    // stop clears the field meanwhile.
                    FrameRowConfirmer confirmer = rowConfirmer;
                    // Without a confirmer a row needs both an active recording and an open CSV
                    // writer; otherwise nothing is written.
                    if (confirmer == null && (!isRecordingVideo || timestampWriter == null)) return;
                    // Frames captured while the sink is paused get no CSV row
                    if (confirmer == null && sink != null && sink.isPaused()) return;
                    // Record-tagged frames only: decimated sessions also run
                    // untagged requests that must not touch the CSV
                    if (recordTagFilter && !RECORD_FRAME_TAG.equals(request.getTag())) return;

                    long systemTimeMs = System.currentTimeMillis();
                    long monotonicNs = System.nanoTime();

                    // May be absent from the result; the row then carries 0 in the sensor column.
                    Long sensorTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

                    // Confirmer path: the row is handed over with its timestamps and written only
                    // once the sink confirms the frame in the video.
                    if (confirmer != null) {
                        // Frames are not counted while the sink is paused
                        if (sink == null || !sink.isPaused()) frameCount.incrementAndGet();
                        confirmer.addRow(systemTimeMs, monotonicNs,
                                sensorTimestamp != null ? sensorTimestamp : 0);
                    } else {
                        // Direct path: the row is written at once, e.g.
                        // "1,1700000000000,123456789,123450000" for the first frame.
                        long frame = frameCount.incrementAndGet();
                        String line = String.format(Locale.US, "%d,%d,%d,%d",
                                frame,
                                systemTimeMs,
                                monotonicNs,
                                sensorTimestamp != null ? sensorTimestamp : 0L);
                        // The PrintWriter was created with autoflush, so each println reaches the
                        // buffered writer's underlying stream at once.
                        timestampWriter.println(line);
                    }
                }
            };

    // Listener for TextureView surface state
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Events arriving after the engine was disabled are ignored so no camera is opened for
            // a hidden view.
            if (!enabled) {
                surfaceAvailable = false;
                return;
            }
            surfaceAvailable = true;
            // Decision tree: no device yet opens the camera; recording re-attaches the screen; a
            // starting recording defers; otherwise the preview is restarted with the new surface.
            if (cameraDevice == null) {
                // No camera open yet: now that an output surface exists, open it
                postToCameraHandler(() -> {
                    TextureView tv = textureView;
                    // Re-checked on the camera thread because the view may have been replaced or
                    // lost its texture while the task was queued.
                    if (tv != null && tv.isAvailable()) openCamera();
                }, "openCamera from surface available");
            } else if (isRecordingVideo) {
                // Re-attach the screen to the running recording
                postToCameraHandler(CameraEngine.this::restoreScreenDuringRecording,
                        "restoreScreenDuringRecording from surface available");
            } else if (recordingSessionStarting) {
                Logger.info(LOG_TAG,
                        engineId + ": Surface became available while recording session is starting; deferring preview restore");
            } else {
                // Posted to the camera thread like the other branches.
                postToCameraHandler(CameraEngine.this::startPreview, "startPreview from surface available");
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // no-op
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // An event for a texture that is no longer the current view's is ignored; returning
            // true lets the TextureView release it.
            TextureView current = textureView;
            if (current != null && current.getSurfaceTexture() != surface) {
                return true;
            }
            surfaceAvailable = false;
            // With a shared recording session the screen can be detached without a session
            // rebuild.
            if ((isRecordingVideo || recordingSessionStarting) && sharedScreenOutput != null) {
                // A destroyed texture that is not the attached one has nothing to detach.
                if (surface != sharedUiTexture) {
                    return true;
                }
                // Keep the SurfaceTexture alive: the camera thread detaches it
                // from the shared output first and releases it afterwards
                if (postToCameraHandler(() -> detachScreenFromSharedRecording(surface),
                        "detachScreenFromSharedRecording from surface destroyed")) {
                    // Returning false tells TextureView not to release the texture;
                    // detachScreenFromSharedRecording releases it once the camera no longer
                    // targets it. If posting fails the code falls through to the rebuild path
                    // below.
                    return false;
                }
            }
            // Non-shared path: the screen Surface is released immediately and the current session
            // is replaced by one without it.
            Surface oldSurface = previewSurface;
            previewSurface = null;
            if (oldSurface != null) {
                oldSurface.release();
            }
            // A recording keeps running through a recorder-only rebuild; an idle camera restarts
            // the preview, which then uses the offscreen consumer.
            if (isRecordingVideo) {
                // Rebuild the session without the screen so recording continues
                Logger.info(LOG_TAG,
                        engineId + ": Surface destroyed during recording, switching to background capture session");
                postToCameraHandler(CameraEngine.this::rebuildSessionRecorderOnly,
                        "rebuildSessionRecorderOnly from surface destroyed");
            } else {
                postToCameraHandler(CameraEngine.this::startPreview, "startPreview from surface destroyed");
            }
            // True lets TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // no-op
        }
    };

    // Requests decimated recorder frames on the schedule; reposts itself
    // with the delay the ticker computes.
    private final Runnable decimatedRecordTick = new Runnable() {
        @Override
        public void run() {
            // Fields are read once so one tick works on a consistent schedule, request and
            // handler.
            Handler handler = cameraHandler;
            DecimationSchedule schedule = decimationSchedule;
            CaptureRequest request = decimatedRecordRequest;
            // Any missing piece ends the chain without reposting; startDecimatedRecordTicker
            // starts a new chain after a session rebuild.
            if (handler == null || schedule == null || request == null || !isRecordingVideo || shuttingDown) {
                return;
            }
            CameraCaptureSession session = captureSession;
            // The ticker gets the schedule, the current monotonic time, whether a session exists
            // and a callback that submits one frame; it answers with a delay or a stop.
            DecimationTicker.Step step = DecimationTicker.step(schedule, System.nanoTime(),
                    session != null,
                    () -> requestDecimatedFrame(session, request, handler));
            if (step.stop) {
                Logger.warning(LOG_TAG, engineId + ": Decimated frame requests stopped until the capture session is rebuilt");
                return;
            }
            // The runnable reposts itself, so exactly one chain exists as long as
            // startDecimatedRecordTicker removes pending copies before posting.
            handler.postDelayed(this, step.delayMs);
        }
    };

    /**
     * Touches no camera resources; initialize, detect and configure must follow before the engine
     * can open a camera.
     */
    public CameraEngine(Context context, String cameraId, String direction) {
        this.appContext = context.getApplicationContext();
        this.cameraId = cameraId;
        this.direction = direction;
        this.engineId = "camera_" + cameraId + "_" + direction;
        this.orientationTracker = new DeviceOrientationTracker(appContext);
    }

    /** Selects the rotation policy (see RotationMath.normalizeOverride). */
    public void setRotationOverride(String override) {
        // Only the stored policy changes; a running recording keeps its frozen rotation.
        this.rotationOverride = RotationMath.normalizeOverride(override);
    }

    /** Selects the focus policy (restarts the preview when idle). */
    public void setFocusMode(String mode) {
        String wanted = FocusMath.normalizeMode(mode);
        // Same mode again keeps the earlier manualFocusNotHonoured verdict instead of retesting.
        if (wanted.equals(focusMode)) return;
        focusMode = wanted;
        // A new mode gets a fresh capability check
        manualFocusNotHonoured = false;
        boolean idle = !isRecordingVideo && !recordingSessionStarting && !shuttingDown;
        // The preview is restarted on the camera thread so computeFocusPlan applies the new mode;
        // during a recording the frozen plan stays.
        if (idle && cameraHandler != null && cameraDevice != null && enabled) {
            cameraHandler.post(this::startPreview);
        }
    }

    /**
     * Null before detect or when the camera does not report it.
     */
    public Float getMinimumFocusDistance() {
        return characteristics == null ? null :
                characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
    }

    public Float getHyperfocalDistance() {
        return characteristics == null ? null :
                characteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
    }

    /**
     * Public view of the AF modes; null before detect.
     */
    public int[] getAfAvailableModes() {
        return afAvailableModes();
    }

    /** Drops the recording focus plan, request builder references and controller state. */
    private void resetRecordingFocusState() {
        // lastRecordingFocusPlan and focusVerified are left as they are, so the getters still
        // describe the finished recording.
        recordingFocusPlan = null;
        focusActivePlan = null;
        focusBuilder = null;
        focusRecorderSurface = null;
        focusUiSurface = null;
        focusController.clearAll();
    }

    private int[] afAvailableModes() {
        return characteristics == null ? null :
                characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    }

    /**
     * Readable means the camera lists LENS_FOCUS_DISTANCE among its capture result keys; manual
     * focus verification depends on it.
     */
    private boolean focusDistanceReadable() {
        if (characteristics == null) return false;
        java.util.List<CaptureResult.Key<?>> keys = characteristics.getAvailableCaptureResultKeys();
        return keys != null && keys.contains(CaptureResult.LENS_FOCUS_DISTANCE);
    }

    /** Fresh plan for the current focus mode and camera capabilities. */
    private FocusMath.Plan computeFocusPlan() {
        // Builds a plan from the mode, minimum focus and hyperfocal distances and the AF modes,
        // all null-tolerant when characteristics are missing.
        Float min = characteristics == null ? null :
                characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        Float hyperfocal = characteristics == null ? null :
                characteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
        int[] modes = afAvailableModes();
        FocusMath.Plan plan = FocusMath.plan(focusMode, min, hyperfocal, modes);
        // Manual focus already seen not honoured: fall back to a lock
        if (plan.manual && manualFocusNotHonoured) {
            // Once a camera ignored the manual distance, every later plan for that mode becomes a
            // lock plan until setFocusMode picks a new mode.
            plan = FocusMath.fallbackToLock(plan, modes);
        }
        String describe = "Focus: plan " + plan + " (minFocusDistance=" + min
                + " dpt, hyperfocal=" + hyperfocal
                + " dpt, afModes=" + Arrays.toString(modes)
                + ", distanceReadable=" + focusDistanceReadable() + ")";
        // The description is logged only when it differs from the previous one, so repeated
        // preview restarts with the same plan stay quiet.
        if (!describe.equals(lastFocusPlanLog)) {
            lastFocusPlanLog = describe;
            Logger.info(LOG_TAG, engineId + ": " + describe);
        }
        return plan;
    }

    /** Plan frozen for the recording, or a fresh one when none is frozen. */
    private FocusMath.Plan recordingPlan() {
        // During a recording every session rebuild uses the frozen plan, so focus cannot change
        // when the app is switched.
        FocusMath.Plan frozen = recordingFocusPlan;
        return frozen != null ? frozen : computeFocusPlan();
    }

    /** Writes the plan into a request builder and resets the focus log state. */
    private void applyFocus(CaptureRequest.Builder builder, FocusMath.Plan plan, boolean recording) {
        // Resetting the log state here makes every applied plan log its first result and at most
        // FOCUS_LOG_MAX changes.
        focusHaveLast = false;
        if (recording) focusAppliedPlan = plan;
        focusLogCount = 0;
        // Manual: autofocus off and a fixed distance in diopters; the controller starts verifying
        // it against reported distances from now.
        if (plan.manual) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, plan.distanceDpt);
            boolean readable = focusDistanceReadable();
            focusController.beginManual(plan.distanceDpt, readable, SystemClock.elapsedRealtime());
            if (recording) focusVerified = "pending";
            focusActivePlan = plan;
        } else {
            focusController.clearManual();
            // Lock scans exist only in recordings; a lock-scan plan in preview falls to the
            // continuous-picture branch below.
            if (plan.lockScan && recording) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                // Centred AF region when the camera supports AF regions
                Integer regions = characteristics == null ? null :
                        characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
                Rect active = characteristics == null ? null :
                        characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                // The AF region is set only when the camera supports at least one AF region and
                // reports its active array.
                if (regions != null && regions >= 1 && active != null) {
                    // The array holds the region's x, y, width and height in sensor active-array
                    // coordinates, in MeteringRectangle constructor order.
                    int[] rect = FocusMath.centredRegion(active.width(), active.height());
                    builder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{
                            new MeteringRectangle(rect[0], rect[1], rect[2], rect[3],
                                    MeteringRectangle.METERING_WEIGHT_MAX)});
                }
                focusActivePlan = plan;
                // The scan is driven by sendFocusTriggerIfNeeded after the session is live
            } else {
                // Continuous AF: video mode while recording, picture mode in preview; no result
                // observation is needed, so focusActivePlan is cleared.
                builder.set(CaptureRequest.CONTROL_AF_MODE,
                        recording ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                                : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                focusActivePlan = null;
            }
        }
    }

    /** Preview callback observing focus results of a manual plan (null otherwise). */
    private CameraCaptureSession.CaptureCallback previewFocusCallback(FocusMath.Plan plan) {
        // Only manual plans need preview results for verification; null makes setRepeatingRequest
        // run without a callback.
        return plan.manual ? new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {
                onFocusResult(request, result, false);
            }
        } : null;
    }

    /** One capture result: focus state log, verification and scan progress. */
    private void onFocusResult(CaptureRequest request, TotalCaptureResult result, boolean recording) {
        // Nothing is observed once the plan was cleared.
        FocusMath.Plan plan = focusActivePlan;
        if (plan == null) return;

        // Log the first state after a session rebuild once
        if (focusLogNext) {
            // Cleared before logging, so only the first result after a rebuild produces this extra
            // line.
            focusLogNext = false;
            Logger.info(LOG_TAG, engineId + ": Focus: after session rebuild "
                    + "(lens position unknown unless reported): ");
            logFocusState(plan, result.get(CaptureResult.LENS_FOCUS_DISTANCE),
                    result.get(CaptureResult.CONTROL_AF_MODE),
                    result.get(CaptureResult.CONTROL_AF_STATE),
                    result.get(CaptureResult.LENS_STATE));
        }

        // The controller decides whether results still matter; after verification or a finished
        // scan it is inactive and results are ignored.
        if (!focusController.isActive()) return;

        Float reported = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
        Integer afMode = result.get(CaptureResult.CONTROL_AF_MODE);
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        Integer lensState = result.get(CaptureResult.LENS_STATE);

        // Log the first frame and every change, capped per applied plan
        if (focusLogCount < FOCUS_LOG_MAX
                && (!focusHaveLast
                || !Objects.equals(reported, focusLastReported)
                || !Objects.equals(afMode, focusLastAfMode)
                || !Objects.equals(afState, focusLastAfState)
                || !Objects.equals(lensState, focusLastLensState))) {
            // Example: a lens whose state changes every frame logs 40 lines, then stays quiet
            // until the next applyFocus resets the count.
            focusHaveLast = true;
            focusLastReported = reported;
            focusLastAfMode = afMode;
            focusLastAfState = afState;
            focusLastLensState = lensState;
            focusLogCount++;
            logFocusState(plan, reported, afMode, afState, lensState);
        }

        // The controller gets the frame number, whether this result came from the AF trigger
        // request, the reported values and the current time, and returns one action.
        FocusController.Action action = focusController.onResult(
                result.getFrameNumber(),
                FOCUS_TRIGGER_TAG.equals(request.getTag()),
                reported, afMode, afState, SystemClock.elapsedRealtime());
        switch (action) {
            case HONOURED:
                // Verification verdicts are stored only for recordings; preview verification only
                // logs.
                if (recording) focusVerified = "honoured";
                Logger.info(LOG_TAG, engineId + ": Focus: manual focus honoured "
                        + "(requested " + plan.distanceDpt + " dpt, reported " + reported + " dpt)");
                break;
            case UNVERIFIED:
                if (recording) focusVerified = "unverified";
                // Warned once per engine, since focusUnverifiedWarned is never reset.
                if (!focusUnverifiedWarned) {
                    focusUnverifiedWarned = true;
                    Logger.warning(LOG_TAG, engineId + ": Focus: focus distance cannot be read back on "
                            + "this camera, applied unverified (requested " + plan.distanceDpt + " dpt)");
                }
                break;
            case NOT_HONOURED:
                onManualFocusNotHonoured(plan, reported, afMode, recording);
                break;
            case SCAN_DONE:
                Logger.info(LOG_TAG, engineId + ": Focus: lock scan finished afState=" + afState
                        + " reportedFocusDistance=" + reported + " dpt");
                break;
            case SCAN_TIMEOUT:
                Logger.info(LOG_TAG, engineId + ": Focus: lock scan timed out, keeping the lens position "
                        + "afState=" + afState + " reportedFocusDistance=" + reported + " dpt");
                break;
            default:
                break;
        }
    }

    private void logFocusState(FocusMath.Plan plan, Float reported, Integer afMode,
                               Integer afState, Integer lensState) {
        // Formatted with two decimals, e.g. 2.5 dpt logs as "2.50".
        String distance = reported == null ? "null"
                : String.format(Locale.US, "%.2f", reported);
        Logger.info(LOG_TAG, engineId + ": Focus: mode=" + plan.effectiveMode
                + " requested=" + (plan.distanceDpt == null ? "n/a" : plan.distanceDpt + " dpt")
                + " reported=" + distance + " dpt"
                + " afMode=" + afMode + " afState=" + afState + " lensState=" + lensState);
    }

    /**
     * The camera did not honour the manual focus distance: remember it and
     * fall back to a lock. Outside recording the preview is restarted; during
     * a recording the running request is switched to the fallback plan on the
     * camera thread.
     */
    private void onManualFocusNotHonoured(FocusMath.Plan plan, Float reported, Integer afMode,
                                          boolean recording) {
        // Stays true until setFocusMode changes the mode, so computeFocusPlan keeps falling back
        // to a lock.
        manualFocusNotHonoured = true;
        if (recording) focusVerified = "not_honoured";
        Logger.warning(LOG_TAG, engineId + ": Focus: focus distance not honoured by this camera, "
                + "falling back to lock at start (requested " + plan.distanceDpt
                + " dpt, reported " + reported + " dpt, afMode=" + afMode + ")");
        // Outside a recording a preview restart is enough; computeFocusPlan now returns the
        // fallback plan.
        if (!recording) {
            if (!isRecordingVideo && !recordingSessionStarting
                    && cameraHandler != null && cameraDevice != null && enabled) {
                cameraHandler.post(CameraEngine.this::startPreview);
            }
            return;
        }
        // During a recording the running request is rebuilt on the camera thread, where the
        // builder and session are used.
        Handler handler = cameraHandler;
        if (handler == null) return;
        handler.post(() -> {
            // The recording may have stopped while the task waited in the queue.
            if (!isRecordingVideo) return;
            FocusMath.Plan fallback = FocusMath.fallbackToLock(plan, afAvailableModes());
            // The frozen plan is replaced, so later session rebuilds also use the fallback.
            recordingFocusPlan = fallback;
            lastRecordingFocusPlan = fallback;
            CaptureRequest.Builder builder = focusBuilder;
            if (builder == null) return;
            // applyFocus with recording=true records the fallback as the applied plan, which
            // submitRecordingFocus then marks as built.
            applyFocus(builder, fallback, true);
            // Keep the negative verdict for this recording
            focusVerified = "not_honoured";
            submitRecordingFocus();
            // A lock fallback starts a scan and sends its one-shot AF trigger right away.
            if (fallback.lockScan) {
                focusController.beginScan();
                sendFocusTriggerIfNeeded();
            }
        });
    }

    /**
     * Re-submits the focus builder as the running repeating request (and
     * rebuilds the tagged decimated request when decimation is active).
     */
    private void submitRecordingFocus() {
        // Snapshots taken before the lock; the isRecordingVideo check inside decides whether they
        // still apply.
        CaptureRequest.Builder builder = focusBuilder;
        Surface recorderSurface = focusRecorderSurface;
        CameraCaptureSession session = captureSession;
        if (builder == null || session == null) return;
        // Holding screenSwitchLock means stopRecording cannot clear isRecordingVideo between the
        // check and setRepeatingRequest.
        synchronized (screenSwitchLock) {
            // Stop may have closed the session this update targeted
            if (!isRecordingVideo) return;
            try {
                // Decimation is active when a tagged recorder request exists and the recorder
                // surface is known.
                boolean decimated = decimatedRecordRequest != null && recorderSurface != null;
                Surface uiSurface = focusUiSurface;
                if (decimated) {
                    // Rebuild the tagged recorder request with the new focus settings
                    if (uiSurface != null) builder.removeTarget(uiSurface);
                    builder.addTarget(recorderSurface);
                    builder.setTag(RECORD_FRAME_TAG);
                    decimatedRecordRequest = builder.build();
                    // The builder is restored to its untagged, recorder-less shape so the
                    // repeating request below keeps feeding only the other targets.
                    builder.removeTarget(recorderSurface);
                    builder.setTag(null);
                    if (uiSurface != null) builder.addTarget(uiSurface);
                }
                // The new sequence id replaces the old, so later after-sequence actions wait for
                // this request.
                recordingRepeatingSequenceId = session.setRepeatingRequest(
                        builder.build(), recordingCaptureCallback, cameraHandler);
                // Updated only after success; a failed submit leaves focusBuiltPlan stale, which
                // onRecordingSessionRebuilt detects and retries.
                focusBuiltPlan = focusAppliedPlan;
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                Logger.warning(LOG_TAG, engineId + ": Focus: could not update the recording request: " + e);
            }
        }
    }

    /**
     * Sends the one-shot AF trigger for a pending lock scan (without the
     * screen target), then restores the builder.
     */
    private void sendFocusTriggerIfNeeded() {
        // Only a pending lock scan needs the trigger; every other state returns here.
        if (!focusController.needsTrigger()) return;
        CaptureRequest.Builder builder = focusBuilder;
        CameraCaptureSession session = captureSession;
        if (builder == null || session == null) return;
        // Same lock as submitRecordingFocus so a stop cannot close the session under the capture.
        synchronized (screenSwitchLock) {
            if (!isRecordingVideo) return;
            Surface uiSurface = focusUiSurface;
            try {
                // The trigger frame goes without the screen target.
                if (uiSurface != null) builder.removeTarget(uiSurface);
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_START);
                builder.setTag(FOCUS_TRIGGER_TAG);
                // One capture, not a repeating change: CONTROL_AF_TRIGGER_START must appear in a
                // single request only.
                session.capture(builder.build(), recordingCaptureCallback, cameraHandler);
                focusController.onTriggerSubmitted(SystemClock.elapsedRealtime());
                Logger.info(LOG_TAG, engineId + ": Focus: lock scan started (one-shot AF trigger)");
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                // The controller is told the scan never started, so it does not wait for a trigger
                // result.
                focusController.abortScan();
                Logger.warning(LOG_TAG, engineId + ": Focus: could not start the lock scan, "
                        + "keeping the lens position: " + e);
            } finally {
                // Later requests from this builder must not carry START
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                builder.setTag(null);
                if (uiSurface != null) builder.addTarget(uiSurface);
            }
        }
    }

    /**
     * After a recording session rebuild: re-applies a stale focus plan and
     * re-sends the lock scan trigger when the scan is still pending.
     */
    private void onRecordingSessionRebuilt() {
        // Only recordings have a frozen plan; preview rebuilds return here.
        FocusMath.Plan plan = recordingFocusPlan;
        if (plan == null) return;
        // Makes the next focus result after the rebuild log one line with the lens state.
        focusLogNext = true;
        CaptureRequest.Builder builder = focusBuilder;
        // Reference comparison: the builder was built with another plan object than the frozen
        // one, e.g. when a fallback replaced the plan after the builder was made.
        if (builder != null && focusBuiltPlan != plan) {
            Logger.info(LOG_TAG, engineId + ": Focus: session rebuilt with a stale focus request, applying " + plan);
            applyFocus(builder, plan, true);
            submitRecordingFocus();
        }
        if (!plan.lockScan) return;
        // The controller decides from elapsed time whether the scan had already timed out; only a
        // scan still waiting for its trigger is restarted.
        if (focusController.onSessionRebuilt(SystemClock.elapsedRealtime())) {
            Logger.info(LOG_TAG, engineId + ": Focus: session rebuilt, lock scan had timed out; keeping AF AUTO without a new scan");
        } else if (focusController.needsTrigger()) {
            Logger.info(LOG_TAG, engineId + ": Focus: session rebuilt during the lock scan, sending the trigger again");
            sendFocusTriggerIfNeeded();
        } else {
            Logger.info(LOG_TAG, engineId + ": Focus: session rebuilt, keeping AF AUTO without a new scan");
        }
    }

    private RotationMath.Result computeLiveRotation() {
        // Missing orientation counts as 0 degrees; missing facing counts as back-facing.
        Integer sensorOrientation = characteristics == null ? null :
                characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Integer lensFacing = characteristics == null ? null :
                characteristics.get(CameraCharacteristics.LENS_FACING);
        boolean front = lensFacing != null
                && lensFacing == CameraCharacteristics.LENS_FACING_FRONT;
        int sensor = sensorOrientation == null ? 0 : sensorOrientation;
        // External cameras use their own rule and ignore the device orientation tracker.
        if (lensFacing != null
                && lensFacing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
            return RotationMath.resolveExternal(sensor, rotationOverride);
        }
        DeviceOrientationTracker.State state = orientationTracker.getState();
        // Internal cameras combine sensor orientation, facing, the override and the tracked device
        // orientation, including whether the device lies flat.
        return RotationMath.resolve(sensor, front, rotationOverride,
                state.orientation, state.flat);
    }

    /**
     * Rotation frozen at recording start while recording; otherwise the
     * live computation.
     */
    public RotationMath.Result getEffectiveRotation() {
        // Frozen while recording so saved metadata and JPEG snapshots match the recording's
        // rotation.
        RotationMath.Result frozen = frozenRotation;
        return frozen != null ? frozen : computeLiveRotation();
    }

    public float getPreviewHeightToWidthRatio() {
        // 16/9 before configure, when no preview size is chosen yet.
        if (previewSize == null) return 16f / 9f;
        int w = previewSize.getWidth();
        int h = previewSize.getHeight();
        // crude ratio used for UI sizing; assume landscape dims
        int longSide = Math.max(w, h);
        int shortSide = Math.min(w, h);
        if (shortSide <= 0) return 16f / 9f;
        return (float) longSide / (float) shortSide;
    }

    /**
     * Enable or disable this camera.
     * When disabled, releases the preview resources and closes the camera.
     */
    public void setEnabled(boolean enabled) {
        // Repeated calls with the same value do nothing.
        if (this.enabled == enabled) return;

        // Refused during a recording; canDisable reports the same condition.
        if (!enabled && isRecordingVideo) {
            Logger.warning(LOG_TAG, engineId + ": Cannot disable camera while recording");
            return;
        }
        this.enabled = enabled;

        TextureView cameraThreadTextureView = textureView;
        // Enabling only sets the flag; the camera opens later when a TextureView with a texture is
        // set or becomes available.
        if (!enabled) {
            surfaceAvailable = false;
            if (cameraThreadTextureView != null) {
                // The listener is removed so later surface events cannot reopen the camera for the
                // detached view.
                cameraThreadTextureView.setSurfaceTextureListener(null);
            }
            textureView = null;
            Handler cameraThreadHandler = cameraHandler;
            if (cameraThreadHandler != null) {
                // Session and device are released on the camera thread, after any queued camera
                // work.
                cameraThreadHandler.post(this::releasePreviewResources);
            }
        }
    }

    /** @return list of video sizes supported by this camera (populated after configure()) */
    public List<Size> getSupportedVideoSizes() {
        // A copy, so callers cannot change the list used to validate setVideoSize.
        return new ArrayList<>(supportedVideoSizes);
    }

    /**
     * Sets the video recording resolution.
     * Must be called before startRecording(). Ignored if currently recording.
     */
    public void setVideoSize(Size size) {
        // Null is ignored silently; unsupported sizes are logged.
        if (size == null) return;
        if (isRecordingVideo || recordingSessionStarting) {
            Logger.warning(LOG_TAG, engineId + ": Cannot change video size while recording");
            return;
        }
        // Only accept sizes that are actually supported by this camera
        for (Size supported : supportedVideoSizes) {
            if (supported.equals(size)) {
                // The list's own instance is stored, so videoSize always equals an entry of
                // supportedVideoSizes.
                this.videoSize = supported;
                Logger.info(LOG_TAG, engineId + ": Video size set to " + videoSize);
                return;
            }
        }
        Logger.warning(LOG_TAG, engineId + ": Ignoring unsupported video size: " + size);
    }

    public List<AudioMode> getSupportedAudioModes() {
        // All audio modes are offered; the engine does not filter them by device support.
        return Arrays.asList(AudioMode.values());
    }

    /** @return list of supported video output formats */
    public List<VideoOutputFormat> getSupportedVideoOutputFormats() {
        // All formats are offered; createSink decides which sink handles the chosen one.
        return Arrays.asList(VideoOutputFormat.values());
    }

    /**
     * Sets the video output format. Must be called before startRecording().
     * Ignored if currently recording.
     */
    public void setVideoOutputFormat(VideoOutputFormat format) {
        if (format == null) return;
        if (isRecordingVideo || recordingSessionStarting) {
            Logger.warning(LOG_TAG, engineId + ": Cannot change video format while recording");
            return;
        }
        // Applies to the next recording only, as createSink reads it in startRecordingInternal.
        this.videoOutputFormat = format;
        Logger.info(LOG_TAG, engineId + ": Video output format set to " + format.getDisplayName());
    }

    public void setAudioMode(AudioMode audioMode) {
        if (audioMode == null) return;
        if (isRecordingVideo || recordingSessionStarting) {
            Logger.warning(LOG_TAG, engineId + ": Cannot change audio mode while recording");
            return;
        }
        this.audioMode = audioMode;
        Logger.info(LOG_TAG, engineId + ": Audio mode set to " + audioMode.getDisplayName());
    }

    /**
     * Rejected during recordings and starts so the running session and decimation schedule keep
     * their rate.
     */
    public void setTargetFrameRate(int frameRate) {
        if (isRecordingVideo || recordingSessionStarting) {
            Logger.warning(LOG_TAG, engineId + ": Cannot change frame rate while recording");
            return;
        }
        int fps = frameRate;
        // Zero or negative means "no choice", e.g. setTargetFrameRate(0) stores 30.
        if (fps <= 0) fps = DEFAULT_VIDEO_FRAME_RATE;
        int previousFrameRate = targetFrameRate;
        targetFrameRate = fps;

        // Restart the preview with the new frame rate
        if (previousFrameRate != fps && cameraHandler != null && cameraDevice != null && enabled) {
            // The preview is restarted only when the rate actually changed and the camera is open
            // and enabled.
            cameraHandler.post(this::startPreview);
        }
    }

    /** Frame rate plan for the target frame rate and the camera's supported rates. */
    public FrameRatePlan getFrameRatePlan() {
        // Combines the target with the rates the camera supports; the plan's cameraFps, outputFps
        // and decimation settings drive the requests below.
        return FrameRatePlan.create(targetFrameRate, getSupportedFrameRates());
    }

    /** Frame rates offered for selection. */
    public List<Integer> getSelectableFrameRates() {
        return FrameRatePlan.selectableRates(getSupportedFrameRates());
    }

    /**
     * Example: AE ranges [15,30], [30,30] and [7,60] give upper bounds 30, 30, 60, so the result
     * is [30, 60].
     */
    public List<Integer> getSupportedFrameRates() {
        List<Integer> rates = new ArrayList<>();
        android.util.Range<Integer>[] ranges = characteristics == null
                ? null
                : characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null) {
            for (android.util.Range<Integer> range : ranges) {
                Integer fps = range.getUpper();
                // Only upper bounds count, and each appears once.
                if (fps != null && fps > 0 && !rates.contains(fps)) {
                    rates.add(fps);
                }
            }
        }
        // 30 is always offered, e.g. a camera with only [15,24] yields [24, 30].
        if (!rates.contains(DEFAULT_VIDEO_FRAME_RATE)) {
            rates.add(DEFAULT_VIDEO_FRAME_RATE);
        }
        Collections.sort(rates);
        return rates;
    }

    public void initialize() throws Exception {
        // Clears the flag left by a previous shutdown, so an engine can be initialized again.
        shuttingDown = false;
        cameraManager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            throw new IllegalStateException("CameraManager not available");
        }
        Logger.info(LOG_TAG, engineId + ": CameraManager obtained");
    }

    public boolean detect() {
        try {
            // Scans all ids so an id the camera service no longer lists counts as missing.
            String[] cameraIds = cameraManager.getCameraIdList();
            for (String id : cameraIds) {
                if (id.equals(cameraId)) {
                    // Characteristics are fetched once here and reused by every capability query.
                    characteristics = cameraManager.getCameraCharacteristics(id);
                    cameraAvailable = true;
                    Logger.info(LOG_TAG, engineId + ": Camera detected: " + cameraId + " (" + direction + ")");
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, engineId + ": Failed to detect camera: " + e.getMessage());
        }
        // Reached both on no match and after an exception.
        cameraAvailable = false;
        return false;
    }

    public void configure() throws Exception {
        // detect must have succeeded first.
        if (!cameraAvailable) {
            throw new IllegalStateException("Camera " + cameraId + " not available for configuration");
        }

        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            throw new IllegalStateException("No stream configuration available");
        }

        // Enumerate supported video sizes for this camera
        Size[] videoSizes = map.getOutputSizes(MediaRecorder.class);
        // Cleared first, so a second configure does not duplicate sizes.
        supportedVideoSizes.clear();
        supportedVideoSizes.addAll(sortVideoSizes(videoSizes));

        // Default video size
        videoSize = chooseVideoSize(videoSizes);
        // Preview and ImageReader sizes follow the chosen default video size; a later setVideoSize
        // does not recompute them.
        previewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class), videoSize);
        // Preview ImageReader size follows the preview aspect ratio to avoid distortion.
        previewCaptureSize = choosePreviewCaptureSize(map.getOutputSizes(ImageFormat.YUV_420_888), previewSize);
        Logger.info(LOG_TAG, engineId + ": Camera configured: " + cameraId +
                " video=" + videoSize +
                " preview=" + previewSize +
                " capture=" + previewCaptureSize +
                " format=" + videoOutputFormat.getDisplayName());

        // Camera thread for this camera
        cameraThread = new HandlerThread("Camera-" + cameraId);
        // One looper per camera; all Camera2 callbacks of this engine are delivered here.
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());

        // Orientation tracking runs on the camera thread
        orientationTracker.start(cameraHandler);

        // Dedicated thread for preview frame capture (keeps camera device thread free)
        previewThread = new HandlerThread("Camera-" + cameraId + "-preview");
        previewThread.start();
        // Listener handler for the ImageReader, so conversions run on the preview thread.
        Handler previewHandler = new Handler(previewThread.getLooper());
        // 2 buffers: one may be held by the bitmap conversion while the next frame arrives
        previewImageReader = ImageReader.newInstance(
                previewCaptureSize.getWidth(),
                previewCaptureSize.getHeight(),
                ImageFormat.YUV_420_888, 2);
        // Maximum of two images; each listener call closes its image in a finally block so the
        // reader never runs out.
        previewImageReader.setOnImageAvailableListener(this::onPreviewImageAvailable, previewHandler);

        // Started now so its surface can be awaited when the first session is built without a
        // screen.
        offscreenConsumer = new OffscreenEglConsumer();
        offscreenConsumer.start();

        // Note: the camera is opened lazily once an output surface is available
        // (openCamera -> startPreview).
    }

    public void shutdown() {
        // Set first, so camera-thread tasks and callbacks that run during teardown see it.
        shuttingDown = true;
        orientationTracker.stop();
        frozenRotation = null;
        // Cleared before the camera-thread release so releasePreviewResources also closes the
        // device.
        isRecordingVideo = false;

        // Close CameraDevice before tearing down the camera thread, so in-flight CameraCaptureSession
        // callbacks are delivered on a thread that still exists.
        releaseOnCameraThread(() -> {
            isRecordingVideo = false;
            releasePreviewResources();
        }, 3000);

        // The listener is detached before the preview thread quits and the reader closes.
        ImageReader capturedPreviewReader = previewImageReader;
        if (capturedPreviewReader != null) {
            try {
                capturedPreviewReader.setOnImageAvailableListener(null, null);
            } catch (IllegalStateException ignored) {
            }
        }
        HandlerThread capturedPreviewThread = previewThread;
        previewThread = null;
        if (capturedPreviewThread != null) {
            // Waits up to 1000 ms for the preview thread to finish its current frame.
            capturedPreviewThread.quitSafely();
            ThreadHandoff.joinUninterruptibly(capturedPreviewThread, 1000);
        }

        // The reader is closed only after its listener thread has stopped.
        if (capturedPreviewReader != null) {
            previewImageReader = null;
            capturedPreviewReader.close();
        }
        // The offscreen consumer thread is stopped and joined for up to 1000 ms.
        if (offscreenConsumer != null) {
            offscreenConsumer.quitSafely();
            ThreadHandoff.joinUninterruptibly(offscreenConsumer, 1000);
            offscreenConsumer = null;
        }

        // Stop recording: the sink flushes/finalizes
        if (sink != null) {
            // Sink errors are logged only, so shutdown always continues to the CSV and thread
            // cleanup.
            try {
                sink.stop();
            } catch (Exception e) {
                Logger.warning(LOG_TAG, engineId + ": Sink stop during shutdown: " + e.getMessage());
            }
            // Diagnostics are copied before the reference is dropped.
            lastFinalizeFailure = sink.getFinalizeFailure();
            lastFailedFrameWrites = sink.getFailedFrameWrites();
            sink = null;
        }
        // Finish the frame row confirmation before the CSV is closed
        finishRowConfirmer();
        // The CSV is closed after the confirmer finished, since the confirmer writes its remaining
        // rows through this writer.
        if (timestampWriter != null) {
            timestampWriter.flush();
            timestampWriter.close();
            timestampWriter = null;
        }

        // The camera thread quits last, after device and session were closed on it.
        if (cameraThread != null) {
            cameraThread.quitSafely();
            ThreadHandoff.joinUninterruptibly(cameraThread, 1000);
            cameraThread = null;
            cameraHandler = null;
        }

        // Only the reference is cleared; releasePreviewResources already released any surface it
        // owned.
        previewSurface = null;
    }

    /**
     * Waits for this engine's camera thread to finish shutdown cleanup when possible.
     *
     * <p>Closing CameraDevice/CameraCaptureSession from the camera thread avoids races,
     * but a stuck camera thread must not block the caller forever. If the queue is not
     * accepting work or the wait times out, cleanup continues best-effort.</p>
     *
     * @param action shutdown cleanup to execute on the camera thread
     * @param timeoutMs maximum time to wait for cleanup to finish
     */
    private void releaseOnCameraThread(Runnable action, long timeoutMs) {
        // On the camera thread itself the action runs directly, since waiting for a post to this
        // thread would only wait for the caller.
        if (Thread.currentThread() == cameraThread) {
            action.run();
            return;
        }

        // ThreadHandoff.run posts the action through the lambda with timeoutMs as its limit; a
        // rejected post or missing handler makes the lambda return false. Only the outcomes below
        // are logged, every other one is silent.
        switch (ThreadHandoff.run(task -> {
                    Handler handler = cameraHandler;
                    return handler != null && handler.post(task);
                }, action, timeoutMs)) {
            case RAN_ON_CALLER_POST_REJECTED -> Logger.warning(LOG_TAG,
                    engineId + ": Camera handler not available at shutdown; released on the calling thread");
            case RAN_ON_CALLER_TIMEOUT -> Logger.warning(LOG_TAG,
                    engineId + ": Camera thread busy at shutdown; released on the calling thread");
            case TARGET_STILL_RUNNING -> Logger.warning(LOG_TAG,
                    engineId + ": Camera thread still releasing after " + (2 * timeoutMs) + " ms; continuing shutdown");
            default -> {
            }
        }
    }

    public void setTextureView(TextureView tv) {
        // Ignored during shutdown so no new camera open is triggered.
        if (shuttingDown) {
            return;
        }
        TextureView old = textureView;
        // The previous view stops receiving this engine's listener callbacks.
        if (old != null && old != tv) {
            old.setSurfaceTextureListener(null);
        }
        textureView = tv;
        // A disabled engine keeps the view but makes it fully transparent and does not listen to
        // it.
        if (!enabled) {
            // disabled: hide + pause
            tv.setSurfaceTextureListener(null);
            tv.setAlpha(0.0f);
            return;
        }

        // From here on surface events drive open, restore and preview restarts through
        // surfaceTextureListener.
        tv.setSurfaceTextureListener(surfaceTextureListener);
        // A texture that already exists is handled with the same decision tree the listener's
        // available callback uses.
        if (tv.isAvailable()) {
            surfaceAvailable = true;
            if (cameraDevice == null) {
                postToCameraHandler(CameraEngine.this::openCamera, "openCamera from setTextureView");
            } else if (isRecordingVideo) {
                postToCameraHandler(CameraEngine.this::restoreScreenDuringRecording,
                        "restoreScreenDuringRecording from setTextureView");
            } else if (recordingSessionStarting) {
                Logger.info(LOG_TAG,
                        engineId + ": TextureView became available while recording session is starting; deferring preview restore");
            } else {
                postToCameraHandler(CameraEngine.this::startPreview, "startPreview from setTextureView");
            }
        }
    }

    /**
     * False when the handler is missing or Handler.post rejects the task, letting callers fall
     * back to inline handling.
     */
    private boolean postToCameraHandler(Runnable action, String operation) {
        Handler handler = cameraHandler;
        if (handler == null) {
            Logger.warning(LOG_TAG, engineId + ": Skipping " + operation + ": camera handler not available");
            return false;
        }
        return handler.post(action);
    }

    // ==========================================================================
    // CAMERA OPEN (Camera2 API with retry)
    // ==========================================================================
    private void openCamera() {
        // Every open starts at attempt 0.
        openCameraWithRetry(0);
    }

    private void openCameraWithRetry(int attempt) {
        Handler handler = cameraHandler;
        // configure must have run, since it creates the camera handler.
        if (cameraManager == null || handler == null) {
            Logger.warning(LOG_TAG, engineId + ": Cannot open camera: not configured yet");
            return;
        }

        if (shuttingDown) {
            Logger.info(LOG_TAG, engineId + ": Skipping openCamera: shutting down");
            return;
        }

        // Open only when there is an output: the screen surface or the preview ImageReader.
        boolean hasScreenSurface = textureView != null && textureView.isAvailable();
        // The preview ImageReader exists from configure on, so this condition holds whenever the
        // engine is configured.
        boolean hasPreviewCaptureSurface = previewImageReader != null;
        // A disabled engine never opens its camera.
        if (!enabled || (!hasScreenSurface && !hasPreviewCaptureSurface)) {
            Logger.info(LOG_TAG, engineId + ": Skipping openCamera: no active output surface");
            return;
        }

        try {
            // Only one engine in the process opens a camera at a time; waiting longer than 5000 ms
            // gives up without retrying.
            if (!CAMERA_OPEN_GATE.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
                Logger.error(LOG_TAG, engineId + ": Timeout waiting for other camera to finish opening");
                return;
            }
            // The engine lock waits up to 2500 ms; on failure the process-wide gate is returned so
            // other engines can proceed.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                Logger.error(LOG_TAG, engineId + ": Timeout acquiring camera lock");
                CAMERA_OPEN_GATE.release();
                return;
            }

            // Re-checked after both waits, since shutdown may have begun meanwhile; both permits
            // are returned.
            if (shuttingDown) {
                cameraOpenCloseLock.release();
                CAMERA_OPEN_GATE.release();
                Logger.info(LOG_TAG, engineId + ": Skipping openCamera: shutting down");
                return;
            }

            Logger.info(LOG_TAG, engineId + ": Opening camera " + cameraId + " via Camera2 (attempt " + (attempt + 1) + ")");
            // Callbacks arrive on the camera handler, so onOpened can start the preview directly.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                // Cleared by the first callback that returns both permits.
                private boolean permitsHeld = true;

                private void releasePermits() {
                    if (!permitsHeld) return;
                    permitsHeld = false;
                    CAMERA_OPEN_GATE.release();
                    cameraOpenCloseLock.release();
                }

                @Override
                public void onOpened(CameraDevice device) {
                    // Release the global gate as soon as we have a CameraDevice.
                    // Both permits are returned as soon as the device exists, before any preview
                    // work.
                    releasePermits();
                    // The device is kept only while enabled, not shutting down and with an
                    // available TextureView; otherwise it is closed right away.
                    if (!enabled || shuttingDown || textureView == null || !textureView.isAvailable()) {
                        device.close();
                        return;
                    }
                    cameraDevice = device;
                    // The clock offset is measured at open for use as a row confirmer candidate
                    // later.
                    bootMinusMonoUsAtOpen = measureBootMinusMonoUs();
                    Logger.info(LOG_TAG, engineId + ": Camera " + cameraId + " opened successfully");
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    // Every terminal callback returns both permits if still held, so a disconnect
                    // does not block later opens.
                    releasePermits();
                    device.close();
                    cameraDevice = null;
                    // Cleared so a pending recording start does not block later preview restarts.
                    recordingSessionStarting = false;
                    Logger.warning(LOG_TAG, engineId + ": Camera " + cameraId + " disconnected");
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    releasePermits();
                    device.close();
                    cameraDevice = null;
                    recordingSessionStarting = false;

                    Logger.error(LOG_TAG, engineId + ": Camera " + cameraId + " error code: " + error);

                    // Retry the open a limited number of times
                    if (attempt < MAX_OPEN_RETRIES && enabled && !shuttingDown) {
                        // Example: attempts 0, 1 and 2 schedule retries 500 ms apart, and the
                        // error on attempt 3 ends the sequence, giving at most four opens.
                        Logger.info(LOG_TAG, engineId + ": Retrying camera open in " + RETRY_DELAY_MS + "ms");
                        handler.postDelayed(() -> openCameraWithRetry(attempt + 1), RETRY_DELAY_MS);
                    }
                }
            }, handler);
        } catch (CameraAccessException e) {
            // Synchronous failures return both permits and are not retried.
            Logger.error(LOG_TAG, engineId + ": Failed to open camera: " + e.getMessage());
            cameraOpenCloseLock.release();
            CAMERA_OPEN_GATE.release();
        } catch (IllegalArgumentException e) {
            // Camera2 can throw IllegalArgumentException when a cameraId is temporarily
            // unavailable; treat it as non-fatal.
            Logger.error(LOG_TAG, engineId + ": Camera " + cameraId + " unavailable (possibly a resource conflict with another camera): " + e.getMessage());
            // Treated like access errors: permits returned and no retry.
            cameraOpenCloseLock.release();
            CAMERA_OPEN_GATE.release();
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller after the permits are returned.
            Thread.currentThread().interrupt();
            cameraOpenCloseLock.release();
            CAMERA_OPEN_GATE.release();
        }
    }

    // ==========================================================================
    // PREVIEW SESSION (Surface -> UI, no recorder)
    // ==========================================================================
    private void startPreview() {
        // Guard order: disabled, shutting down, then recording; each returns without touching the
        // session.
        if (!enabled) {
            Logger.info(LOG_TAG, engineId + ": Skipping preview start while camera is disabled");
            return;
        }
        if (shuttingDown) {
            Logger.info(LOG_TAG, engineId + ": Skipping preview start while camera is disabled");
            return;
        }
        // A recording or starting recording owns the session, so preview restarts from surface
        // events are suppressed.
        if (isRecordingVideo || recordingSessionStarting) {
            Logger.info(LOG_TAG, engineId + ": Skipping preview start while recording");
            return;
        }

        CameraDevice device = cameraDevice;
        ImageReader imageReader = previewImageReader;
        OffscreenEglConsumer offscreen = offscreenConsumer;
        // Both a device and the preview ImageReader are required; the TextureView is optional.
        if (device == null || imageReader == null) {
            Logger.warning(LOG_TAG, engineId + ": Cannot start preview: missing camera or preview capture surface");
            return;
        }

        try {
            // The previous session is closed first; the new one replaces it on the same device.
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }

            TextureView tv = textureView;
            // With a screen, the TextureView receives frames; without one, the offscreen consumer
            // takes its place.
            boolean useSurface = tv != null && tv.isAvailable();
            Surface screenSurface;
            if (useSurface) {
                SurfaceTexture surfaceTexture = tv.getSurfaceTexture();
                if (surfaceTexture == null) {
                    screenSurface = null;
                } else {
                    try {
                        // Sized to previewSize so the screen shows the chosen preview resolution.
                        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                        // Any earlier screen Surface is released before wrapping the texture
                        // again, so only one wraps it.
                        Surface old = previewSurface;
                        if (old != null) old.release();
                        previewSurface = new Surface(surfaceTexture);
                        screenSurface = previewSurface;
                    } catch (IllegalArgumentException e) {
                        // A texture that was already abandoned throws here; the preview then runs
                        // without a screen target.
                        Logger.warning(LOG_TAG, engineId + ": Skipping abandoned preview surface while starting preview");
                        previewSurface = null;
                        screenSurface = null;
                    }
                }
            } else {
                // Without a screen any stale screen Surface is released.
                Surface old = previewSurface;
                previewSurface = null;
                if (old != null) old.release();
                screenSurface = null;
            }

            List<Surface> outputs = new ArrayList<>();
            if (screenSurface != null) {
                outputs.add(screenSurface);
            }
            Surface offscreenInputSurface = null;
            // The offscreen surface is used only without a screen and may take up to 2000 ms to
            // appear; an invalid or missing one is left out.
            if (!useSurface) {
                if (offscreen != null) {
                    offscreenInputSurface = offscreen.awaitSurface(2000);
                    if (offscreenInputSurface != null && offscreenInputSurface.isValid()) {
                        outputs.add(offscreenInputSurface);
                    }
                }
            }
            // The ImageReader is always an output, so preview bitmaps keep flowing with or without
            // a screen.
            Surface imageReaderSurface = imageReader.getSurface();
            outputs.add(imageReaderSurface);

            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            if (screenSurface != null) {
                builder.addTarget(screenSurface);
            } else if (offscreen != null) {
                // The target is added only when the offscreen consumer's surface is valid.
                Surface offscreenInput = offscreen.getSurface();
                if (offscreenInput != null && offscreenInput.isValid()) {
                    builder.addTarget(offscreenInput);
                }
            }
            builder.addTarget(imageReaderSurface);
            // A preview plan is computed fresh each time, so focus mode changes take effect at
            // each restart.
            FocusMath.Plan focusPlan = computeFocusPlan();
            applyFocus(builder, focusPlan, false);
            // Non-null only for manual plans, whose results are needed for verification.
            CameraCaptureSession.CaptureCallback focusObserver = previewFocusCallback(focusPlan);
            // Sets the AE target range nearest to the plan's camera rate.
            applyTargetFrameRate(builder);

            // Taken before creating the session; any later generation bump makes this session's
            // callback close it.
            long generation = nextSessionGeneration();
            device.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // A closed device, shutdown or a newer session attempt discards this one.
                    if (cameraDevice == null || shuttingDown || generation != sessionGeneration) {
                        session.close();
                        return;
                    }
                    captureSession = session;
                    try {
                        // The builder is built here, after configuration, from the targets and
                        // settings set above.
                        session.setRepeatingRequest(builder.build(), focusObserver, cameraHandler);
                        Logger.info(LOG_TAG, engineId + ": Preview started");
                    } catch (CameraAccessException | IllegalStateException e) {
                        Logger.error(LOG_TAG, engineId + ": Failed to start preview: " + e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Logger.error(LOG_TAG, engineId + ": Preview session configuration failed");
                }
            }, cameraHandler);
        } catch (IllegalStateException e) {
            // IllegalStateException, e.g. from a closed device, goes through the shared handler
            // that stays quiet during shutdown.
            onSessionSetupAborted("Preview session", e);
        } catch (CameraAccessException | IllegalArgumentException e) {
            Logger.error(LOG_TAG, engineId + ": Failed to create preview session: " + e.getMessage());
        }
    }

    private void onSessionSetupAborted(String description, RuntimeException e) {
        // During shutdown setup failures are expected and logged at info level only.
        if (shuttingDown) {
            Logger.info(LOG_TAG, engineId + ": " + description + " setup skipped during shutdown: " + e);
            return;
        }
        Logger.error(LOG_TAG, engineId + ": " + description + " setup failed: " + e, Log.getStackTraceString(e));
        // Outside recordings the error is only logged; during one getSessionFailure reports it.
        if (isRecordingVideo) {
            sessionFailure = description + ": " + e;
        }
    }

    // ==========================================================================
    // RECORDING CONTROL
    // ==========================================================================
    public void startRecording(File folder) throws Exception {
        // Without a StorageProvider files are written directly.
        startRecording(folder, null);
    }

    public void startRecording(File folder, StorageProvider storage) throws Exception {
        // Set before any work so preview restarts are suppressed and setters refuse changes during
        // the start.
        recordingSessionStarting = true;
        boolean started = false;
        try {
            startRecordingInternal(folder, storage);
            started = true;
        } finally {
            // Any exception undoes the frozen state and restarts the preview; on success
            // recordingSessionStarting stays true until the session comes online.
            if (!started) {
                recordingSessionStarting = false;
                frozenRotation = null;
                resetRecordingFocusState();
                finishRowConfirmer();
                releaseFailedStartOutputs();
                // The preview is restarted only when a device is open; otherwise nothing is
                // posted.
                if (enabled && cameraDevice != null) {
                    postToCameraHandler(CameraEngine.this::startPreview, "startPreview after failed start");
                }
            }
        }
    }

    /** Stops the sink and closes the CSV of a recording start that failed. */
    private void releaseFailedStartOutputs() {
        OutputSink failedSink = sink;
        PrintWriter failedWriter = timestampWriter;
        sink = null;
        timestampWriter = null;
        // Runs after any start task still queued or running on the camera thread.
        Runnable release = () -> {
            if (failedSink != null) {
                try {
                    failedSink.stop();
                } catch (Exception e) {
                    Logger.warning(LOG_TAG, engineId + ": Sink stop after failed start: " + e.getMessage());
                }
            }
            if (failedWriter != null) failedWriter.close();
        };
        if (!postToCameraHandler(release, "release outputs after failed start")) release.run();
    }

    private void startRecordingInternal(File folder, StorageProvider storage) throws Exception {
        this.recordingDir = folder;

        // The base name is read once, so a concurrent setVideoBaseName does not split file naming.
        String baseName = videoBaseName;
        String videoName = SessionFolderLayout.videoFileName(
                baseName,
                cameraId + "_" + direction,
                videoOutputFormat.getFileExtension());
        // A name that no longer starts with the base name means SessionFolderLayout shortened it;
        // the shorter name is still used.
        if (baseName != null && !videoName.startsWith(baseName)) {
            Logger.warning(LOG_TAG, engineId + ": session folder name too long for a video file name, using " + videoName);
        }

        // SAF mode routes both the CSV and the video file descriptor through the StorageProvider.
        boolean useSAF = storage != null && storage.isSafMode();

        if (useSAF) {
            // SAF mode: files are opened through the StorageProvider
            String tsRelPath = folder.getPath() + "/" + frameTimestampsFileName;
            // The CSV path is relative to the storage root, built from the folder path and the
            // configured file name.
            Writer tsOut = storage.openWriter(tsRelPath);
            // Autoflush means each println pushes the row to the storage writer.
            timestampWriter = new PrintWriter(new BufferedWriter(tsOut), true);
            // Header columns match the four values written per frame by recordingCaptureCallback
            // and the row confirmer.
            timestampWriter.println("frame_number,system_time_ms,monotonic_ns,sensor_timestamp_ns");

            String videoRelPath = folder.getPath() + "/" + videoName;
            android.os.ParcelFileDescriptor pfd =
                    storage.openFileDescriptor(videoRelPath, "rw");

            // Set in SAF mode too; getVideoFile and the sink's start receive it.
            videoFile = new File(folder, videoName);

            sink = createSink(videoOutputFormat, pfd);
        } else {
            // Non-SAF: use File directly
            File tsFile = new File(folder, frameTimestampsFileName);
            // FileWriter with append=false overwrites any CSV left in the folder.
            timestampWriter = new PrintWriter(new BufferedWriter(new FileWriter(tsFile, false)), true);
            timestampWriter.println("frame_number,system_time_ms,monotonic_ns,sensor_timestamp_ns");

            videoFile = new File(folder, videoName);
            // Without a descriptor the sink writes to videoFile itself.
            sink = createSink(videoOutputFormat, null);
        }

        // Freeze the rotation for the whole recording
        RotationMath.Result rotation = computeLiveRotation();
        // Frozen before the sink starts, so the sink and getEffectiveRotation use the same value
        // for the whole recording.
        frozenRotation = rotation;
        lastRecordingRotation = rotation;
        // The rotation is handed to the sink as degrees.
        sink.setRotationDegrees(rotation.rotationDegrees);
        Logger.info(LOG_TAG, engineId + ": Recording rotation " + rotation);

        // Freeze the focus plan for the recording
        FocusMath.Plan focusPlan = computeFocusPlan();
        // The plan used by every recording request builder, including rebuilds, until stop or a
        // not-honoured fallback.
        recordingFocusPlan = focusPlan;
        lastRecordingFocusPlan = focusPlan;
        focusVerified = null;
        // A lock-scan plan primes the controller so activateRecordingSession sends the trigger;
        // any other plan clears old state.
        if (focusPlan.lockScan) focusController.beginScan(); else focusController.clearAll();

        // Installed before the camera session exists so the first recorded frame already uses the
        // confirmer.
        installRowConfirmer(sink, timestampWriter);
        // Counter and start time reset here, so getCurrentFrameRate measures only this recording.
        frameCount.set(0);
        recordingStartNanos = System.nanoTime();

        Logger.info(LOG_TAG, engineId + ": Recording to: " + folder.getAbsolutePath());

        // The latch and the single-element array carry completion and any exception back from the
        // camera thread.
        CountDownLatch latch = new CountDownLatch(1);
        Exception[] err = {null};
        // Session setup runs on the camera thread, where the device and its callbacks live.
        cameraHandler.post(() -> {
            try {
                // stopRecording clears recordingSessionStarting; a start queued behind it is
                // cancelled here.
                if (!recordingSessionStarting) {
                    throw new IllegalStateException("Recording start cancelled");
                }
                startVideoRecording();
            } catch (Exception e) {
                err[0] = e;
            } finally {
                latch.countDown();
            }
        });

        // Waits up to 5 s for session creation to be submitted; the session itself comes online
        // later in onConfigured, so isRecordingVideo may still be false on return.
        if (!latch.await(5, TimeUnit.SECONDS)) {
            throw new RuntimeException("Timeout starting video recording");
        }
        // A camera-thread failure is rethrown on the caller, where startRecording's finally undoes
        // the start.
        if (err[0] != null) throw err[0];
    }


    public void stopRecording() throws Exception {
        // Under the lock so no repeating request change runs concurrently
        synchronized (screenSwitchLock) {
            // Clearing the flag under the lock means a repeating-request change in progress
            // finishes first, and later ones see the flag and return.
            isRecordingVideo = false;
        }
        // A start still waiting for onConfigured will close its session when it sees this cleared.
        recordingSessionStarting = false;
        // Stop the decimated frame ticker
        if (cameraHandler != null) cameraHandler.removeCallbacks(decimatedRecordTick);
        // Clearing the request and schedule also stops any tick that slips through, since the
        // ticker needs both.
        decimatedRecordRequest = null;
        decimationSchedule = null;
        // Detach and attach paths treat the shared state as gone from here on.
        clearSharedScreenState();

        // The repeating request is stopped before the sink, so the encoder gets no more frames
        // while finalizing.
        if (captureSession != null) {
            try {
                captureSession.stopRepeating();
            } catch (CameraAccessException | IllegalStateException ignored) {
            }
        }

        OutputSink currentSink;
        try {
            currentSink = sink;
            if (currentSink != null) {
                try {
                    // Diagnostics are copied in a finally block so they are kept even when stop
                    // throws.
                    currentSink.stop();
                } finally {
                    lastFinalizeFailure = currentSink.getFinalizeFailure();
                    lastFailedFrameWrites = currentSink.getFailedFrameWrites();
                }
                sink = null;
                Logger.info(LOG_TAG, engineId + ": Video recording stopped");
            }
        } finally {
            // Cleanup runs even if the sink threw; the exception still reaches the caller
            // afterwards.
            frozenRotation = null;
            resetRecordingFocusState();
            try {
                // The confirmer writes its remaining rows before the CSV is flushed and closed.
                finishRowConfirmer();
            } finally {
                if (timestampWriter != null) {
                    timestampWriter.flush();
                    timestampWriter.close();
                    timestampWriter = null;
                }
            }
        }

        // Restore preview if enabled.
        if (cameraDevice != null && enabled) {
            // The preview replaces the recording session when the camera is still open and
            // enabled.
            startPreview();
        }
    }

    // ==========================================================================
    // VIDEO RECORDING SESSION (single Camera2 session -> screen Surface + recorder)
    // ==========================================================================
    private void startVideoRecording() throws Exception {
        // Fields are read once so the whole setup works on one consistent set of objects.
        CameraDevice device = cameraDevice;
        ImageReader imageReader = previewImageReader;
        OffscreenEglConsumer offscreen = offscreenConsumer;
        TextureView tv = textureView;
        OutputSink s = sink;
        if (shuttingDown) {
            throw new IllegalStateException("Camera engine is shutting down");
        }

        // An open device and a sink created by startRecordingInternal are both required.
        if (device == null || s == null) throw new IllegalStateException("Camera not open");

        // captureSession is cleared first, so other code does not use the session being flushed.
        CameraCaptureSession oldSession = captureSession;
        captureSession = null;
        if (oldSession != null) {
            // Flush the preview session: one kick capture into the preview
            // ImageReader, then abort all in-flight captures and close it.
            long flushStartedAtNanos = System.nanoTime();
            try {
                try {
                    // The kick capture needs only the ImageReader; without it the session is just
                    // aborted.
                    Surface flushSurface = imageReader != null ? imageReader.getSurface() : null;
                    if (flushSurface != null) {
                        CaptureRequest.Builder flushBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        flushBuilder.addTarget(flushSurface);
                        applyTargetFrameRate(flushBuilder);
                        // A single capture without callback, submitted before abortCaptures and
                        // close.
                        oldSession.capture(flushBuilder.build(), null, null);
                    }
                    // Drops in-flight preview captures so closing the session does not wait for
                    // them.
                    oldSession.abortCaptures();
                    Logger.info(LOG_TAG, engineId + ": preview flush before recording (kick "
                            + (flushSurface != null) + ") took "
                            + ((System.nanoTime() - flushStartedAtNanos) / 1_000)
                            + " us");
                } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                    Logger.warning(LOG_TAG, engineId + ": preview flush before recording failed: " + e);
                }
            } finally {
                // Closed in every case, even when the flush failed.
                try { oldSession.close(); } catch (IllegalStateException e) {
                    Logger.warning(LOG_TAG, engineId + ": closing preview session failed: " + e);
                }
            }
        }

        // The same plan drives the sink's output rate here and the request building below.
        FrameRatePlan ratePlan = getFrameRatePlan();
        // Decimation state is cleared before building new requests, which set it again when
        // needed.
        decimatedRecordRequest = null;
        recordTagFilter = false;
        decimationSchedule = null;
        // The sink starts with the plan's output rate, e.g. a plan that decimates may record fewer
        // frames per second than the camera delivers.
        s.start(videoOutputFormat, videoSize, ratePlan.outputFps, videoFile);
        Logger.info(LOG_TAG, engineId + ": Recording " + videoSize + " "
                + ratePlan.describe() + (ratePlan.decimated ? " [decimated]" : ""));

        // The encoder's input surface is the recorder target of every recording request.
        Surface encoderSurface = s.getInputSurface();

        // Preferred: the screen is a shared output of the recording session,
        // so app switches do not interrupt the video
        if (startSharedRecordingSession(device, s, encoderSurface, imageReader, offscreen, tv)) {
            // The shared session was submitted; its onConfigured activates the recording.
            return;
        }

        // Fallback: encoder + (preview or offscreen) in one session; app
        // switches rebuild the session
        startLegacyRecordingSession(device, s, encoderSurface, imageReader, offscreen, tv);
    }

    /**
     * Starts the shared-screen recording session when supported (API 28+,
     * offscreen consumer surface ready).
     */
    private boolean startSharedRecordingSession(CameraDevice device,
                                                OutputSink s,
                                                Surface outputSurface,
                                                ImageReader imageReader,
                                                OffscreenEglConsumer offscreen,
                                                TextureView tv) {
        // Shared mode needs API 28, an earlier success or no prior failure, and an offscreen
        // consumer as base output.
        if (!sharedScreenUsable || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P
                || offscreen == null) {
            Logger.info(LOG_TAG, engineId + ": Recording without shared screen output"
                    + " (usable=" + sharedScreenUsable
                    + ", sdk=" + android.os.Build.VERSION.SDK_INT
                    + ", offscreen=" + (offscreen != null) + ")");
            return false;
        }
        // The offscreen surface must already exist; unlike startPreview this path does not wait
        // for it.
        Surface offscreenInputSurface = offscreen.getSurface();
        if (offscreenInputSurface == null || !offscreenInputSurface.isValid()) {
            Logger.info(LOG_TAG, engineId + ": Recording without shared screen output"
                    + " (offscreen surface " + (offscreenInputSurface == null ? "not ready" : "invalid") + ")");
            return false;
        }
        // Returns false only when setup failed synchronously; a later configure failure falls back
        // inside the callback.
        return startSharedRecordingSessionP(device, s, outputSurface, imageReader,
                offscreen, offscreenInputSurface, tv);
    }

    private boolean startSharedRecordingSessionP(CameraDevice device,
                                                 OutputSink s,
                                                 Surface outputSurface,
                                                 ImageReader imageReader,
                                                 OffscreenEglConsumer offscreen,
                                                 Surface offscreenInputSurface,
                                                 TextureView tv) {
        // The ImageReader surface is optional here; requests simply omit it when absent.
        Surface imageReaderSurface = imageReader != null ? imageReader.getSurface() : null;
        Surface screenInput = null;
        try {
            // The offscreen and screen buffers both use previewSize, as required for sharing one
            // output.
            offscreen.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            // The offscreen surface is the shared output; the screen surface is added to it
            OutputConfiguration shared = new OutputConfiguration(offscreenInputSurface);
            // Surface sharing lets the screen Surface be added to or removed from this output
            // while the session runs.
            shared.enableSurfaceSharing();

            // The old screen Surface is released before a new one wraps the same texture.
            Surface old = previewSurface;
            previewSurface = null;
            if (old != null) old.release();

            SurfaceTexture screenTexture = null;
            // A screen is attached from the start only when the view has a texture now.
            if (tv != null && tv.isAvailable() && tv.getSurfaceTexture() != null) {
                screenTexture = tv.getSurfaceTexture();
                screenTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                screenInput = new Surface(screenTexture);
                shared.addSurface(screenInput);
            }

            // Recorder, ImageReader and shared outputs make up the session.
            List<OutputConfiguration> outputs = new ArrayList<>();
            outputs.add(new OutputConfiguration(outputSurface));
            if (imageReaderSurface != null) outputs.add(new OutputConfiguration(imageReaderSurface));
            outputs.add(shared);

            // Built before the session exists, which also registers focusBuilder and the
            // decimation requests.
            CaptureRequest request = buildSharedRecordingRequest(
                    device,
                    outputSurface,
                    imageReaderSurface,
                    offscreenInputSurface,
                    screenInput);
            // Null when no screen was attached at start.
            previewSurface = screenInput;
            // The generation and final locals are captured for the callbacks.
            long generation = nextSessionGeneration();
            Surface recorderSurface = outputSurface;
            Surface initialScreenInput = screenInput;
            SurfaceTexture initialScreenTexture = screenTexture;

            device.createCaptureSessionByOutputConfigurations(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // Shared state is assigned before activation so the detach and attach paths
                    // can find it once recording runs.
                    sharedScreenOutput = shared;
                    sharedScreenSession = session;
                    sharedScreenOffscreen = offscreenInputSurface;
                    sharedUiSurface = initialScreenInput;
                    sharedUiTexture = initialScreenTexture;
                    if (!activateRecordingSession(session, generation, request, s)) {
                        // Cleared only if no newer shared session replaced it meanwhile.
                        if (sharedScreenSession == session) clearSharedScreenState();
                        return;
                    }
                    Logger.info(LOG_TAG, engineId + ": Recording session with shared screen output (screen "
                            + (initialScreenInput != null ? "attached" : "detached")
                            + "; app switches do not interrupt the video)");
                    TextureView currentTv = textureView;
                    // A view that became available during configuration is attached now through
                    // the normal restore path.
                    if (initialScreenInput == null && currentTv != null && currentTv.isAvailable()) {
                        cameraHandler.post(CameraEngine.this::restoreScreenDuringRecording);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // The failure disables shared mode for the rest of this engine's life.
                    sharedScreenUsable = false;
                    Logger.warning(LOG_TAG, engineId + ": Shared screen output not supported;"
                            + " falling back to session rebuilds on app switches");
                    // No fallback once stop cleared the start flag, during shutdown or without a
                    // device.
                    if (!recordingSessionStarting || shuttingDown || cameraDevice == null) {
                        return;
                    }
                    // Fall back only if no newer session or sink took over
                    if (generation != sessionGeneration || s != sink) {
                        // A newer session attempt or another sink means this start is no longer
                        // current.
                        return;
                    }
                    try {
                        // The legacy session reuses the same sink and recorder surface and reads
                        // the current TextureView.
                        startLegacyRecordingSession(
                                device,
                                s,
                                recorderSurface,
                                imageReader,
                                offscreen,
                                textureView);
                    } catch (Exception e) {
                        // The start is abandoned; stopRecording still cleans up the sink and CSV.
                        recordingSessionStarting = false;
                        Logger.error(LOG_TAG, engineId + ": Failed to start recording session: " + e);
                    }
                }
            }, cameraHandler);
            return true;
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            // IllegalArgumentException disables shared mode permanently; access and state errors
            // only skip it for this start.
            if (e instanceof IllegalArgumentException) {
                sharedScreenUsable = false;
            }
            Logger.warning(LOG_TAG, engineId + ": Shared screen output unavailable (" + e
                    + "); using session rebuilds on app switches");
            // Release the screen Surface created for the failed attempt
            if (screenInput != null) {
                // previewSurface is cleared only if it still points at the failed screen Surface.
                if (previewSurface == screenInput) {
                    previewSurface = null;
                }
                screenInput.release();
            }
            return false;
        }
    }

    private CaptureRequest buildSharedRecordingRequest(CameraDevice device,
                                                       Surface outputSurface,
                                                       Surface imageReaderSurface,
                                                       Surface offscreenInputSurface,
                                                       Surface screenInput)
            throws CameraAccessException {
        // TEMPLATE_RECORD for all recording requests; the preview uses TEMPLATE_PREVIEW.
        CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        request.addTarget(outputSurface);
        if (imageReaderSurface != null) request.addTarget(imageReaderSurface);
        request.addTarget(offscreenInputSurface);

        // Frozen recording plan and target frame rate are written before the base request is
        // built.
        applyFocus(request, recordingPlan(), true);
        applyTargetFrameRate(request);
        // This call records the builder for focus updates, sets focusUiSurface to null and handles
        // decimation.
        CaptureRequest baseRequest = buildRecordingRepeatingRequest(
                request, outputSurface, true);
        // Without a screen the base request is the repeating request as is.
        if (screenInput == null) {
            return baseRequest;
        }

        // The screen is added after the decimation split, so it rides on the repeating request,
        // not on the tagged recorder request.
        request.addTarget(screenInput);
        // Recorded so focus updates and the AF trigger can take the screen off and put it back.
        focusUiSurface = screenInput;
        return request.build();
    }

    private boolean activateRecordingSession(CameraCaptureSession session,
                                             long generation,
                                             CaptureRequest request,
                                             OutputSink expectedSink) {
        // Closing the session here keeps the camera from feeding a sink that stop already
        // finalized.
        if (!recordingSessionStarting) {
            // Stop won before this session came online
            session.close();
            return false;
        }
        // Outdated generations and shutdown also end the start.
        if (cameraDevice == null || shuttingDown || generation != sessionGeneration) {
            recordingSessionStarting = false;
            session.close();
            return false;
        }
        // Stored before the repeating request so focus and decimation code find it.
        captureSession = session;
        try {
            // The sequence id is kept for later screen detaches that wait on it.
            recordingRepeatingSequenceId = session.setRepeatingRequest(request, recordingCaptureCallback, cameraHandler);
            // The sink is told frames are about to arrive only after the repeating request was
            // accepted.
            expectedSink.onCameraSessionStarted();
            // Both flags switch together: from here on the recording counts as running.
            isRecordingVideo = true;
            recordingSessionStarting = false;
            // A pending lock scan is triggered right after the session is live.
            sendFocusTriggerIfNeeded();
            // Starts only when buildRecordingRepeatingRequest produced a tagged request.
            startDecimatedRecordTicker();
            Logger.info(LOG_TAG, engineId + ": Video recording started");
            return true;
        } catch (Exception e) {
            // Failure ends the start; the caller was already released by the latch.
            recordingSessionStarting = false;
            Logger.error(LOG_TAG, engineId + ": Failed to start recording session: " + e.getMessage());
            return false;
        }
    }

    private void startLegacyRecordingSession(CameraDevice device,
                                             OutputSink s,
                                             Surface outputSurface,
                                             ImageReader imageReader,
                                             OffscreenEglConsumer offscreen,
                                             TextureView tv) throws CameraAccessException {
        // Plain surface list; no sharing, so screen changes need a rebuild.
        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(outputSurface);

        // Recorder, optional screen, ImageReader and, only without a screen, the offscreen
        // consumer.
        boolean useSurface = tv != null && tv.isAvailable();
        Surface screenSurface = null;
        if (useSurface) {
            SurfaceTexture texture = tv.getSurfaceTexture();
            if (texture != null) {
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                Surface old = previewSurface;
                if (old != null) old.release();
                previewSurface = new Surface(texture);
                screenSurface = previewSurface;
                surfaces.add(screenSurface);
            } else {
                // A view without a texture is treated as no screen.
                useSurface = false;
            }
        }

        Surface imageReaderSurface = imageReader != null ? imageReader.getSurface() : null;
        if (imageReaderSurface != null) surfaces.add(imageReaderSurface);

        Surface offscreenSurface = null;
        // The offscreen consumer stands in for the screen so a preview target keeps running.
        if (!useSurface && offscreen != null) {
            offscreenSurface = offscreen.getSurface();
            if (offscreenSurface != null && offscreenSurface.isValid()) {
                surfaces.add(offscreenSurface);
            }
        }

        // Targets mirror the surface list above.
        CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        if (useSurface && screenSurface != null) {
            builder.addTarget(screenSurface);
        }
        builder.addTarget(outputSurface);
        if (imageReaderSurface != null) builder.addTarget(imageReaderSurface);
        if (!useSurface && offscreenSurface != null && offscreenSurface.isValid()) {
            builder.addTarget(offscreenSurface);
        }

        // Frozen recording plan and target rate, same as in the shared path.
        applyFocus(builder, recordingPlan(), true);
        applyTargetFrameRate(builder);

        // Decimation needs another target to keep the camera running between recorder frames
        boolean uiParticipates = imageReaderSurface != null || (useSurface && screenSurface != null);
        // Decimation needs a target besides the recorder; the ImageReader or the screen counts,
        // the offscreen surface does not here.
        CaptureRequest repeating = buildRecordingRepeatingRequest(builder, outputSurface, uiParticipates);

        // Taken before createCaptureSession so superseded attempts are discarded in
        // activateRecordingSession.
        long generation = nextSessionGeneration();
        device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                // Returns early when stop, shutdown or a newer session won.
                if (!activateRecordingSession(session, generation, repeating, s)) return;
                // The screen became available while the session was configured: add it
                TextureView currentTv = textureView;
                // A screen that appeared during configuration is added by a rebuild with preview.
                if (previewSurface == null && currentTv != null && currentTv.isAvailable()) {
                    cameraHandler.post(CameraEngine.this::rebuildSessionWithPreview);
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                // Configuration failure ends the start without a recording.
                recordingSessionStarting = false;
                Logger.error(LOG_TAG, engineId + ": Recording session configuration failed");
            }
        }, cameraHandler);
    }

    /**
     * Builds the recording repeating request. When the frame rate plan is
     * decimated and another target keeps the camera running, the recorder
     * surface is moved to a separate tagged request that the ticker submits;
     * recordTagFilter then limits the CSV to tagged results.
     */
    private CaptureRequest buildRecordingRepeatingRequest(CaptureRequest.Builder base,
                                                          Surface recorderSurface,
                                                          boolean uiParticipates) {
        // Same plan as the sink received, so decimation agrees with the output rate.
        FrameRatePlan plan = getFrameRatePlan();
        // Stored for live focus updates and the AF trigger, which rebuild requests from this
        // builder.
        focusBuilder = base;
        focusRecorderSurface = recorderSurface;
        focusUiSurface = null;
        // Marks which plan the current request carries, for onRecordingSessionRebuilt.
        focusBuiltPlan = focusAppliedPlan;
        // Not decimated: one repeating request feeds the recorder and everything else.
        if (!plan.decimated) {
            decimatedRecordRequest = null;
            return base.build();
        }
        // Without another target the camera would only run at recorder frame times, so decimation
        // is skipped.
        if (!uiParticipates) {
            Logger.warning(LOG_TAG, engineId + ": No preview target to keep the camera running;"
                    + " recording at the camera frame rate instead of decimating");
            decimatedRecordRequest = null;
            return base.build();
        }
        base.setTag(RECORD_FRAME_TAG);
        // The tagged request carries the recorder and the other targets.
        CaptureRequest recordRequest = base.build();
        // The builder drops the recorder and its tag, so the repeating request feeds only the
        // other targets.
        base.removeTarget(recorderSurface);
        base.setTag(null);
        CaptureRequest previewRequest = base.build();
        decimatedRecordRequest = recordRequest;
        // From now on CSV rows are written only for results of the tagged recorder request.
        recordTagFilter = true;
        return previewRequest;
    }

    private void startDecimatedRecordTicker() {
        // Starts only during a running recording with a tagged request.
        Handler handler = cameraHandler;
        if (handler == null || decimatedRecordRequest == null || !isRecordingVideo) return;
        // The schedule is made once per recording and kept across rebuilds, so recorder frame
        // timing continues; the failure counter restarts with it.
        if (decimationSchedule == null) {
            FrameRatePlan plan = getFrameRatePlan();
            decimationFailures = 0;
            decimationSchedule = new DecimationSchedule(
                    plan.decimationIntervalNanos(), System.nanoTime());
        }
        // Removing pending ticks first keeps a single tick chain, even after repeated rebuilds.
        handler.removeCallbacks(decimatedRecordTick);
        handler.post(decimatedRecordTick);
    }

    /**
     * Submits one decimated recorder frame.
     *
     * @return OK, or whether the failure is transient or fatal for the ticker
     */
    private DecimationTicker.Outcome requestDecimatedFrame(CameraCaptureSession session,
                                                           CaptureRequest request,
                                                           Handler handler) {
        try {
            // Same callback as the repeating request, so these results write CSV rows.
            session.capture(request, recordingCaptureCallback, handler);
            return DecimationTicker.Outcome.OK;
        } catch (IllegalStateException e) {
            // Session already closed: retrying is pointless until a rebuild
            logDecimationFailure(e);
            // A closed session is fatal for the ticker until a rebuild restarts it.
            return DecimationTicker.Outcome.FATAL_FAILURE;
        } catch (CameraAccessException e) {
            logDecimationFailure(e);
            // A disconnected camera is fatal; other access errors may pass, so the ticker retries.
            return e.getReason() == CameraAccessException.CAMERA_DISCONNECTED
                    ? DecimationTicker.Outcome.FATAL_FAILURE
                    : DecimationTicker.Outcome.TRANSIENT_FAILURE;
        } catch (IllegalArgumentException e) {
            logDecimationFailure(e);
            // Treated as transient so the ticker keeps trying.
            return DecimationTicker.Outcome.TRANSIENT_FAILURE;
        }
    }

    private void logDecimationFailure(Exception e) {
        // Logs on failures 1, 51, 101 and so on, since the counter starts at 0 and the check uses
        // its value before incrementing.
        if ((decimationFailures++ % 50) == 0) {
            Logger.warning(LOG_TAG, engineId + ": Decimated frame request failed: " + e);
        }
    }

    private void restoreScreenDuringRecording() {
        // No rebuild when the screen was attached, or when the live session is still the shared
        // one even though attach failed; the recording then continues without screen.
        if (attachScreenToSharedRecording() || (sharedScreenOutput != null && sharedScreenSession == captureSession)) {
            // Attached, or the shared session is running: no rebuild
            return;
        }
        // Only legacy sessions reach this point and need a full rebuild to show the screen.
        Logger.info(LOG_TAG, engineId + ": Restoring preview+recorder session (Activity resumed)");
        rebuildSessionWithPreview();
    }

    /**
     * Adds the TextureView Surface to the running shared session without a
     * session rebuild. Runs on the camera thread.
     */
    private boolean attachScreenToSharedRecording() {
        // Shared output changes need API 28 here; older versions fall back to a rebuild.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            return false;
        }
        OutputConfiguration shared = sharedScreenOutput;
        CameraCaptureSession session = captureSession;
        CameraDevice device = cameraDevice;
        OutputSink outputSink = sink;
        TextureView tv = textureView;
        ImageReader imageReader = previewImageReader;
        Surface offscreenInputSurface = sharedScreenOffscreen;
        // Every piece must be current: the shared session must still be the live one and the
        // recording running.
        if (shared == null || session == null || session != sharedScreenSession
                || device == null || outputSink == null || !isRecordingVideo || shuttingDown
                || offscreenInputSurface == null
                || tv == null || !tv.isAvailable()) {
            return false;
        }
        SurfaceTexture texture = tv.getSurfaceTexture();
        if (texture == null) {
            return false;
        }
        // The same texture is already attached, which counts as success.
        if (texture == sharedUiTexture) {
            // Still attached
            return true;
        }

        // Tracked so a failed attach can remove and release exactly this Surface.
        Surface newScreenSurface = null;
        try {
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            newScreenSurface = new Surface(texture);
            // The Surface is added to the shared output and the session is told about it before
            // any request targets it.
            shared.addSurface(newScreenSurface);
            session.updateOutputConfiguration(shared);
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            Logger.warning(LOG_TAG, engineId + ": Could not attach the screen to the recording (" + e
                    + "); recording continues without screen preview");
            // On failure the Surface is taken off the output again and released; the recording
            // itself is untouched.
            if (newScreenSurface != null) {
                try {
                    shared.removeSurface(newScreenSurface);
                } catch (IllegalArgumentException ignored) {}
                newScreenSurface.release();
            }
            return false;
        }

        // The previous screen and the current sequence id are kept, since the old Surface is
        // removed only after requests aimed at it are done.
        Surface oldUiSurface = sharedUiSurface;
        SurfaceTexture oldUiTexture = sharedUiTexture;
        int oldFeedSequenceId = recordingRepeatingSequenceId;
        // The new screen is recorded before the request switch.
        sharedUiSurface = newScreenSurface;
        sharedUiTexture = texture;

        boolean feeding;
        // Same lock as stopRecording, so a stop cannot close the session between the check and
        // setRepeatingRequest.
        synchronized (screenSwitchLock) {
            feeding = false;
            // Only the live shared session during a recording is updated.
            if (isRecordingVideo && session == captureSession) {
                try {
                    Surface imageReaderSurface = imageReader != null ? imageReader.getSurface() : null;
                    // A new request adds the screen target; it also refreshes focusBuilder and the
                    // decimated request.
                    recordingRepeatingSequenceId = session.setRepeatingRequest(
                            buildSharedRecordingRequest(
                                    device,
                                    outputSink.getInputSurface(),
                                    imageReaderSurface,
                                    offscreenInputSurface,
                                    newScreenSurface),
                            recordingCaptureCallback,
                            cameraHandler);
                    feeding = true;
                } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                    Logger.warning(LOG_TAG, engineId + ": Could not feed the attached screen (" + e + ")");
                }
            }
        }
        // No new request means the screen is not fed, so the attach is rolled back.
        if (!feeding) {
            // Rolled back only if nothing else changed the shared state meanwhile.
            if (sharedUiSurface == newScreenSurface) {
                sharedUiSurface = oldUiSurface;
                sharedUiTexture = oldUiTexture;
            }
            // The Surface is removed from the output right away, since no request targets it.
            removeFromSharedOutput(shared, session, newScreenSurface, null);
            return false;
        }
        // The attached Surface becomes the preview surface, so later rebuilds and releases find
        // it.
        previewSurface = newScreenSurface;
        Logger.info(LOG_TAG, engineId + ": Screen attached to the running recording (no session rebuild)");
        // The old screen stays on the output until the old sequence ends, so in-flight requests
        // still have a valid target.
        if (oldUiSurface != null) {
            // Remove the old screen surface once requests targeting it are done
            runAfterSequence(oldFeedSequenceId,
                    () -> removeFromSharedOutput(shared, session, oldUiSurface, null));
        }
        return true;
    }

    /**
     * Removes the TextureView Surface from the running shared session
     * (foreground -> background while recording); the recording continues.
     * Falls back to a recorder-only rebuild when the request cannot be changed.
     */
    private void detachScreenFromSharedRecording(SurfaceTexture signaledTexture) {
        // Shared state is read once; the checks below decide whether the destroyed texture is the
        // attached one.
        OutputConfiguration shared = sharedScreenOutput;
        CameraCaptureSession session = sharedScreenSession;
        Surface screenSurface = sharedUiSurface;
        // Anything else means there is nothing to detach; the texture is released here because the
        // listener returned false.
        if (signaledTexture != sharedUiTexture || shared == null || session == null || screenSurface == null) {
            signaledTexture.release();
            return;
        }
        // Cleared first, so an attach running later does not treat the destroyed texture as
        // attached.
        sharedUiSurface = null;
        sharedUiTexture = null;
        if (previewSurface == screenSurface) {
            previewSurface = null;
        }
        // Requests of this sequence may still target the screen; removal waits for it to end.
        int oldFeedSequenceId = recordingRepeatingSequenceId;

        CameraDevice device = cameraDevice;
        OutputSink outputSink = sink;
        ImageReader imageReader = previewImageReader;
        Surface offscreenInputSurface = sharedScreenOffscreen;
        // Switch the repeating request to one without the screen target; the
        // screen surface is removed from the output once that is in effect
        boolean live;
        boolean feeding = false;
        synchronized (screenSwitchLock) {
            // Checked under the lock: a stop in between leaves live false.
            live = isRecordingVideo && session == captureSession;
            // Switching the request needs the device, the sink, a running recording on this
            // session and the offscreen base.
            if (device != null && outputSink != null && live && offscreenInputSurface != null) {
                try {
                    Surface imageReaderSurface = imageReader != null ? imageReader.getSurface() : null;
                    // The new request has no screen target, so once it takes over nothing draws to
                    // the destroyed texture.
                    recordingRepeatingSequenceId = session.setRepeatingRequest(
                            buildSharedRecordingRequest(device, outputSink.getInputSurface(),
                                    imageReaderSurface, offscreenInputSurface, null),
                            recordingCaptureCallback, cameraHandler);
                    feeding = true;
                } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                    Logger.warning(LOG_TAG, engineId + ": Could not stop feeding the screen (" + e + ")");
                }
            }
        }
        // The request switched: Surface and texture are removed and released after the old
        // sequence ends or the fallback timer fires.
        if (feeding) {
            Logger.info(LOG_TAG, engineId + ": Screen detached from the running recording (no session rebuild)");
            runAfterSequence(oldFeedSequenceId,
                    () -> removeFromSharedOutput(shared, session, screenSurface, signaledTexture));
        } else {
            // The request could not switch while recording, so a recorder-only rebuild replaces
            // the session.
            if (live) {
                rebuildSessionRecorderOnly();
            }
            // Without a switch the Surface and texture are released at once.
            screenSurface.release();
            signaledTexture.release();
        }
    }

    private void removeFromSharedOutput(OutputConfiguration shared,
                                        CameraCaptureSession session,
                                        Surface screenSurface,
                                        SurfaceTexture screenTexture) {
        try {
            // Output configuration changes are made only on API 28 or newer; below that only the
            // releases in finally happen.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                shared.removeSurface(screenSurface);
                session.updateOutputConfiguration(shared);
            }
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            Logger.info(LOG_TAG, engineId + ": Screen output removal skipped (" + e.getMessage() + ")");
            // Removal errors are logged and skipped; the finally block still releases the Surface
            // and texture.
            return;
        } finally {
            // The surface and texture are released in every case
            screenSurface.release();
            if (screenTexture != null) {
                screenTexture.release();
            }
        }
    }

    /** @param action runs once the capture sequence ended, or after a timeout fallback */
    private void runAfterSequence(int sequenceId, Runnable action) {
        Handler handler = cameraHandler;
        // A negative id or missing handler runs the action at once.
        if (sequenceId >= 0 && handler != null) {
            // The action waits for the sequence end callback, keyed by its id.
            afterSequenceActions.put(sequenceId, action);
            // Fallback after 1500 ms in case the sequence end never arrives; remove() makes
            // whichever comes first the only one to run it.
            handler.postDelayed(() -> {
                Runnable pending = afterSequenceActions.remove(sequenceId);
                if (pending != null) pending.run();
            }, SEQUENCE_WAIT_FALLBACK_MS);
        } else {
            action.run();
        }
    }

    private void onRecordingSequenceDone(int sequenceId) {
        // remove() returns the action only once, so a late timer or second callback does nothing.
        Runnable action = afterSequenceActions.remove(sequenceId);
        if (action != null) action.run();
    }

    /**
     * Rebuilds the recording session without the screen (recorder, preview
     * ImageReader and offscreen consumer), used when the screen surface goes away.
     */
    private void rebuildSessionRecorderOnly() {
        // Fields are read once; without a device or sink there is no recording to keep.
        CameraDevice device = cameraDevice;
        OutputSink outputSink = sink;
        ImageReader imageReader = previewImageReader;
        OffscreenEglConsumer offscreen = offscreenConsumer;
        if (shuttingDown || device == null || outputSink == null) return;
        clearSharedScreenState(); // the rebuild replaces any surface-sharing session

        try {
            // The old session is closed before the new one is created.
            CameraCaptureSession old = captureSession;
            if (old != null) {
                old.close();
                captureSession = null;
            }

            // The same encoder surface keeps receiving frames, so the video continues in the same
            // file.
            Surface encoderSurface = outputSink.getInputSurface();
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(encoderSurface);
            Surface imageReaderSurface = imageReader != null ? imageReader.getSurface() : null;
            if (imageReaderSurface != null) {
                surfaces.add(imageReaderSurface);
            }
            // The offscreen consumer stands in for the screen, when its surface is valid.
            if (offscreen != null) {
                Surface offscreenSurface = offscreen.getSurface();
                if (offscreenSurface != null && offscreenSurface.isValid()) {
                    surfaces.add(offscreenSurface);
                }
            }

            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            builder.addTarget(encoderSurface);
            if (imageReaderSurface != null) builder.addTarget(imageReaderSurface);
            if (offscreen != null) {
                Surface offscreenSurface = offscreen.getSurface();
                if (offscreenSurface != null && offscreenSurface.isValid()) {
                    builder.addTarget(offscreenSurface);
                }
            }
            applyFocus(builder, recordingPlan(), true);
            applyTargetFrameRate(builder);

            // Decimation is kept only when the ImageReader exists; the offscreen surface does not
            // count here.
            CaptureRequest repeatingRq = buildRecordingRepeatingRequest(builder, encoderSurface,
                    imageReaderSurface != null);
            // A newer generation makes older pending sessions discard themselves.
            long generation = nextSessionGeneration();

            device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // Superseded or late configurations close their session.
                    if (cameraDevice == null || shuttingDown || generation != sessionGeneration) {
                        session.close();
                        return;
                    }
                    captureSession = session;
                    try {
                        // Under the lock: a stop during configuration wins, and the session is
                        // left without a repeating request.
                        synchronized (screenSwitchLock) {
                            // Stop won while this background session was being configured
                            if (!isRecordingVideo) return;
                            session.setRepeatingRequest(repeatingRq, recordingCaptureCallback, cameraHandler);
                        }
                        Logger.info(LOG_TAG, engineId + ": Recorder-only session active (background)");
                        // Reapplies a stale focus plan and resends a pending AF trigger after the
                        // rebuild.
                        onRecordingSessionRebuilt();
                        // Restarts decimated recorder requests on the new session with the
                        // existing schedule.
                        startDecimatedRecordTicker();
                    } catch (CameraAccessException | IllegalStateException e) {
                        Logger.error(LOG_TAG, engineId + ": Failed to start recorder-only session: " + e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Logger.error(LOG_TAG, engineId + ": Recorder-only session configuration failed");
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            Logger.error(LOG_TAG, engineId + ": Failed to create recorder-only session: " + e.getMessage());
        } catch (IllegalStateException | IllegalArgumentException e) {
            onSessionSetupAborted("Recorder-only session", e);
        }
    }

    /**
     * Rebuilds the recording session to include the TextureView Surface as an
     * additional output, so the preview is visible while the encoder continues
     * to record. Runs on the camera thread.
     */
    private void rebuildSessionWithPreview() {
        // Requires a device, a sink and a view with a live texture.
        CameraDevice device = cameraDevice;
        OutputSink outputSink = sink;
        TextureView tv = textureView;
        ImageReader imageReader = previewImageReader;
        // Returns silently when any piece is missing; the recording continues as it is.
        if (shuttingDown || device == null || outputSink == null || tv == null) return;

        SurfaceTexture surfaceTexture = tv.getSurfaceTexture();
        // A view without texture cannot host the screen; the current session stays.
        if (surfaceTexture == null || !tv.isAvailable()) return;
        clearSharedScreenState(); // the rebuild replaces any surface-sharing session

        try {
            CameraCaptureSession old = captureSession;
            if (old != null) {
                old.close();
                captureSession = null;
            }

            // Sized to previewSize before wrapping, same as in the preview.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface old2 = previewSurface;
            if (old2 != null) old2.release();
            // The old preview Surface is released and replaced, so only one Surface wraps the
            // texture.
            previewSurface = new Surface(surfaceTexture);

            Surface encoderSurface = outputSink.getInputSurface();
            Surface imageReaderSurface = imageReader != null ? imageReader.getSurface() : null;
            List<Surface> surfaces = new ArrayList<>();
            // Screen, recorder and optional ImageReader; the offscreen consumer is not used while
            // the screen is shown.
            surfaces.add(previewSurface);
            surfaces.add(encoderSurface);
            if (imageReaderSurface != null) {
                surfaces.add(imageReaderSurface);
            }

            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            builder.addTarget(previewSurface);
            builder.addTarget(encoderSurface);
            if (imageReaderSurface != null) builder.addTarget(imageReaderSurface);
            applyFocus(builder, recordingPlan(), true);
            applyTargetFrameRate(builder);

            // The screen counts as a participating target, so decimation always applies here when
            // the plan needs it.
            CaptureRequest repeatingRq = buildRecordingRepeatingRequest(builder, encoderSurface, true);
            // Generation checked in onConfigured as in the other rebuilds.
            long generation = nextSessionGeneration();

            device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    if (cameraDevice == null || shuttingDown || generation != sessionGeneration) {
                        session.close();
                        return;
                    }
                    captureSession = session;
                    try {
                        synchronized (screenSwitchLock) {
                            // Stop won while this foreground rebuild was being configured
                            if (!isRecordingVideo) return;
                            session.setRepeatingRequest(repeatingRq, recordingCaptureCallback, cameraHandler);
                        }
                        Logger.info(LOG_TAG, engineId + ": Preview+recorder session restored (foreground)");
                        onRecordingSessionRebuilt();
                        startDecimatedRecordTicker();
                    } catch (CameraAccessException | IllegalStateException e) {
                        Logger.error(LOG_TAG, engineId + ": Failed to restore preview+recorder session: " + e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Logger.error(LOG_TAG, engineId + ": Preview+recorder session configuration failed");
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            Logger.error(LOG_TAG, engineId + ": Failed to rebuild session with preview: " + e.getMessage());
        } catch (IllegalStateException | IllegalArgumentException e) {
            onSessionSetupAborted("Preview+recorder session", e);
        }
    }

    /**
     * Factory mapping a format to its sink: {@link GoProMuxSink} for GOPRO_MP4,
     * {@link MediaRecorderSink} otherwise.
     */
    private OutputSink createSink(VideoOutputFormat format, ParcelFileDescriptor pfd) {
        // GOPRO_MP4 gets a GoProMuxSink; every other format gets a MediaRecorderSink with this
        // camera's characteristics and audio mode.
        if (format == VideoOutputFormat.GOPRO_MP4) {
            GoProMuxSink sink = new GoProMuxSink(engineId);
            // Tell the sink whether sensor timestamps use the boottime (realtime) clock
            android.hardware.camera2.CameraCharacteristics ch = characteristics;
            // The sink is told whether sensor timestamps use the realtime (boottime) clock only
            // when the camera reports its timestamp source.
            Integer tsRaw = ch == null
                    ? null : ch.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);
            if (tsRaw != null) {
                sink.setSensorTimestampRealtime(
                        tsRaw == CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
            }
            return sink;
        }
        // AUDIO_INPUT_IN_USE is shared by all engines, so several sinks see one flag for the audio
        // input.
        return new MediaRecorderSink(appContext, characteristics, audioMode, AUDIO_INPUT_IN_USE,
                engineId, pfd);
    }

    /**
     * Sink for a {@link VideoOutputFormat} outside a live engine (no camera
     * characteristics, audio disabled).
     */
    public static OutputSink createSinkFor(VideoOutputFormat format, Context context, String engineId) {
        // Without a live engine MP4 maps to MediaCodecMp4Sink, while createSink maps MP4 to
        // MediaRecorderSink.
        if (format == VideoOutputFormat.GOPRO_MP4) {
            return new GoProMuxSink(engineId);
        }
        if (format == VideoOutputFormat.MP4) {
            return new MediaCodecMp4Sink(engineId);
        }
        // Remaining formats get a MediaRecorderSink with no characteristics, audio disabled and no
        // file descriptor.
        return new MediaRecorderSink(context.getApplicationContext(), null, AudioMode.DISABLED,
                AUDIO_INPUT_IN_USE, engineId, null);
    }

    /**
     * Boottime minus monotonic clock offset in microseconds: of three
     * bracketed samples, the one with the shortest bracket is used, with the
     * boottime reading placed at the bracket midpoint.
     */
    private static long measureBootMinusMonoUs() {
        // Three bracketed samples; the one with the shortest monotonic bracket wins.
        long bestCost = Long.MAX_VALUE;
        long bestDeltaNs = 0;
        for (int i = 0; i < 3; i++) {
            long mono0 = System.nanoTime();
            long boot = SystemClock.elapsedRealtimeNanos();
            long mono1 = System.nanoTime();
            // Cost is the monotonic time around the boottime reading; a shorter cost bounds the
            // reading more tightly.
            long cost = mono1 - mono0;
            if (cost < bestCost) {
                bestCost = cost;
                // Example: mono0=1000, boot=5000500, mono1=1200 gives cost 200, midpoint 1100 and
                // a delta of 4999400 ns.
                bestDeltaNs = boot - (mono0 + cost / 2);
            }
        }
        // Rounded to microseconds, e.g. 4999400 ns gives 4999 us.
        return Math.round(bestDeltaNs / 1000.0);
    }

    /**
     * Installs this recording's row confirmer when its sink reports written
     * frames: CSV rows are then written for frames confirmed in the video.
     * For boottime-based sensor timestamps, boottime-to-monotonic offsets
     * (measured at open and at start) are added as candidates.
     */
    private void installRowConfirmer(OutputSink sink, PrintWriter writer) {
        // Results of the previous recording are cleared, so the getters only report this one.
        rowConfirmer = null;
        lastFrameRowSummary = null;
        lastFinalizeFailure = null;
        sessionFailure = null;
        lastFailedFrameWrites = 0;
        // Without a sink that reports written frames, rows are written directly by
        // recordingCaptureCallback.
        if (sink == null || writer == null || !sink.reportsWrittenFrames()) {
            return;
        }
        // Confirmed rows are written with the same four-column format as the direct path.
        FrameRowConfirmer confirmer = new FrameRowConfirmer(
                (frame, systemMs, monotonicNs, sensorNs) -> writer.println(String.format(
                        Locale.US, "%d,%d,%d,%d", frame, systemMs, monotonicNs, sensorNs)),
                new FrameRowConfirmer.Notes() {
                    @Override
                    public void note(String message) {
                        Logger.info(LOG_TAG, engineId + ": " + message);
                    }

                    @Override
                    public void warn(String message) {
                        Logger.warning(LOG_TAG, engineId + ": " + message);
                    }
                },
                FrameRowConfirmer.DEFAULT_TOLERANCE_US,
                FrameRowConfirmer.DEFAULT_MAX_AGE_US,
                FrameRowConfirmer.DEFAULT_MAX_PENDING);
        // The candidate offsets depend on the camera's sensor timestamp source.
        android.hardware.camera2.CameraCharacteristics ch = characteristics;
        Integer tsRaw = ch == null
                ? null : ch.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);
        // Realtime-clock timestamps differ from the monotonic clock by the measured offset.
        if (tsRaw != null && tsRaw == CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME) {
            Long atOpen = bootMinusMonoUsAtOpen;
            // The stored value is boottime minus monotonic; negating it gives the shift added to
            // sensor timestamps, e.g. 5000000 us becomes -5000000 us.
            Long offsetAtOpenUs = atOpen == null ? null : -atOpen;
            long offsetAtStartUs = -measureBootMinusMonoUs();
            Logger.info(LOG_TAG, engineId + ": boottime-monotonic shift: atOpen="
                    + (offsetAtOpenUs == null ? "n/a" : (offsetAtOpenUs + "us"))
                    + ", atStart=" + offsetAtStartUs + "us");
            // The open-time measurement is always a candidate when present.
            if (offsetAtOpenUs != null) {
                confirmer.addCandidate("boottime_to_monotonic(open)",
                        offsetAtOpenUs);
                // Add the start measurement only if it differs by more than 1 ms
                if (Math.abs(offsetAtStartUs - offsetAtOpenUs) > 1_000) {
                    confirmer.addCandidate("boottime_to_monotonic(start)",
                            offsetAtStartUs);
                }
            } else {
                confirmer.addCandidate("boottime_to_monotonic(start)",
                        offsetAtStartUs);
            }
            // Same-clock offset zero is kept for diagnostics only, not as a candidate.
            confirmer.setDiagnosticOffset("same_clock", 0L);
        } else {
            // Same clock: sensor timestamps are matched without any offset.
            confirmer.addCandidate("same_clock", 0L);
        }
        // The sink calls the confirmer for every frame it writes.
        sink.setFrameListener(confirmer::confirm);
        rowConfirmer = confirmer;
    }

    /** Finishes the current recording's row confirmer and keeps its summary. */
    private void finishRowConfirmer() {
        // Cleared first, so the capture callback falls back to its direct or no-row paths at once.
        FrameRowConfirmer confirmer = rowConfirmer;
        rowConfirmer = null;
        if (confirmer == null) {
            return;
        }

        // finish writes any remaining confirmed rows and returns the counts.
        FrameRowConfirmer.Summary summary = confirmer.finish();
        lastFrameRowSummary = summary;
        // Tag filtering ends with the confirmer; the next recording sets it again if needed.
        recordTagFilter = false;
        String line = engineId + ": frame_timestamps.csv finalized: " + summary;
        // Dropped rows are frames the camera delivered but the sink never confirmed in the video.
        if (summary.totalDropped() > 0) {
            Logger.info(LOG_TAG, line + " (rows dropped: captured but never"
                    + " written to the video)");
        } else {
            Logger.info(LOG_TAG, line);
        }
    }

    private void logCaptureProblem(String description) {
        // The total counts all problems since the engine was created, including those not logged.
        long total = captureProblems.incrementAndGet();
        long now = System.currentTimeMillis();
        // Example: problems 1-5 are logged at once; problem 6 one second later is not; a problem 5
        // s after the last log is.
        if (total <= CAPTURE_PROBLEM_LOG_FIRST
                || now - captureProblemLastLogMs >= CAPTURE_PROBLEM_LOG_INTERVAL_MS) {
            captureProblemLastLogMs = now;
            Logger.warning(LOG_TAG, engineId + ": " + description
                    + " (" + total + " capture problems so far)");
        }
    }

    // ==========================================================================
    // PREVIEW IMAGE: converts preview ImageReader frames into the latest preview Bitmap.
    // ==========================================================================
    private void onPreviewImageAvailable(ImageReader reader) {
        Image img = null;
        try {
            // acquireLatestImage discards older queued images, so only the newest frame is
            // converted.
            img = reader.acquireLatestImage();
            if (img == null) return;
            // During shutdown frames are only closed.
            if (shuttingDown) return;

            long nowMs = android.os.SystemClock.uptimeMillis();

            // Throttle the YUV -> Bitmap conversion
            if (nowMs - lastPreviewBitmapTs < PREVIEW_BITMAP_MIN_INTERVAL_MS) return;

            // Conversion happens before the throttle timestamp moves, so a failed conversion lets
            // the next frame try at once.
            Bitmap bmp = imageToBitmap(img);
            if (bmp == null) return;

            lastPreviewBitmapTs = nowMs;

            // The old bitmap is recycled under the lock so capture callers never copy a recycled
            // bitmap.
            synchronized (previewBitmapLock) {
                if (shuttingDown) {
                    bmp.recycle();
                    return;
                }
                Bitmap old = latestPreviewBitmap;
                // Each new frame replaces and recycles the previous bitmap.
                if (old != null) old.recycle();
                latestPreviewBitmap = bmp;
            }
        } catch (IllegalStateException e) {
            // ImageReader already closed during shutdown.
            if (!shuttingDown) {
                Logger.warning(LOG_TAG, engineId + ": Failed to update preview image: " + e.getMessage());
            }
        } catch (Exception e) {
            Logger.warning(LOG_TAG, engineId + ": Failed to update preview image: " + e.getMessage());
        } finally {
            // Closing in finally returns the buffer to the two-image reader even on early returns.
            if (img != null) {
                try { img.close(); } catch (IllegalStateException ignored) {}
            }
        }
    }

    /**
     * Converts Image (YUV_420_888) into a Bitmap.
     * Uses plane stride information to handle padding/interleaving correctly.
     */
    private Bitmap imageToBitmap(Image image) {
        // Only YUV_420_888 images are converted; anything else yields null and no new bitmap.
        if (image.getFormat() != ImageFormat.YUV_420_888) return null;

        int W = image.getWidth();
        int H = image.getHeight();

        Image.Plane[] planes = image.getPlanes();
        // Row strides may exceed the width, so indices use strides rather than the width.
        ByteBuffer yBuf = planes[0].getBuffer();
        ByteBuffer uBuf = planes[1].getBuffer();
        ByteBuffer vBuf = planes[2].getBuffer();

        int yRowStride = planes[0].getRowStride();
        int uvRowStride = planes[1].getRowStride();
        // Chroma is half resolution in both directions; the pixel stride handles planar and
        // interleaved layouts.
        int uvPixelStride = planes[1].getPixelStride();

        // One ARGB int per pixel, e.g. 320x180 allocates 57600 ints per frame.
        int[] rgb = new int[W * H];

        int idx = 0;
        for (int j = 0; j < H; j++) {
            for (int i = 0; i < W; i++) {
                // The luma index uses the row stride, so padded rows are skipped.
                int yVal = (yBuf.get(j * yRowStride + i) & 0xFF);
                // Example: pixel (i=5, j=3) with uvRowStride 160 and pixel stride 2 reads chroma
                // at 1*160 + 2*2 = 164.
                int uIndex = (j >> 1) * uvRowStride + (i >> 1) * uvPixelStride;
                int uVal = (uBuf.get(uIndex) & 0xFF);
                int vVal = (vBuf.get(uIndex) & 0xFF);

                // Video-range YUV: Y is offset by 16, U and V are centred on 128.
                int c = yVal - 16;
                int d = uVal - 128;
                int e = vVal - 128;

                // BT.601 video-range coefficients; results are clamped to 0-255, e.g. Y=235 with
                // neutral chroma gives 1.164*219, about 254, near white.
                int r = Math.max(0, Math.min(255, (int)(1.164f*c + 1.596f*e)));
                int g = Math.max(0, Math.min(255, (int)(1.164f*c - 0.392f*d - 0.813f*e)));
                int b = Math.max(0, Math.min(255, (int)(1.164f*c + 2.017f*d)));

                // Alpha is always fully opaque.
                rgb[idx++] = (0xFF << 24) | (r << 16) | (g << 8) | b;
            }
        }

        return Bitmap.createBitmap(rgb, W, H, Bitmap.Config.ARGB_8888);
    }

    // ==========================================================================
    // VIDEO SIZE CHOOSER
    // ==========================================================================
    /**
     * Chooses the default video size.
     * Prefers 1280x720; otherwise the largest size at or below 1920x1080
     * (or the first size if none is larger).
     */
    private Size chooseVideoSize(Size[] videoSizes) {
        // No sizes reported falls back to 1280x720.
        if (videoSizes == null || videoSizes.length == 0) {
            return new Size(1280, 720);
        }
        // An exact 1280x720 is taken first.
        for (Size size : videoSizes) {
            if (size.getWidth() == 1280 && size.getHeight() == 720) {
                return size;
            }
        }
        // Starts from the first size, so if that size exceeds 1920x1080 and is largest, it is
        // returned; e.g. [3840x2160, 1920x1080] yields 3840x2160.
        Size best = videoSizes[0];
        for (Size size : videoSizes) {
            if (size.getWidth() <= 1920 && size.getHeight() <= 1080
                    && (size.getWidth() * size.getHeight()) > (best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Returns all supported video sizes sorted from largest to smallest.
     */
    private List<Size> sortVideoSizes(Size[] sizes) {
        // Null input yields an empty list.
        List<Size> result = new ArrayList<>();
        if (sizes == null) return result;
        Collections.addAll(result, sizes);
        // Descending area, wider first on equal area, e.g. 1920x1080 before 1440x1080 before
        // 1280x720.
        result.sort((a, b) -> {
            int areaA = a.getWidth() * a.getHeight();
            int areaB = b.getWidth() * b.getHeight();
            if (areaB != areaA) return Integer.compare(areaB, areaA);
            return Integer.compare(b.getWidth(), a.getWidth());
        });
        return result;
    }

    private Size choosePreviewSize(Size[] sizes, Size videoSize) {
        // No SurfaceTexture sizes means the video size is used as preview size.
        if (sizes == null || sizes.length == 0) {
            return videoSize;
        }
        // The widest size within 0.1 of the video aspect ratio and not wider than the video wins.
        float targetRatio = (float) videoSize.getWidth() / videoSize.getHeight();
        Size best = null;
        for (Size size : sizes) {
            float ratio = (float) size.getWidth() / size.getHeight();
            // Example: video 1280x720 (1.78) with sizes 1920x1080, 1280x720 and 960x720 picks
            // 1280x720; 1920 is too wide and 960x720 (1.33) is off-ratio.
            if (Math.abs(ratio - targetRatio) < 0.1f && size.getWidth() <= videoSize.getWidth()) {
                if (best == null || size.getWidth() > best.getWidth()) {
                    best = size;
                }
            }
        }
        return best != null ? best : videoSize;
    }

    /**
     * Picks a small preview ImageReader resolution matching the aspect ratio of
     * {@code referencePreviewSize} (largest width up to PREVIEW_CAPTURE_MAX_WIDTH);
     * otherwise the smallest available size.
     */
    private Size choosePreviewCaptureSize(Size[] sizes, Size referencePreviewSize) {
        // Default when the camera reports no YUV sizes.
        if (sizes == null || sizes.length == 0) {
            return new Size(320, 180);
        }

        // The preview aspect ratio is the target, so bitmaps match what the screen shows.
        float refW = (float) referencePreviewSize.getWidth();
        float refH = (float) referencePreviewSize.getHeight();
        float targetRatio = refW / refH;
        final float EXACT_RATIO_TOLERANCE = 0.1f;

        Size bestSmallExact = null;
        for (Size size : sizes) {
            float ratio = (float) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - targetRatio) < EXACT_RATIO_TOLERANCE && size.getWidth() <= PREVIEW_CAPTURE_MAX_WIDTH) {
                if (bestSmallExact == null || size.getWidth() > bestSmallExact.getWidth()) {
                    bestSmallExact = size;
                }
            }
        }
        if (bestSmallExact != null) return bestSmallExact;

        // No matching small size: the smallest by area is used, whatever its ratio.
        Size smallest = sizes[0];
        for (int i = 1; i < sizes.length; i++) {
            Size s = sizes[i];
            if ((s.getWidth() * s.getHeight()) < (smallest.getWidth() * smallest.getHeight())) {
                smallest = s;
            }
        }
        return smallest;
    }

    // ==========================================================================
    // RESOURCE MANAGEMENT
    // ==========================================================================
    private void releasePreviewResources() {
        // Session cleared before closing so concurrent code sees no session.
        CameraCaptureSession old = captureSession;
        captureSession = null;
        if (old != null) {
            // Stop and close errors are ignored; the session is gone either way.
            try { old.stopRepeating(); } catch (CameraAccessException | IllegalStateException ignored) {}
            try { old.close(); } catch (IllegalStateException ignored) {}
        }
        // Invalidate callbacks of pending sessions and run queued sequence actions now.
        sessionGeneration++;
        // Generation already bumped above, so pending session callbacks close their sessions;
        // shared state is cleared too.
        clearSharedScreenState();
        // Queued after-sequence actions run now, since their sessions will not report completion;
        // a copy of the keys avoids iterating the live map.
        for (Integer sequenceId : new java.util.ArrayList<>(afterSequenceActions.keySet())) {
            onRecordingSequenceDone(sequenceId);
        }

        // Screen Surface released once; the field is cleared first.
        if (previewSurface != null) {
            Surface s = previewSurface;
            previewSurface = null;
            s.release();
        }

        // Recycled under the lock, so a concurrent capture cannot copy it mid-recycle.
        synchronized (previewBitmapLock) {
            if (latestPreviewBitmap != null) {
                latestPreviewBitmap.recycle();
                latestPreviewBitmap = null;
            }
        }

        // Close CameraDevice only when we are not recording video.
        if (cameraDevice != null && !isRecordingVideo) {
            // The device stays open during a recording, when only the session is dropped.
            CameraDevice old2 = cameraDevice;
            cameraDevice = null;
            old2.close();
        }
    }

    private void applyTargetFrameRate(CaptureRequest.Builder builder) {
        // The range follows the plan's camera rate, which may be higher than the recorded output
        // rate when decimating.
        Range<Integer> range = chooseTargetFrameRateRange(getFrameRatePlan().cameraFps);
        if (range != null) {
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
        }
    }

    private Range<Integer> chooseTargetFrameRateRange(int targetFps) {
        // No ranges reported leaves the AE range unset, so the template default applies.
        android.util.Range<Integer>[] ranges = characteristics == null
                ? null
                : characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges == null || ranges.length == 0) {
            return null;
        }

        // Prefer a range containing the target, then the narrowest one
        Range<Integer> best = null;
        // Score = distance outside the range * 1000 + range width; a containing range always beats
        // one that misses, and among equals the narrowest wins.
        int bestScore = Integer.MAX_VALUE;
        for (Range<Integer> range : ranges) {
            int lower = range.getLower();
            int upper = range.getUpper();
            int distance = 0;
            // Distance is zero when the target lies inside the range.
            if (targetFps < lower) {
                distance = lower - targetFps;
            } else if (targetFps > upper) {
                distance = targetFps - upper;
            }
            int width = upper - lower;
            // Example: target 30 with [15,30], [30,30] and [7,60] scores 15, 0 and 53, so [30,30];
            // target 60 with [15,30] and [30,30] scores 30015 and 30000, so [30,30].
            int score = distance * 1000 + width;
            if (best == null || score < bestScore) {
                best = range;
                bestScore = score;
            }
        }
        return best;
    }

    // ==========================================================================
    // GETTERS
    // ==========================================================================
    public long getFrameCount() { return frameCount.get(); }

    /**
     * Average since recording start, e.g. 300 frames after 10 s gives 30.0.
     */
    public double getCurrentFrameRate() {
        // Zero before the first recording.
        if (recordingStartNanos <= 0) return 0.0;
        double elapsedSeconds = (System.nanoTime() - recordingStartNanos) / 1_000_000_000.0;
        if (elapsedSeconds <= 0.0) return 0.0;
        return (double) frameCount.get() / elapsedSeconds;
    }

    /** Pauses the current recording's output sink (no-op when not recording). */
    public void pauseRecording() {
        // Pausing only affects the sink; the camera keeps delivering frames, which the CSV paths
        // then skip.
        OutputSink currentSink = sink;
        if (isRecordingVideo && currentSink != null) {
            try {
                currentSink.pause();
            } catch (Exception e) {
                Logger.warning(LOG_TAG, engineId + ": pauseRecording failed: " + e.getMessage());
            }
        }
    }

    public void resumeRecording() {
        OutputSink currentSink = sink;
        if (isRecordingVideo && currentSink != null) {
            try {
                currentSink.resume();
            } catch (Exception e) {
                Logger.warning(LOG_TAG, engineId + ": resumeRecording failed: " + e.getMessage());
            }
        }
    }

    /** @return whether the current recording is paused (always false outside one). */
    public boolean isRecordingPaused() {
        // A paused sink outside a recording still reports false.
        OutputSink currentSink = sink;
        return isRecordingVideo && currentSink != null && currentSink.isPaused();
    }

    /**
     * Restarts the preview session on the current TextureView when the camera
     * is open and not recording.
     */
    public void restartPreview() {
        // Runs on the caller's thread, unlike most preview restarts, which are posted.
        if (!enabled || cameraDevice == null) return;
        TextureView tv = textureView;
        // Recordings keep their session; only idle engines restart.
        if (tv != null && tv.isAvailable() && !isRecordingVideo) {
            Logger.info(LOG_TAG, engineId + ": Restarting preview (Activity resumed)");
            startPreview();
        }
    }

    /**
     * Restores the screen preview when the Activity returns to the foreground;
     * while recording, see {@link #restoreScreenDuringRecording}.
     */
    public void restoreForegroundPreview() {
        // Needs an enabled, open camera and a view with a texture.
        if (!enabled || cameraDevice == null) return;
        TextureView tv = textureView;
        if (tv == null || !tv.isAvailable()) return;
        // A starting recording owns the session and restores the screen itself once configured.
        if (recordingSessionStarting) {
            Logger.info(LOG_TAG, engineId + ": Skipping foreground preview restore while recording session is starting");
            return;
        }
        // Recording: the screen is attached or the session rebuilt on the camera thread; idle: a
        // plain preview restart.
        if (isRecordingVideo) {
            postToCameraHandler(CameraEngine.this::restoreScreenDuringRecording,
                    "restoreScreenDuringRecording from restoreForegroundPreview");
        } else {
            restartPreview();
        }
    }

    public Bitmap capturePreviewBitmap(int maxWidth) {
        // The source flag is discarded, so either source may be returned.
        return capturePreviewBitmap(maxWidth, new boolean[1]);
    }

    /**
     * Captures the latest preview bitmap and reports whether it came from the
     * preview ImageReader (otherwise from the TextureView).
     */
    private Bitmap capturePreviewBitmap(int maxWidth, boolean[] fromVideoImageReader) {
        // Any failure is logged and returns null.
        try {
            Bitmap latest = null;
            // Copied under the lock, because the preview thread recycles the stored bitmap when
            // the next frame arrives.
            synchronized (previewBitmapLock) {
                Bitmap src = latestPreviewBitmap;
                if (src != null) {
                    latest = src.copy(src.getConfig(), false);
                }
            }

            // No ImageReader frame yet: the TextureView contents are used when the view and camera
            // are available.
            if (latest == null) {
                TextureView tv = textureView;
                if (tv == null || !tv.isAvailable() || cameraDevice == null) return null;
                latest = tv.getBitmap();
            } else {
                // Marks the result as an ImageReader frame for capturePreviewJpeg.
                fromVideoImageReader[0] = true;
            }

            if (latest == null) return null;

            // Scaled proportionally, e.g. 640x360 with maxWidth 320 becomes 320x180; maxWidth 0
            // keeps the size.
            if (maxWidth > 0 && latest.getWidth() > maxWidth) {
                float scale = (float) maxWidth / latest.getWidth();
                Bitmap scaled = Bitmap.createScaledBitmap(latest,
                        maxWidth, (int)(latest.getHeight() * scale), true);
                // The unscaled copy is recycled, since only the scaled bitmap is returned.
                latest.recycle();
                return scaled;
            }
            return latest;
        } catch (Exception e) {
            Logger.warning(LOG_TAG, engineId + ": Failed to capture preview bitmap: " + e.getMessage());
            return null;
        }
    }

    /**
     * Compresses the current preview ImageReader bitmap as JPEG, rotated by the
     * effective rotation.
     *
     * @param maxWidth maximum output width in pixels (0 = no scaling)
     * @param quality  JPEG quality 0-100
     * @return JPEG byte array, or null if no preview ImageReader frame is available
     */
    public byte[] capturePreviewJpeg(int maxWidth, int quality) {
        // The flag array carries the source back from capturePreviewBitmap.
        boolean[] fromVideoImageReader = new boolean[1];
        Bitmap bmp = capturePreviewBitmap(maxWidth, fromVideoImageReader);
        if (bmp == null) return null;
        // TextureView snapshots are not used for JPEGs; they are recycled and null is returned.
        if (!fromVideoImageReader[0]) {
            // Only preview ImageReader frames are used
            bmp.recycle();
            return null;
        }

        try {
            // Uses the frozen rotation during a recording, the live one otherwise.
            int eff = getEffectiveRotation().rotationDegrees;
            if (eff != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(eff);
                // The rotation happens on the copy, never on the stored preview bitmap.
                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0,
                        bmp.getWidth(), bmp.getHeight(), matrix, true);
                // createBitmap may return the same instance when no change is needed; only a
                // distinct result replaces and recycles the source.
                if (rotated != bmp) {
                    bmp.recycle();
                    bmp = rotated;
                }
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality is passed straight to Bitmap.compress.
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            return baos.toByteArray();
        } finally {
            // The bitmap is always recycled, also after a compress failure.
            bmp.recycle();
        }
    }

    private void clearSharedScreenState() {
        // Only references are dropped; Surfaces and textures are released by their owners.
        sharedScreenOutput = null;
        sharedScreenSession = null;
        sharedScreenOffscreen = null;
        sharedUiSurface = null;
        sharedUiTexture = null;
    }

    /** Advances and returns the capture session generation. */
    private long nextSessionGeneration() {
        // Pre-increment: the first session gets generation 1, and each call makes every older
        // captured generation stale.
        return ++sessionGeneration;
    }

    /**
     * Matches the check in setEnabled.
     */
    public boolean canDisable() { return !isRecordingVideo; }

    public AudioMode getAudioMode() { return audioMode; }

    public String getCameraId() { return cameraId; }

    public String getDirection() { return direction; }

    public String getEngineId() { return engineId; }

    /** Sink frame write failures harvested at stop/shutdown. */
    public long getFailedFrameWrites() { return lastFailedFrameWrites; }

    /** The sink's finalize failure harvested at stop/shutdown, or null. */
    public String getFinalizeFailure() { return lastFinalizeFailure; }

    public String getFocusMode() { return focusMode; }

    /** Frame row confirmation result of the last recording. */
    public FrameRowConfirmer.Summary getFrameRowSummary() { return lastFrameRowSummary; }

    /** Plan frozen at recording start (kept after the recording ends). */
    public FocusMath.Plan getRecordingFocusPlan() {
        // Frozen plan while recording, otherwise the last recording's plan; null before any
        // recording.
        FocusMath.Plan plan = recordingFocusPlan;
        return plan != null ? plan : lastRecordingFocusPlan;
    }

    /** Manual focus verification outcome of the recording. */
    public String getRecordingFocusVerified() { return focusVerified; }

    /** Rotation frozen at recording start (kept after the recording ends). */
    public RotationMath.Result getRecordingRotation() {
        // Frozen rotation while recording, otherwise the last recording's rotation.
        RotationMath.Result frozen = frozenRotation;
        return frozen != null ? frozen : lastRecordingRotation;
    }

    public long getRecordingStartNanos() { return recordingStartNanos; }

    public String getRotationOverride() { return rotationOverride; }

    public Size getSelectedVideoSize() { return videoSize; }

    /** Non-null when a recording session setup failed during the recording. */
    public String getSessionFailure() { return sessionFailure; }

    public OutputSink getSink() { return sink; }

    public int getTargetFrameRate() { return targetFrameRate; }

    public File getVideoFile() { return videoFile; }

    public VideoOutputFormat getVideoOutputFormat() { return videoOutputFormat; }

    /**
     * True from onOpened until a disconnect, error or release.
     */
    public boolean isCameraOpen() { return cameraDevice != null; }

    public boolean isEnabled() { return enabled; }

    public boolean isRecording() { return isRecordingVideo; }

    /**
     * Covers the gap between startRecording returning and the session coming online.
     */
    public boolean isRecordingOrStarting() { return isRecordingVideo || recordingSessionStarting; }

    public void setFrameTimestampsFileName(String name) {
        // Read when the next recording creates its CSV.
        this.frameTimestampsFileName = name;
    }

    /** Base name for the video file name (see SessionFolderLayout.videoFileName). */
    public void setVideoBaseName(String baseName) {
        this.videoBaseName = baseName;
    }

    // ==========================================================================
    // INNER ENUM: VideoOutputFormat
    // ==========================================================================

    public enum VideoOutputFormat {
        /** MP4 container (MediaRecorder output format). */
        MP4("MP4", "mp4", MediaRecorder.OutputFormat.MPEG_4),
        /** MPEG-TS via MediaRecorder. */
        MPEG_TS("MPEG-TS", "ts", MediaRecorder.OutputFormat.MPEG_2_TS),
        /** MP4 muxed by GoProMuxSink, not by MediaRecorder. */
        GOPRO_MP4("GoPro-MP4", "mp4", -1);

        /**
         * Shown in logs and selection lists.
         */
        private final String displayName;
        private final String fileExtension;
        /** MediaRecorder output format constant, or -1 for formats we mux internally. */
        private final int mediaRecorderFormat;

        /**
         * -1 marks formats that MediaRecorder does not produce.
         */
        VideoOutputFormat(String displayName, String fileExtension, int mediaRecorderFormat) {
            this.displayName = displayName;
            this.fileExtension = fileExtension;
            this.mediaRecorderFormat = mediaRecorderFormat;
        }

        public String getDisplayName() { return displayName; }

        public String getFileExtension() { return fileExtension; }

        /**
         * Callers should check usesMediaRecorder before using this value.
         */
        public int getMediaRecorderFormat() { return mediaRecorderFormat; }

        /** @return {@code true} when this format has a MediaRecorder output format. */
        public boolean usesMediaRecorder() { return mediaRecorderFormat != -1; }
    }
}
