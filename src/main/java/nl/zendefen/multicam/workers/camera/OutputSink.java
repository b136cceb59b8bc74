/*
 * Sets the contract the camera code uses to drive an output: start it with a format, preview size,
 * rotation and file, take the Surface the camera renders into, then stop it. Optional features
 * such as pause and resume, live rotation, written-frame reporting and failure counts default to
 * doing nothing, so a sink overrides only what it supports.
 */
package nl.zendefen.multicam.workers.camera;

import android.util.Size;
import android.view.Surface;

import java.io.File;

/** Receives camera output frames. */
public interface OutputSink {
    /**
     * Per-frame callback with the written frame's presentation time in microseconds; the default
     * setFrameListener discards the listener.
     */
    interface FrameListener {
        void onVideoFrameWritten(long presentationTimeUs);
    }

    void start(CameraEngine.VideoOutputFormat format, Size previewSize, int rotationDegrees, File outputFile) throws Exception;
    Surface getInputSurface();
    void stop() throws Exception;

    /** Receives an embedded metadata sample. */
    void onGpmfSample(byte[] bytes, long presentationTimeUs);

    /** Applies a new rotation while the output is active. Default no-op. */
    default void setRotationDegrees(int rotationDegrees) { }

    /** Called after the camera capture session has started. */
    void onCameraSessionStarted() throws Exception;

    /** Pauses output consumption. */
    default void pause() throws Exception { }

    /** Resumes output consumption after {@link #pause()}. */
    default void resume() throws Exception { }

    /** Returns whether the output sink is paused. */
    default boolean isPaused() { return false; }

    /** Returns whether this sink reports frames actually written to the output media. */
    default boolean reportsWrittenFrames() { return false; }

    /** Registers a written-frame listener. */
    default void setFrameListener(FrameListener listener) { }

    /** Returns cumulative failed output-frame writes. */
    default long getFailedFrameWrites() { return 0L; }

    /** Returns a finalize failure description, or null when there is none. */
    default String getFinalizeFailure() { return null; }
}
