/*
 * The host's part of running MultiCam under Robolectric: what the phone and its user would
 * provide, and nothing of the app's own doing. It grants the permissions and the all-files access
 * a user would grant, gives the phone a back and a front camera, makes the JVM look like Android
 * to API.runningOnAndroid(), then starts MultiCamApplication (Robolectric does, from the manifest)
 * and MainActivity, lets the main looper run for -Dmulticam.seconds (default 20), prints the
 * screen's state and saves a screenshot to target/screenshots/multicam.png. The phone's shared
 * storage is target/phone/sdcard (the app records there, in MMSdata, when its settings choose
 * shared storage); the config folder stays /sdcard/setting.
 * Not a test: run it with  mvn -B test -Dtest=MultiCamHost -Dmulticam.seconds=30
 * Tests that start the whole app call preparePhone() too; those that run it from its screen extend
 * AppScreenTest for the screen size and stand-ins they share and for putting back the config files
 * they change.
 */
package nl.zendefen.multicam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import nl.zendefen.multicam.ui.MainActivity;
import nl.zendefen.multicam.workers.camera.CameraHostDriver;
import nl.zendefen.multicam.workers.camera.SurfaceEncoderShadows;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = {SurfaceEncoderShadows.SurfaceInputCodec.class, SurfaceEncoderShadows.EglWindows.class,
        SurfaceEncoderShadows.EglPresentationTime.class, CameraHostDriver.HostTextureView.class,
        CameraHostDriver.HostCameraDevice.class, CameraHostDriver.HostCaptureSession.class,
        CameraHostDriver.HostMediaRecorder.class, CameraHostDriver.HostPreviewImage.class,
        CameraHostDriver.HostCameraCharacteristics.class, CameraHostDriver.HostImageReader.class})
public class MultiCamHost {

    static {
        // Android's JVM names android.com as its vendor; API picks its platform provider by it.
        System.setProperty("java.vendor.url", "https://www.android.com/");
    }

    /** Grants what a user would grant and gives the phone its two cameras. */
    public static void preparePhone() {
        System.setProperty("java.vendor.url", "https://www.android.com/");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
        CameraHostDriver.install(); // the phone's view renderer and camera HAL deliver surfaces and frames
    }

    private static CameraCharacteristics camera(int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {0, 1, 3, 4});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        s.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.5f);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] {new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)}) {
            map.addOutputSize(ImageFormat.PRIVATE, size);
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return c;
    }

    @Test
    public void run() throws Exception {
        // The phone's shared storage, where the app keeps its recordings (MMSdata), lies under target/.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/phone/sdcard").toAbsolutePath());
        preparePhone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        long seconds = Long.getLong("multicam.seconds", 20);
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = controller.get().getWindow().getDecorView();
        System.out.println("=== MultiCam screen after " + seconds + " s ===");
        print(root, "");
        File shot = new File("target/screenshots/multicam.png");
        shot.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot.getAbsolutePath());
        MultiCamApplication.getInstance().shutdown();
        controller.pause().stop().destroy();
    }

    /**
     * Base of the tests that run the whole app from its screen: a screen tall enough for every
     * worker row to be laid out, the phone's encoder and camera stand-ins, and the config files in
     * /sdcard/setting that a test writes or the app changes, kept by setting() and put back as they
     * were by restoreSettings().
     */
    @Config(qualifiers = "w411dp-h2000dp",
            shadows = {SurfaceEncoderShadows.SurfaceInputCodec.class, SurfaceEncoderShadows.EglWindows.class,
                    SurfaceEncoderShadows.EglPresentationTime.class, CameraHostDriver.HostTextureView.class,
                    CameraHostDriver.HostCameraDevice.class, CameraHostDriver.HostCaptureSession.class,
                    CameraHostDriver.HostMediaRecorder.class, CameraHostDriver.HostPreviewImage.class,
                    CameraHostDriver.HostCameraCharacteristics.class})
    public abstract static class AppScreenTest {
        /** The config files as they were before the test (null: absent). */
        private final Map<File, byte[]> keptSettings = new HashMap<>();

        /** Keeps a config file for restoreSettings() and writes json into it unless json is null. */
        protected File setting(String name, String json) throws IOException {
            File file = new File(MultiCamApplication.getConfigDir(), name);
            if (!keptSettings.containsKey(file)) keptSettings.put(file, file.exists() ? Files.readAllBytes(file.toPath()) : null);
            if (json != null) {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
            }
            return file;
        }

        /** Puts every kept config file back as it was, deleting those that were absent. */
        protected void restoreSettings() throws IOException {
            for (Map.Entry<File, byte[]> kept : keptSettings.entrySet()) {
                if (kept.getValue() != null) Files.write(kept.getKey().toPath(), kept.getValue());
                else kept.getKey().delete();
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = null;
        try {
            if (view.getId() != View.NO_ID) id = view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException notAResource) {
            // ids made at run time have no name
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + (id != null ? id : view.getClass().getSimpleName()) + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), id != null ? indent + "  " : indent);
        }
    }
}
