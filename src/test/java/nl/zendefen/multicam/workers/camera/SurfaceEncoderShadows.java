/*
 * Test shadows standing for the phone's encoder: surface input for MediaCodec and EGL frames
 * turned into encoded output buffers.
 */
package nl.zendefen.multicam.workers.camera;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part for tests (the phone's encoder, not app code): Robolectric's MediaCodec has no surface
 * input, so these shadows give an encoder an input Surface and turn every EGL frame swapped onto
 * that Surface into one encoded output buffer (a small Annex-B NAL unit) at the presentation time
 * set with eglPresentationTimeANDROID (a frame swapped onto a MediaRecorder's Surface goes into
 * CameraHostDriver's recorder, as a camera frame does); signalEndOfInputStream emits the
 * end-of-stream buffer. Use all three in {@code @Config(shadows = ...)}.
 */
public final class SurfaceEncoderShadows {

    static final byte[] FRAME = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00};
    private static final Map<Surface, SurfaceInputCodec> INPUTS = new ConcurrentHashMap<>();
    private static final Map<EGLSurface, Surface> WINDOWS = new ConcurrentHashMap<>();
    private static final Map<EGLSurface, Long> PTS_NS = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong(0x5000);

    private SurfaceEncoderShadows() {}

    /** The encoder whose input surface this is, or null (CameraHostDriver feeds camera frames to it). */
    static SurfaceInputCodec codecFor(Surface surface) {
        return INPUTS.get(surface);
    }

    @Implements(MediaCodec.class)
    public static class SurfaceInputCodec extends ShadowMediaCodec {
        private final Object lock = new Object();
        private long frames;
        private long lastPtsUs;

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(0));
            INPUTS.put(surface, this);
            return surface;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            queue(new byte[0], lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        @Override
        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            synchronized (lock) {
                super.releaseOutputBuffer(index, render);
                lock.notifyAll();
            }
        }

        void frame(long ptsUs) {
            lastPtsUs = ptsUs;
            queue(FRAME, ptsUs, frames++ % 30 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }

        /** Feeds one buffer through the pass-through codec once an input buffer is free (2 s at most). */
        private void queue(byte[] data, long ptsUs, int flags) {
            synchronized (lock) {
                List<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingQueuing");
                long deadline = System.currentTimeMillis() + 2000;
                while (free.isEmpty()) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) return;
                    try {
                        lock.wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                int index = free.get(0);
                ByteBuffer in = getBuffer(true, index);
                in.clear();
                in.put(data);
                native_queueInputBuffer(index, 0, data.length, ptsUs, flags);
            }
        }
    }

    @Implements(EGL14.class)
    public static class EglWindows extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                           int[] attribs, int offset) {
            EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class,
                    ReflectionHelpers.ClassParameter.from(long.class, HANDLES.incrementAndGet()));
            if (window instanceof Surface) WINDOWS.put(surface, (Surface) window);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Surface window = WINDOWS.get(surface);
            if (window != null) CameraHostDriver.deliver(window, PTS_NS.getOrDefault(surface, System.nanoTime()));
            return true;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            WINDOWS.remove(surface);
            PTS_NS.remove(surface);
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class EglPresentationTime {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nanos) {
            PTS_NS.put(surface, nanos);
            return true;
        }
    }
}
