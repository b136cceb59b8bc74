/*
 * Gives a producer such as a camera a Surface to draw into when nothing displays the frames. On
 * its own looper thread it makes an EGL context current on a 1x1 pbuffer, creates a GL texture and
 * wraps it in a SurfaceTexture and a Surface. Each arriving frame is latched with updateTexImage
 * and then dropped. Other threads wait for this setup through a one-shot latch. After quit() ends
 * the looper, the same thread tears everything down, and the object's monitor keeps frame
 * handling, resizing and teardown from overlapping.
 */
package nl.zendefen.multicam.workers.camera;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Owns a bare-bones EGL context and a SurfaceTexture-backed surface that consumes frames without a UI host. */
public class OffscreenEglConsumer extends HandlerThread {

    /**
     * Written on the consumer thread during setup and handed to other threads only after the latch
     * is released, which publishes the write to them; nulled at teardown.
     */
    private Surface surface;
    /**
     * Doubles as the "EGL is live" flag: the frame listener and releaseEgl test it against
     * EGL_NO_DISPLAY under the monitor, so frames that arrive after teardown are ignored.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int texName;
    private SurfaceTexture surfaceTexture;
    /**
     * Counted down in a finally, so waiters are released even when initEgl throws.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);

    public OffscreenEglConsumer() {
        super("CameraOffscreenConsumer");
    }

    @Override
    protected void onLooperPrepared() {
        try {
            initEgl();
        } finally {
            readyLatch.countDown();
        }
    }

    /**
     * The thread stays inside super.run() for its whole working life; releaseEgl runs only once
     * the loop has stopped.
     */
    @Override
    public void run() {
        super.run(); // runs Looper until quit()

        // Release EGL resources on the consumer thread that made them current.
        releaseEgl();
    }

    private void initEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] ver = new int[2];
        EGL14.eglInitialize(eglDisplay, ver, 0, ver, 1);

        int[] cfgAttrs = new int[]{
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_NONE
        };
        EGLConfig[] cfgs = new EGLConfig[1];
        int[] num = new int[1];
        // Asks for at most one RGBA8888 config that supports ES 2; cfgs[0] is then used for both
        // the context and the pbuffer.
        EGL14.eglChooseConfig(eglDisplay, cfgAttrs, 0, cfgs, 0, 1, num, 0);

        int[] ctxAttrs = new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        eglContext = EGL14.eglCreateContext(eglDisplay, cfgs[0], EGL14.EGL_NO_CONTEXT, ctxAttrs, 0);

        int[] srfAttrs = new int[]{
                EGL14.EGL_WIDTH, 1,
                EGL14.EGL_HEIGHT, 1,
                EGL14.EGL_NONE
        };
        // The pbuffer exists only so the context can be made current; nothing is rendered into it.
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, cfgs[0], srfAttrs, 0);
        // The context must be current on this thread before glGenTextures, or no texture name is
        // produced for the SurfaceTexture.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        texName = tex[0];
        surfaceTexture = new SurfaceTexture(texName);
        // The Handler delivers callbacks on this thread, where the context is current, which
        // updateTexImage needs; latching each frame hands the previous buffer back to the queue,
        // so the producer does not stall.
        surfaceTexture.setOnFrameAvailableListener(st -> {
            synchronized (OffscreenEglConsumer.this) {
                if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                    st.updateTexImage();
                }
            }
        }, new Handler(getLooper()));
        surface = new Surface(surfaceTexture);
    }

    /** Waits for the consumer thread to create the output surface; returns null on timeout or interruption. */
    public Surface awaitSurface(long timeoutMs) {
        boolean ready;
        try {
            ready = readyLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
        return ready ? surface : null;
    }

    public Surface getSurface() {
        // Non-blocking variant: returns null until setup has finished.
        return readyLatch.getCount() == 0 ? surface : null;
    }

    public void setDefaultBufferSize(int width, int height) {
        synchronized (this) {
            if (surfaceTexture != null) {
                surfaceTexture.setDefaultBufferSize(width, height);
            }
        }
    }

    private void releaseEgl() {
        synchronized (this) {
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                // Unbinds the context before destroying the surface and context, then terminates
                // the display; resetting eglDisplay makes any later call skip this block.
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
                EGL14.eglDestroyContext(eglDisplay, eglContext);
                EGL14.eglTerminate(eglDisplay);
                eglDisplay = EGL14.EGL_NO_DISPLAY;
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }
    }
}
