/*
 * Test that hub start/stop makes the virtual camera worker record black frames into its session
 * files (video, frame timestamps, manifests), in MP4 and in MPEG-TS, and that its sinks write the
 * frames still in the encoder when they stop.
 */
package nl.zendefen.multicam.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Size;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.multicam.workers.camera.CameraEngine;
import nl.zendefen.multicam.workers.camera.CameraHostDriver;
import nl.zendefen.multicam.workers.camera.OutputSink;
import nl.zendefen.multicam.workers.camera.SurfaceEncoderShadows;
import nl.zendefen.multicam.workers.virtual.BlackFrameEngine;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {SurfaceEncoderShadows.SurfaceInputCodec.class,
        SurfaceEncoderShadows.EglWindows.class, SurfaceEncoderShadows.EglPresentationTime.class,
        CameraHostDriver.HostMediaRecorder.class})
public class VirtualCameraWorkerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Hub start/stop: the virtual camera records black frames into its session files, in MP4 and MPEG-TS. */
    @Test
    public void virtualCameraRecordsBlackFramesIntoTheSessionFolder() throws Exception {
        for (String format : List.of("MP4", "MPEG-TS")) {
            recordsBlackFrames(format, format.equals("MP4") ? "video_virtual_0.mp4" : "video_virtual_0.ts");
        }
    }

    /** Frames the encoder still holds when a sink stops are written before its end of stream. */
    @Test
    public void sinksWriteTheFramesStillInTheEncoderAtStop() throws Exception {
        for (CameraEngine.VideoOutputFormat format : List.of(CameraEngine.VideoOutputFormat.MP4,
                CameraEngine.VideoOutputFormat.GOPRO_MP4)) {
            OutputSink sink = CameraEngine.createSinkFor(format, RuntimeEnvironment.getApplication(), "virtualcamera0");
            Thread stopping = Thread.currentThread();
            CountDownLatch stopCalled = new CountDownLatch(1);
            AtomicInteger written = new AtomicInteger();
            // The host's encoder takes a frame once the one before it has been drained; the drain
            // thread is held on the fourth frame until stop() waits, so the fifth is still in the
            // encoder when the sink stops, as frames are on a phone.
            sink.setFrameListener(ptsUs -> {
                if (written.incrementAndGet() != 4) return;
                try {
                    stopCalled.await(2, TimeUnit.SECONDS);
                    for (int i = 0; i < 200 && stopping.getState() != Thread.State.TIMED_WAITING; i++) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            sink.start(format, new Size(320, 240), 30, tmp.newFile(format + ".mp4"));
            EGLSurface window = EGL14.eglCreateWindowSurface(null, null, sink.getInputSurface(), null, 0);
            for (int i = 0; i < 5; i++) {
                EGLExt.eglPresentationTimeANDROID(null, window, System.nanoTime());
                EGL14.eglSwapBuffers(null, window);
            }
            stopCalled.countDown();
            sink.stop();
            assertEquals(format + ": " + sink.getFinalizeFailure(), 5, written.get());
        }
    }

    private void recordsBlackFrames(String format, String videoName) throws Exception {
        File root = tmp.newFolder(format);
        VirtualCameraConfig config = new VirtualCameraConfig(0); // as MultiCamApplication's default
        config.setRecordingRoot(root.getPath());
        config.setDataTypeDirectoryName("Video");
        config.setWorkerDirectoryName(VirtualCameraConfig.buildWorkerDir(0));
        config.setVideoWidth(320);
        config.setVideoHeight(240);
        config.setOutputFormat(format);
        VirtualCameraMmsWorker worker = (VirtualCameraMmsWorker) new VirtualCameraWorkerFactory(
                RuntimeEnvironment.getApplication(), config).createWorker();
        Map<String, Object> start = new HashMap<>();
        start.put("label", "run1");
        start.put("timestamp", "250101_120000");
        start.put("timestamp_utc", "2025-01-01T12:00:00Z");
        try {
            worker.startRecording(new RecordingParameters(start));
            BlackFrameEngine engine = worker.getEngine();
            for (long end = System.currentTimeMillis() + 5000; engine.getFrameCount() < 10 && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            worker.stopRecording();
        } finally {
            worker.deinit();
        }

        Map<String, File> files = new TreeMap<>();
        for (File f : Files.walk(root.toPath()).map(java.nio.file.Path::toFile).toArray(File[]::new)) {
            if (f.isFile()) files.put(f.getName(), f);
        }
        assertTrue(files.keySet().toString(), files.keySet().containsAll(List.of("frame_timestamps.csv",
                "manifest_virtualcamera0_run1.json", "leverarm_virtualcamera0.json", "timing_manifest_virtualcamera0.json")));
        File video = files.get(videoName);
        assertTrue(format + ": " + files.keySet(), video != null && video.length() > 0);

        JsonObject timing = JsonParser.parseString(Files.readString(files.get("timing_manifest_virtualcamera0.json").toPath()))
                .getAsJsonObject();
        assertEquals(format + ": " + timing.get("error_message"), "completed", timing.get("status").getAsString());
        assertEquals("virtual_camera", timing.get("worker_type").getAsString());
        assertEquals("virtual", timing.get("rotation_source").getAsString());
        List<String> rows = Files.readAllLines(files.get("frame_timestamps.csv").toPath());
        assertTrue(rows.size() > 10);
        // A MediaRecorder reports no written frames, so MPEG-TS rows go to the CSV uncounted.
        if (format.equals("MP4")) assertEquals(rows.size() - 1, timing.get("frame_rows_written").getAsLong());
    }
}
