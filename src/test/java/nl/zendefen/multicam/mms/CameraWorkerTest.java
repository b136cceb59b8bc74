/*
 * Tests of the camera worker: hub settings resolved against the camera's modes, hub start/stop
 * recording into the session folder (MP4 and GoPro MP4), preview JPEGs sent while the hub asks.
 */
package nl.zendefen.multicam.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.TextureView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nl.zendefen.mms.core.protocol.datastructures.PreviewRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.SettingUpdateParameters;
import nl.zendefen.mms.core.protocol.datastructures.SettingsUpdateParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.enums.SystemStatus;
import nl.zendefen.mms.gpsworker.GpsWorkerTestSupport;
import nl.zendefen.multicam.MultiCamApplication;
import nl.zendefen.multicam.MultiCamHost;
import nl.zendefen.multicam.logging.SystemLogger;
import nl.zendefen.multicam.workers.camera.CameraDetector;
import nl.zendefen.multicam.workers.camera.CameraEngine;
import nl.zendefen.multicam.workers.camera.CameraHostDriver;
import nl.zendefen.multicam.workers.camera.SurfaceEncoderShadows;

/**
 * The listed shadows replace the encoder surface, EGL and camera classes, so the engine can open a
 * camera and encode frames under Robolectric. Tests use a plain Application unless they override
 * it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {SurfaceEncoderShadows.SurfaceInputCodec.class,
        SurfaceEncoderShadows.EglWindows.class, SurfaceEncoderShadows.EglPresentationTime.class,
        CameraHostDriver.HostTextureView.class, CameraHostDriver.HostCameraDevice.class,
        CameraHostDriver.HostCaptureSession.class, CameraHostDriver.HostMediaRecorder.class,
        CameraHostDriver.HostPreviewImage.class, CameraHostDriver.HostCameraCharacteristics.class,
        CameraHostDriver.HostImageReader.class})
public class CameraWorkerTest {

    // Recording roots live in this per-test folder and are deleted after each test.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Each detected camera gets a worker from its factory, with its config and the camera's modes. */
    @Test
    public void camerasGetWorkersWhoseHubSettingsResolveAgainstTheCamera() throws Exception {
        // This is called first, ahead of any camera detection or worker creation.
        MultiCamHost.preparePhone();
        Application app = RuntimeEnvironment.getApplication();
        List<String> seen = new ArrayList<>();
        // One worker is built per detected camera. The IDs gathered in seen are checked at the end
        // for count and order.
        for (CameraDetector.CameraInfo cam : CameraDetector.detectCameras(app, new SystemLogger(app), 0)) {
            CameraMmsConfig config = new CameraMmsConfig(cam.getCameraId(), cam.getDirection());
            config.setEnabled(true);
            CameraMmsWorker worker = (CameraMmsWorker) new CameraWorkerFactory(app, config).createWorker();
            try {
                seen.add(worker.getId());
                // The supported modes list three sizes, five frame rates and two audio modes.
                assertEquals("sizes: 1920x1080, 1280x720, 640x480; fps: 1, 2, 5, 10, 30; audio: OFF, MONO",
                        worker.getProperties().getByKey("camera_supported_modes").getStringValue());
                for (String id : Arrays.asList("camera_target_fps", "camera_video_width", "camera_output_format",
                        "camera_gps_source", "camera_audio_mode", "camera_rotation_override", "camera_focus_mode")) {
                    assertTrue(id, worker.getProperties().containsKey(id));
                }
                CameraEngine engine = worker.getEngine();
                // Before any hub settings arrive, the selected size is 1280x720, the middle of the
                // listed sizes rather than the largest.
                assertEquals(new android.util.Size(1280, 720), engine.getSelectedVideoSize());

                // The hub asks for 5 fps at 1000x700 and GoPro MP4 with audio: after the debounce
                // the rate is decimated, the size replaced by the nearest one, audio warned about.
                worker.updateSettings(new SettingsUpdateParameters("", Arrays.asList(
                        new SettingUpdateParameters("camera_target_fps", "5"),
                        new SettingUpdateParameters("camera_video_width", "1000"),
                        new SettingUpdateParameters("camera_video_height", "700"),
                        new SettingUpdateParameters("camera_output_format", "GoProMP4"),
                        new SettingUpdateParameters("camera_audio_mode", "MONO"))));
                // A loop pass straight after the update still sees 30 fps. Only after the main
                // looper advances 700 ms does the next pass apply 5 fps.
                worker.onLoopInternal();
                assertEquals(30, engine.getTargetFrameRate());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
                worker.onLoopInternal();
                assertEquals(5, engine.getTargetFrameRate());
                assertTrue(engine.getFrameRatePlan().decimated);
                assertEquals(CameraEngine.VideoOutputFormat.GOPRO_MP4, engine.getVideoOutputFormat());
                // For example, against the requested 1000x700, 1280x720 is off by 280 + 20 = 300,
                // against 360 + 220 = 580 for 640x480, so 1280x720 is nearest. The config keeps
                // width 1280 while the frame rate becomes 5.
                assertEquals(1280, config.getVideoWidth());
                assertEquals(5, config.getTargetFrameRate());
                Telemetry telemetry = new Telemetry();
                worker.getTelemetryData(telemetry);
                // Telemetry reports the size substitution and the decimated rate, and its status
                // is a Warning whose message covers audio in GoPro MP4.
                assertTrue(telemetry.getEntries().getByKey("Settings note").getValue().contains("1280"));
                assertTrue(telemetry.getEntries().getByKey("Frame rate mode").getValue().startsWith("decimated"));
                assertEquals(SystemStatus.Warning, telemetry.getStatus());
                assertTrue(telemetry.getMessage().contains("Audio is not supported in the GoPro-MP4 format"));
            } finally {
                // Each worker is deinitialised before the next camera's worker is built, even when
                // an assertion fails.
                worker.deinit();
            }
        }
        // Exactly two cameras are expected, back then front. Each ID joins "camera", the camera ID
        // and the lower-cased direction.
        assertEquals(Arrays.asList("camera0back", "camera1front"), seen);
    }

    /**
     * Hub start/stop records the back camera shown on screen through each sink (MediaRecorder for
     * MP4, GoPro MP4 with its GPMF track) into the session folder, with a row per frame.
     */
    @Test
    @Config(application = MultiCamApplication.class) // the worker asks it for the storage provider
    public void hubStartStopRecordsTheCameraIntoTheSessionFolder() throws Exception {
        CameraMmsWorker worker = cameraOnScreen();
        try {
            // The same worker records twice, once per format. The different timestamps keep the
            // two sessions from sharing a name.
            for (String format : Arrays.asList("MP4", "GoProMP4")) {
                worker.updateSettings(new SettingsUpdateParameters("", Arrays.asList(
                        new SettingUpdateParameters("camera_output_format", format))));
                Map<String, Object> start = new HashMap<>();
                start.put("label", format);
                start.put("timestamp", format.equals("MP4") ? "250101_120000" : "250101_120100");
                start.put("timestamp_utc", "2025-01-01T12:00:00Z");
                worker.startRecording(new RecordingParameters(start));
                // At least 10 frames are awaited before stopping, which is what lets the CSV hold
                // more than 10 lines.
                waitFor(() -> worker.getEngine().getFrameCount() >= 10);
                worker.stopRecording();

                File folder;
                // The session folder's path is not computed here. Instead the whole temporary root
                // is walked for this format's manifest and its parent is used. orElseThrow fails
                // the test if the manifest is missing, and the try closes the directory stream.
                try (Stream<Path> walk = Files.walk(tmp.getRoot().toPath())) {
                    folder = walk.filter(p -> p.endsWith("manifest_camera0back_" + format + ".json"))
                            .findFirst().orElseThrow().getParent().toFile();
                }
                List<String> names = Arrays.asList(folder.list());
                assertTrue(names.toString(), names.containsAll(Arrays.asList("frame_timestamps.csv",
                        "leverarm_camera0back.json", "timing_manifest_camera0back.json")));
                // Both formats write the same video file name. ISO_8859_1 maps each byte to one
                // char, so searching the binary for "gpmd" works; the string must appear for GoPro
                // MP4 and not for MP4.
                byte[] video = Files.readAllBytes(new File(folder, "video_0_BACK.mp4").toPath());
                assertTrue(video.length > 0);
                assertEquals(format.equals("GoProMP4"),
                        new String(video, StandardCharsets.ISO_8859_1).contains("gpmd"));
                JsonObject timing = JsonParser.parseString(Files.readString(
                        new File(folder, "timing_manifest_camera0back.json").toPath())).getAsJsonObject();
                assertEquals("completed", timing.get("status").getAsString());
                List<String> rows = Files.readAllLines(new File(folder, "frame_timestamps.csv").toPath());
                assertTrue(rows.size() > 10);
                assertTrue(Long.parseLong(rows.get(1).split(",")[3]) > 0); // sensor timestamp
                // The count field is optional. When it is present, it must equal the data rows,
                // which exclude the header.
                if (timing.has("frame_rows_written")) {
                    assertEquals(rows.size() - 1, timing.get("frame_rows_written").getAsLong());
                }
            }
        } finally {
            worker.deinit();
        }
    }

    /** Preview JPEGs go to the hub while it asks for them, and stop when it stops asking. */
    @Test
    public void previewJpegsGoToTheHubWhileItAsks() throws Exception {
        CameraMmsWorker worker = cameraOnScreen();
        List<Object[]> calls = new CopyOnWriteArrayList<>();
        // The recording hub logs every hub call into calls. A CopyOnWriteArrayList lets calls be
        // added from another thread while the test reads the list.
        worker.setHub(GpsWorkerTestSupport.recordingHub(calls));
        try {
            worker.onLoopInternal();
            // No preview may be sent before the hub asks for one.
            assertTrue(GpsWorkerTestSupport.callsTo(calls, "sendPreview").isEmpty());
            worker.startPreview(new PreviewRequestParameters(320, 240, 10));
            // Waiting for two sends shows that previews keep coming, not a single frame.
            waitFor(() -> {
                try {
                    // the main looper's clock paces the engine's preview frames (5 a second at most)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                    worker.onLoopInternal();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return GpsWorkerTestSupport.callsTo(calls, "sendPreview").size() >= 2;
            });
            // Element 1 of a recorded sendPreview call is the JPEG buffer. getShort reads
            // big-endian, and masking with 0xFFFF undoes the sign, so a JPEG start marker FF D8
            // reads as 0xFFD8.
            ByteBuffer jpeg = (ByteBuffer) GpsWorkerTestSupport.callsTo(calls, "sendPreview").get(0)[1];
            assertEquals(0xFFD8, jpeg.getShort(0) & 0xFFFF);
            worker.stopPreview();
            // After stopPreview, two more loop passes must add no further sends.
            int sent = GpsWorkerTestSupport.callsTo(calls, "sendPreview").size();
            worker.onLoopInternal();
            worker.onLoopInternal();
            assertEquals(sent, GpsWorkerTestSupport.callsTo(calls, "sendPreview").size());
        } finally {
            worker.deinit();
        }
    }

    /**
     * The enabled back camera's worker, built by its factory as MultiCamApplication does, with its
     * preview view on screen as MainActivity hands it over; returns once the camera is open.
     */
    private CameraMmsWorker cameraOnScreen() throws Exception {
        MultiCamHost.preparePhone();
        Application app = RuntimeEnvironment.getApplication();
        CameraMmsConfig config = new CameraMmsConfig("0", "BACK");
        config.setEnabled(true);
        // The second test finds its session folder by walking the tree, so it does not depend on
        // how the root, "Video" and "HW_0_BACK" are combined.
        config.setRecordingRoot(tmp.getRoot().getPath());
        config.setDataTypeDirectoryName("Video");
        config.setWorkerDirectoryName("HW_0_BACK");
        CameraMmsWorker worker = (CameraMmsWorker) new CameraWorkerFactory(app, config).createWorker();
        // setup() drives the activity through create, start and resume, so the view set below is
        // attached to a resumed activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextureView view = new TextureView(activity);
        activity.setContentView(view);
        // Nothing waits for the camera when the view is handed over. Each poll idles the main
        // looper until the engine reports the camera open.
        worker.getEngine().setTextureView(view);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return worker.getEngine().isCameraOpen();
        });
        return worker;
    }

    // The condition is checked before any sleep, so a condition that is already true returns at
    // once. Otherwise it is polled every 20 ms, and the test fails with "timed out" after 5 s.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}
