/*
 * Records video, and microphone audio when allowed, into a file through the platform
 * MediaRecorder, which supplies its own input Surface. start() builds and prepares a recorder,
 * retrying with each candidate rate from FrameRatePlan until prepare succeeds. The camera session
 * draws into getInputSurface(), and onCameraSessionStarted() begins recording, so both need a
 * successful start() first. Microphone use is guarded by an AtomicBoolean shared between sinks:
 * this instance claims it during prepare and gives it back on discard or stop. stop() resumes if
 * paused, finalizes and releases the recorder, and closes any output descriptor.
 */
package nl.zendefen.multicam.workers.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.zendefen.core.Logger;

public class MediaRecorderSink implements OutputSink {
    private static final String LOG_TAG = "MediaRecorderSink";

    private final Context appContext;
    private final String engineId;
    // Optional output descriptor. When set, the recorder writes to it
    // instead of the file path passed to start(); stop() closes it.
    private final ParcelFileDescriptor videoPfd;
    private MediaRecorder mediaRecorder;
    /**
     * Only MIC enables audio; any other mode records video alone.
     */
    private AudioMode audioMode;
    /**
     * Shared between sinks and true while some sink holds the microphone.
     */
    private final AtomicBoolean audioInputInUse;
    // Track whether this sink owns the device-global audio-input claim so that
    // releaseAudioInputIfOwned() only flips the flag when this instance set it.
    private boolean ownsAudioInput = false;
    /**
     * Changed only after the recorder accepts pause() or resume(), so a rejected call leaves it
     * unchanged.
     */
    private volatile boolean paused = false;
    // Finalize-path failure (MediaRecorder.stop() throwing), a likely
    // cause of an unplayable MP4. Surfaced via getFinalizeFailure().
    private final FinalizeFailure finalizeFailure = new FinalizeFailure();
    // Current capture rotation. Defaults to 0; set via setRotationDegrees()
    // before start() is called. prepareRecorder() forwards it to
    // MediaRecorder.setOrientationHint() so the rotation is written into
    // the mp4 header.
    private volatile int rotationDegrees = 0;

    /**
     * Stores references only. No recorder exists until start().
     */
    public MediaRecorderSink(@NonNull Context appContext,
                             @NonNull CameraCharacteristics characteristics,
                             @NonNull AudioMode audioMode,
                             @NonNull AtomicBoolean audioInputInUse,
                             @NonNull String engineId,
                             @Nullable ParcelFileDescriptor videoPfd) {
        this.appContext = appContext;
        this.audioMode = audioMode;
        this.audioInputInUse = audioInputInUse;
        this.engineId = engineId;
        this.videoPfd = videoPfd;
    }

    @Override
    public void setRotationDegrees(int rotationDegrees) {
        // Normalized through RotationDegrees before storage. It only affects recorders prepared
        // after this call.
        this.rotationDegrees = RotationDegrees.normalize(rotationDegrees, engineId);
    }

    @Override
    public void start(@NonNull CameraEngine.VideoOutputFormat outputFormat,
                      @NonNull Size videoSize,
                      int frameRate,
                      @NonNull File videoFile) throws Exception {
        // The encoder can refuse a declared rate; try each candidate rate
        // from FrameRatePlan with a fresh MediaRecorder before failing.
        int[] candidates = FrameRatePlan.encoderRateHints(frameRate);
        Exception lastFailure = null;
        for (int i = 0; i < candidates.length; i++) {
            int encoderRate = candidates[i];
            try {
                // The bitrate follows the requested rate, not the fallback encoderRate, so every
                // attempt asks for the same bitrate.
                int bitRate = FrameRatePlan.videoBitrate(frameRate);
                prepareRecorder(outputFormat, videoSize, encoderRate, bitRate, videoFile);
                // i > 0 means earlier candidates failed and a fallback rate was accepted.
                if (i > 0) {
                    Logger.warning(LOG_TAG, engineId + ": Encoder refused "
                            + frameRate + " fps, declared " + encoderRate
                            + " fps instead");
                }
                return;
            } catch (Exception e) {
                lastFailure = e;
                // Discarding also returns any microphone claim, so the next attempt can claim it
                // again.
                discardRecorder();
                Logger.warning(LOG_TAG, engineId
                        + ": MediaRecorder prepare failed at declared "
                        + encoderRate + " fps: " + e.getMessage());
            }
        }
        // Reached only when every candidate failed. The rethrown exception comes from the last
        // rate tried.
        throw lastFailure;
    }

    // Releases the in-progress MediaRecorder and its audio-input claim
    // so a retry can build a fresh one without leaking either.
    private void discardRecorder() {
        if (mediaRecorder != null) {
            // reset() and release() each have their own try, so a recorder in a bad state is still
            // released.
            try { mediaRecorder.reset(); } catch (Exception ignored) {}
            try { mediaRecorder.release(); } catch (Exception ignored) {}
            mediaRecorder = null;
        }
        releaseAudioInputIfOwned();
    }

