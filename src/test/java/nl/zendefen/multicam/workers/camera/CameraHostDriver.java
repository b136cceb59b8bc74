/*
 * Host part for runs under Robolectric (the phone, not app code): what Android's view renderer and
 * a camera HAL would do for the cameras. Robolectric's TextureView never gets a SurfaceTexture, its
 * capture sessions deliver no frames, its MediaRecorder writes no file and its ImageReader images
 * have no pixels. Once install()ed, these shadows give an attached, laid-out TextureView its
 * SurfaceTexture and tell its listener, as the renderer does at the view's first draw; and they run
 * each repeating request (at its AE target frame rate) and each single capture as frames stamped
 * with a sensor timestamp on CLOCK_MONOTONIC: every target of the request gets the frame (an
 * encoder input surface one encoded buffer at that time, a MediaRecorder one encoded frame in its
 * file, an ImageReader a grey YUV image), then the capture callbacks run on the request's handler.
 * The shared-output session (createCaptureSessionByOutputConfigurations) is accepted as a phone
 * does. Register all seven in @Config(shadows = ...) beside SurfaceEncoderShadows' three.
 */
package nl.zendefen.multicam.workers.camera;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;
import android.view.TextureView;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

public final class CameraHostDriver {

    private static final Map<Surface, HostMediaRecorder> RECORDERS = new ConcurrentHashMap<>();
    private static volatile boolean installed;

    private CameraHostDriver() {}

    /** Switches the renderer and the camera HAL on (the shadows act as Robolectric's until then). */
    public static void install() {
        installed = true;
    }

    /** The renderer: a laid-out, attached TextureView gets its SurfaceTexture and tells its listener. */
    @Implements(TextureView.class)
    public static class HostTextureView extends ShadowTextureView {
        @RealObject private TextureView view;

        @Override
        @Filter(order = Filter.Order.AFTER)
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (installed && view.getSurfaceTexture() == null) view.post(this::makeSurfaceTexture);
        }