    /**
     * MediaRecorder requires this order: sources first, then output format, then encoders and
     * their settings, then the output file and prepare(). Setters called out of order throw
     * IllegalStateException.
     */
    private void prepareRecorder(@NonNull CameraEngine.VideoOutputFormat outputFormat,
                                 @NonNull Size videoSize,
                                 int encoderFrameRate,
                                 int bitRate,
                                 @NonNull File videoFile) throws Exception {
        mediaRecorder = new MediaRecorder();
        // Reset the per-recording audio-claim flag before deciding on audio
        // sources. shouldRecordAudio() may set this back to true only if the
        // claim actually succeeds.
        ownsAudioInput = false;
        boolean includeAudio = shouldRecordAudio();

        if (includeAudio) {
            // The audio source is set only when the claim succeeded. Without it the file gets no
            // audio track.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(outputFormat.getMediaRecorderFormat());

        if (includeAudio) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 128 kbit/s AAC sampled at 48 kHz.
            mediaRecorder.setAudioEncodingBitRate(128_000);
            mediaRecorder.setAudioSamplingRate(48_000);
        }
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        mediaRecorder.setVideoFrameRate(encoderFrameRate);
        mediaRecorder.setVideoEncodingBitRate(bitRate);

        // A supplied descriptor takes precedence, and videoFile is then ignored.
        if (videoPfd != null) {
            mediaRecorder.setOutputFile(videoPfd.getFileDescriptor());
        } else {
            mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
        }
        mediaRecorder.setOrientationHint(rotationDegrees);
        // Any failure here propagates to start(), which discards this recorder and tries the next
        // rate.
        mediaRecorder.prepare();

        Logger.info(LOG_TAG, engineId + ": MediaRecorder prepared: " +
                videoSize + " " + outputFormat.getDisplayName() +
                " audio=" + audioMode.getDisplayName() +
                " fps=" + encoderFrameRate + " bitrate=" + bitRate);
    }

    @Override
    public Surface getInputSurface() {
        // Valid only after prepare() succeeded in start(); the recorder creates this Surface
        // itself.
        return mediaRecorder.getSurface();
    }

    @Override
    public void onCameraSessionStarted() throws Exception {
        // Recording starts here rather than in start(), after the camera session using the Surface
        // is running.
        mediaRecorder.start();
    }

    @Override
    public void pause() {
        if (paused) {
            return;
        }
        if (mediaRecorder == null) {
            return;
        }
        // A rejected pause, for example before the recorder has started, is logged and leaves
        // paused false.
        try {
            mediaRecorder.pause();
            paused = true;
            Logger.info(LOG_TAG, engineId + ": MediaRecorder paused");
        } catch (IllegalStateException e) {
            Logger.warning(LOG_TAG, engineId + ": MediaRecorder.pause() rejected: " + e.getMessage());
        }
    }

    @Override
    public void resume() {
        if (!paused) {
            return;
        }
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.resume();
            paused = false;
            Logger.info(LOG_TAG, engineId + ": MediaRecorder resumed");
        } catch (IllegalStateException e) {
            Logger.warning(LOG_TAG, engineId + ": MediaRecorder.resume() rejected: " + e.getMessage());
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    @Nullable
    public String getFinalizeFailure() {
        return finalizeFailure.get();
    }

    @Override
    public void stop() throws Exception {
        if (mediaRecorder != null) {
            // Resume a paused recorder before stopping it.
            if (paused) {
                // A failed resume is ignored, and paused is cleared anyway because the recorder is
                // released below.
                try {
                    mediaRecorder.resume();
                } catch (Exception ignored) {
                    // stop() is attempted regardless.
                }
                paused = false;
            }
            try {
                // MediaRecorder.stop() throws a RuntimeException when no valid data was recorded,
                // for example when stopped right after starting.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Logger.error(LOG_TAG, engineId + ": MediaRecorder stop issue: " + e.getMessage());
                // The clip is likely unplayable.
                finalizeFailure.record("MediaRecorder.stop() threw", e);
            }
            // Runs even after a failed stop, so the recorder and the audio claim are never kept.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            releaseAudioInputIfOwned();
            Logger.info(LOG_TAG, engineId + ": MediaRecorder stopped and released");
        }
        // Closed even when no recorder exists, so a start() that failed at every rate still gives
        // the descriptor up.
        if (videoPfd != null) {
            try { videoPfd.close(); } catch (Exception ignored) {}
        }
    }

    private boolean shouldRecordAudio() {
        // Cheaper checks run first, and the shared flag is claimed last, so a sink without
        // permission never holds it.
        if (audioMode != AudioMode.MIC) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Logger.warning(LOG_TAG, engineId + ": RECORD_AUDIO permission missing, recording video without audio");
            return false;
        }
        // Device-global single-claim: only one worker at a time may own the
        // audio input.
        boolean claimed = audioInputInUse.compareAndSet(false, true);
        if (!claimed) {
            Logger.warning(LOG_TAG, engineId + ": Audio input already in use by another worker, "
                    + "recording video without audio");
            return false;
        }
        ownsAudioInput = true;
        return true;
    }

    private void releaseAudioInputIfOwned() {
        // The ownership check keeps a sink that lost the claim from clearing another sink's flag.
        if (ownsAudioInput) {
            ownsAudioInput = false;
            audioInputInUse.set(false);
        }
    }

    @Override
    public void onGpmfSample(@NonNull byte[] gpmfPayload, long sampleDurationUs) {
        // No-op.
    }
}