        /** As TextureView.getTextureLayer does at the first hardware draw. */
        private void makeSurfaceTexture() {
            int width = view.getWidth();
            int height = view.getHeight();
            if (view.getSurfaceTexture() != null || !view.isAttachedToWindow() || width <= 0 || height <= 0) return;
            SurfaceTexture texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(width, height);
            ReflectionHelpers.setField(view, "mSurface", texture);
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            if (listener != null) listener.onSurfaceTextureAvailable(texture, width, height);
        }
    }

    /**
     * The result keys this HAL reports (every device lists them); Robolectric's characteristics
     * cannot list keys (CameraMetadata.getKeys fails on their shadow).
     */
    @Implements(CameraCharacteristics.class)
    public static class HostCameraCharacteristics extends ShadowCameraCharacteristics {
        @Implementation
        protected List<CaptureResult.Key<?>> getAvailableCaptureResultKeys() {
            return Arrays.asList(CaptureResult.SENSOR_TIMESTAMP, CaptureResult.CONTROL_AF_MODE,
                    CaptureResult.CONTROL_AF_STATE, CaptureResult.LENS_FOCUS_DISTANCE);
        }
    }

    /** The phone supports shared outputs: such a session is configured like any other. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class HostCameraDevice extends ShadowCameraDeviceImpl {
        @RealObject private CameraDeviceImpl device;

        @Implementation
        protected void createCaptureSessionByOutputConfigurations(List<OutputConfiguration> outputs,
                CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            List<Surface> surfaces = new ArrayList<>();
            for (OutputConfiguration output : outputs) surfaces.addAll(output.getSurfaces());
            device.createCaptureSession(surfaces, callback, handler);
        }
    }

    /** The camera HAL: frames for each request into its targets, then the capture callbacks. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class HostCaptureSession extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSessionImpl session;
        private final Object lock = new Object();
        private ScheduledExecutorService hal;
        private Future<?> repeating;
        private int repeatingSequence = -1;
        private CameraCaptureSession.CaptureCallback repeatingCallback;
        private Handler repeatingHandler;
        private int sequences;
        private long frames;
        private boolean afLocked;

        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) {
            synchronized (lock) {
                endRepeating();
                int sequence = ++sequences;
                if (!installed) return sequence;
                Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
                long periodUs = 1_000_000L / (fps != null ? fps.getUpper() : 30);
                repeatingSequence = sequence;
                repeatingCallback = callback;
                repeatingHandler = handler;
                repeating = hal().scheduleAtFixedRate(() -> frame(request, callback, handler, sequence, true),
                        0, periodUs, TimeUnit.MICROSECONDS);
                return sequence;
            }
        }

        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                              Handler handler) {
            synchronized (lock) {
                int sequence = ++sequences;
                if (installed) hal().execute(() -> {
                    frame(request, callback, handler, sequence, false);
                    sequenceDone(callback, handler, sequence);
                });
                return sequence;
            }
        }

        @Implementation
        protected void stopRepeating() {
            synchronized (lock) {
                endRepeating();
            }
        }

        /** Also clears the repeating request, as on a phone. */
        @Implementation
        protected void abortCaptures() {
            stopRepeating();
        }

        @Implementation
        protected void updateOutputConfiguration(OutputConfiguration config) {
            // Frames follow each request's targets; nothing to reconfigure.
        }

        @Override
        @Implementation
        protected void close() {
            synchronized (lock) {
                endRepeating();
                if (hal != null) hal.shutdown();
            }
            super.close();
        }

        private ScheduledExecutorService hal() {
            if (hal == null) hal = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "CameraHal");
                t.setDaemon(true);
                return t;
            });
            return hal;
        }

        private void endRepeating() {
            if (repeating == null) return;
            repeating.cancel(false);
            repeating = null;
            sequenceDone(repeatingCallback, repeatingHandler, repeatingSequence);
            repeatingSequence = -1;
        }

        private void sequenceDone(CameraCaptureSession.CaptureCallback callback, Handler handler, int sequence) {
            long last = frames - 1;
            if (callback != null) post(handler, () -> callback.onCaptureSequenceCompleted(session, sequence, last));
        }

        private void frame(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler,
                           int sequence, boolean repeated) {
            synchronized (lock) {
                if (repeated && repeatingSequence != sequence) return;
                long timestamp = System.nanoTime();
                long number = frames++;
                if (callback != null) post(handler, () -> callback.onCaptureStarted(session, request, timestamp, number));
                for (Surface target : request.getTargets()) {
                    try {
                        deliver(target, timestamp);
                    } catch (RuntimeException abandoned) {
                        // A released surface drops the buffer, as on a phone.
                    }
                }
                TotalCaptureResult result = result(request, timestamp, number);
                if (callback != null) post(handler, () -> callback.onCaptureCompleted(session, request, result));
            }
        }

        /** The result of one frame: its timestamp and the focus controls as honoured. */
        private TotalCaptureResult result(CaptureRequest request, long timestamp, long number) {
            Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
            Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
            afLocked = (afLocked || Objects.equals(trigger, CaptureRequest.CONTROL_AF_TRIGGER_START))
                    && !Objects.equals(trigger, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            int afState = afLocked ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    : Objects.equals(afMode, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                    || Objects.equals(afMode, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    ? CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED : CaptureResult.CONTROL_AF_STATE_INACTIVE;
            TotalCaptureResultBuilder builder = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                    .set(CaptureResult.CONTROL_AF_STATE, afState);
            if (afMode != null) builder.set(CaptureResult.CONTROL_AF_MODE, afMode);
            Float distance = request.get(CaptureRequest.LENS_FOCUS_DISTANCE);
            if (distance != null) builder.set(CaptureResult.LENS_FOCUS_DISTANCE, distance);
            TotalCaptureResult result = builder.build();
            ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", number);
            return result;
        }
    }

    /** One frame into the target's consumer; EGL swaps (SurfaceEncoderShadows) come here too. */
    static void deliver(Surface target, long timestampNs) {
        SurfaceEncoderShadows.SurfaceInputCodec codec = SurfaceEncoderShadows.codecFor(target);
        HostMediaRecorder recorder = RECORDERS.get(target);
        if (codec != null) {
            codec.frame(timestampNs / 1000L);
        } else if (recorder != null) {
            recorder.frame();
        } else if (target.getClass().getEnclosingClass() == ShadowImageReader.class) {
            Canvas canvas = target.lockCanvas(null);
            target.unlockCanvasAndPost(canvas);
        }
    }

    private static void post(Handler handler, Runnable callback) {
        if (handler != null) handler.post(callback); else callback.run();
    }

    /** The phone's recorder: one encoded frame per camera frame into its output file. */
    @Implements(MediaRecorder.class)
    public static class HostMediaRecorder extends ShadowMediaRecorder {
        @RealObject private MediaRecorder recorder;
        private OutputStream out;
        private boolean paused;
        private long written;

        @Override
        @Implementation
        protected Surface getSurface() {
            Surface surface = super.getSurface();
            RECORDERS.put(surface, this);
            return surface;
        }

        @Override
        @Implementation
        protected void start() {
            super.start();
            FileDescriptor fd = ReflectionHelpers.getField(recorder, "mFd");
            try {
                synchronized (this) {
                    out = fd != null ? new FileOutputStream(fd) : new FileOutputStream(getOutputPath());
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected synchronized void pause() {
            paused = true;
        }

        @Implementation
        protected synchronized void resume() {
            paused = false;
        }

        synchronized void frame() {
            if (out == null || paused) return;
            try {
                out.write(SurfaceEncoderShadows.FRAME);
                written++;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Like the phone's, stop fails when no frame was recorded. */
        @Override
        @Implementation
        protected void stop() {
            super.stop();
            synchronized (this) {
                try {
                    if (getOutputPath() != null && out != null) out.close();
                } catch (IOException ignored) {
                    // the frames written so far stay
                }
                out = null;
                if (written == 0) throw new RuntimeException("stop failed.");
            }
        }

        @Override
        @Implementation
        protected void release() {
            RECORDERS.values().remove(this);
            super.release();
        }
    }

    /**
     * The camera-facing ImageReader takes the HAL's buffers in every graphics mode (native graphics
     * would give it a queue only a GL or canvas producer can fill).
     */
    @Implements(ImageReader.class)
    public static class HostImageReader extends ShadowImageReader {
    }

    /** The preview ImageReader's images: a grey YUV_420_888 frame of the reader's size. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class HostPreviewImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            int width = getWidth();
            int chromaWidth = (width + 1) / 2;
            int chromaSize = chromaWidth * ((getHeight() + 1) / 2);
            return new Image.Plane[] {plane(width, width * getHeight()), plane(chromaWidth, chromaSize),
                    plane(chromaWidth, chromaSize)};
        }

        private static Image.Plane plane(int rowStride, int size) {
            byte[] bytes = new byte[size];
            Arrays.fill(bytes, (byte) 128);
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            return new Image.Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }
    }
}
