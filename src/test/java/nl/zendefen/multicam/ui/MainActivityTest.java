/*
 * The main screen through the real MultiCamApplication and MainActivity under Robolectric: start
 * (permissions, all-files access, foreground service, worker rows), the connect button and the
 * reconnect question, the restart and terminal buttons, the pause test, the camera previews, the
 * telemetry indicators, the network info card, the worker settings dialog of each kind of worker
 * saving to the worker's JSON file in /sdcard/setting and restarting it, the global settings
 * dialog, the storage banner and dialog, logcat capture and a USB receiver attached while running.
 * Every file a test writes or the app changes in /sdcard/setting is put back in tearDown.
 */
package nl.zendefen.multicam.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import nl.zendefen.core.io.usb.WellKnownUSBDevice;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.WorkerRunner;
import nl.zendefen.mms.gpsworker.GpsWorkerTestSupport;
import nl.zendefen.multicam.MultiCamApplication;
import nl.zendefen.multicam.MultiCamHost;
import nl.zendefen.multicam.R;
import nl.zendefen.multicam.mms.SerialGpsWorkerFactoryTest;
import nl.zendefen.multicam.network.NetworkInterfaceManager;
import nl.zendefen.multicam.service.CameraForegroundService;
import nl.zendefen.multicam.settings.GlobalSettings;
import nl.zendefen.multicam.workers.serial.AndroidSerialGpsWorker;

/**
 * Each test builds the real MainActivity, drives it with clicks and simulated system events, and
 * checks views, dialogs and the JSON files in the settings folder. Most tests go through start(),
 * which leaves the app initialized, so tearDown shuts it down before the activity is destroyed and
 * the settings are put back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends MultiCamHost.AppScreenTest {

    /**
     * Set by start() or by a test that builds the activity itself; a test that destroys the
     * activity on its own sets it to null, so tearDown does not destroy it twice.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Removes any saved virtual camera settings and lets the host prepare the phone. It then runs
     * the activity through setup() (create, start, resume, visible) and idles the main looper so
     * that startup work the activity posts has run before a test looks at the screen.
     */
    private MainActivity start() throws IOException {
        setting("virtualcamera0.json", null); // the app writes a default one when there is none
        MultiCamHost.preparePhone();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 1500 ms of looper time, not wall time: delayed runnables scheduled within 1.5 s of
        // startup, such as the first worker list refresh, run here; work on other threads is not
        // waited for.
        idle(1500);
        return controller.get();
    }

    /**
     * Robolectric's main looper is paused, so queued and delayed main-thread work runs only when a
     * test advances its clock. Advancing it by ms runs everything due within that span at once. It
     * does not sleep, so results from background threads need waitFor.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls done until it holds or 20 s of wall time pass, then fails with what in the message.
     * Each round sleeps 100 ms of real time for background threads and advances the looper 100 ms,
     * so callbacks they post to the main thread are delivered.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so a condition already true returns at once
        // without idling. Thread.sleep is the loop's update step and runs after each body,
        // including the assertion.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(100)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(100);
        }
    }

    /**
     * Matches workerId against the MMS worker id of each context's factory configuration and
     * returns that context's current worker, or null if none matches. Tests keep the returned
     * instance and later compare references: a different non-null instance means the worker was
     * restarted.
     */
    private static IWorker worker(String workerId) {
        for (WorkerRunner.WorkerRunnerContext ctx
                : MultiCamApplication.getInstance().getWorkerRunnerManager().getWorkerContexts()) {
            if (workerId.equals(ctx.getWorkerFactory().getMMSConfiguration().getMMSWorkerId())) return ctx.getWorker();
        }
        return null;
    }

    /**
     * Shuts the application down first, if a test got it initialized, then destroys the activity,
     * then restores the settings files. The app null check covers a run in which no application
     * instance exists.
     */
    @After
    public void tearDown() throws IOException {
        MultiCamApplication app = MultiCamApplication.getInstance();
        if (app != null && app.isInitialized()) app.shutdown();
        if (controller != null) controller.pause().stop().destroy();
        restoreSettings();
    }

    /**
     * Reads only rows the RecyclerView has laid out as child views, so a list longer than the
     * screen would give fewer strings. Each string is the worker id, a space and its status, which
     * is why tests match rows with startsWith(id + " ").
     */
    public static List<String> workerRows(MainActivity activity) {
        RecyclerView rv = activity.findViewById(R.id.rvWorkerStatus);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tvWorkerId)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvWorkerStatus)).getText());
        }
        return rows;
    }

    @Test
    public void startWithoutGrantsAsksForPermissionsAndAllFilesAccess() {
        // No start() here, so nothing is granted. MODE_IGNORED for the manage-external-storage op
        // makes all-files access read as not granted.
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Built directly, without preparing the phone, so the activity starts with no runtime
        // permissions and must ask for them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<String> actions = new ArrayList<>();
        // Drains the queue of activities started so far, collecting their actions; the permission
        // prompt is started as an activity with the REQUEST_PERMISSIONS action.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) actions.add(i.getAction());
        assertTrue(actions.toString(), actions.contains("android.content.pm.action.REQUEST_PERMISSIONS"));
        // all-files access is asked once the permission prompt is answered, not over it
        assertFalse(actions.toString(), actions.contains(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION));
        // The request the activity made; its code and permissions are echoed back below as the
        // system would after the user allowed them all.
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // Grants them in the shadow first, so checks the activity makes while handling the result
        // see them granted.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]); // all PERMISSION_GRANTED
        // A second drain into the same list: only now may the all-files access screen appear.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) actions.add(i.getAction());
        assertTrue(actions.toString(), actions.contains(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION));
        // With all-files access still not granted, the application has not been initialized.
        assertFalse(MultiCamApplication.getInstance().isInitialized());
    }

    @Test
    public void startRunsTheServiceAndListsTheWorkers() throws Exception {
        MainActivity activity = start();
        // The service intent start() caused; its component must be the foreground camera service.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(new ComponentName(activity, CameraForegroundService.class), service.getComponent());
        // Builds that service from the same intent and runs onCreate and onStartCommand (flags 0,
        // start id 1), which posts its foreground notification.
        CameraForegroundService svc = Robolectric.buildService(CameraForegroundService.class, service)
                .create().startCommand(0, 1).get();
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("MultiCam Worker Active", n.extras.getString(Notification.EXTRA_TITLE));

        List<String> rows = workerRows(activity);
        // One row per worker context, so a worker missing from the list or shown twice fails here.
        int workers = MultiCamApplication.getInstance().getWorkerRunnerManager().getWorkerContexts().size();
        assertEquals(rows.toString(), workers, rows.size());
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("internalgps ")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("sessioncoordinator ")));
    }

    @Test
    public void connectButtonFollowsStateAndReconnectAsksFirst() throws Exception {
        MainActivity activity = start();
        MaterialButton connect = activity.findViewById(R.id.btnMmsConnect);
        // The button's text is the connection state; its tint must match it.
        String state = connect.getText().toString();
        int tint = connect.getBackgroundTintList().getDefaultColor();
        // CONNECTED expects the success colour, CONNECTING the warning colour, and any other text,
        // such as a disconnected state, the error colour.
        int expected = activity.getColor("CONNECTED".equals(state) ? R.color.multicam_success
                : "CONNECTING".equals(state) ? R.color.multicam_warning : R.color.multicam_error);
        assertEquals(state, expected, tint);
        assertNotNull(connect.getIcon());

        // Clicking asks before reconnecting; dismissing the question without an answer must leave
        // the workers running.
        connect.performClick();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Stop all workers and reconnect?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        assertTrue(MultiCamApplication.getInstance().getWorkerRunnerManager().isRunning());
    }

    @Test
    public void terminalButtonOpensTermuxAndRestartAsksFirst() throws Exception {
        MainActivity activity = start();
        // Used only for its package name, which the started intent's component must carry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.termux");
        // Registers a launcher activity for the terminal package in the shadow package manager, so
        // the button finds something to start. The double-brace IntentFilter adds the LAUNCHER
        // category to a MAIN filter.
        ComponentName termux = new ComponentName("com.termux", "com.termux.app.TermuxActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(termux);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(termux,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        // Drops activities started during start(), so the next one read is the one the button
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        activity.findViewById(R.id.btnLaunchMmsTopBar).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(launcher.getPackage(), started.getComponent().getPackageName());
        // The flag brings an already running terminal to the front instead of stacking a new copy.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // Restart ends the process after the question; only the question is followed here.
        activity.findViewById(R.id.btnAppRestart).performClick();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Restart the application? All sensors will be reinitialized.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
    }

    @Test
    public void pauseTestShowsTheBannerUntilResumed() throws Exception {
        MainActivity activity = start();
        MaterialButton pause = activity.findViewById(R.id.btnPauseTest);
        View banner = activity.findViewById(R.id.pauseBanner);
        pause.performClick();
        // Over two seconds of looper time, so the elapsed clock has ticked; only its mm:ss form is
        // checked, such as "00:02".
        idle(2100);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("RESUME", pause.getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.pauseBannerElapsed)).getText().toString()
                .matches("\\d\\d:\\d\\d"));
        // Tapping the banner resumes: it hides and the button returns to its pause text.
        banner.performClick();
        idle(100);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("PAUSE (test)", pause.getText().toString());

        // A destroyed screen is no longer told of pauses.
        controller.pause().stop().destroy();
        controller = null;
        // The coordinator is reached through getInstance() and outlives the activity; toggling it
        // after destroy must leave the old banner hidden.
        nl.zendefen.multicam.mms.PauseCoordinator.getInstance().togglePause();
        idle(100);
        assertEquals(View.GONE, banner.getVisibility());
        // Ends the coordinator's pause, so a later test does not start paused.
        nl.zendefen.multicam.mms.PauseCoordinator.getInstance().resumeAll();
    }

    /** Opens the worker settings dialog by tapping the worker's row. */
    private static View openWorkerSettings(MainActivity activity, String workerId) {
        // Clicks every row whose id matches. With no match, no dialog is shown, the cast gives
        // null and requireView fails with a NullPointerException.
        RecyclerView rv = activity.findViewById(R.id.rvWorkerStatus);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (workerId.contentEquals(((TextView) row.findViewById(R.id.tvWorkerId)).getText())) row.performClick();
        }
        // Gives the fragment transaction the click started time to commit and create the dialog's
        // view.
        idle(500);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WorkerSettingsDialog")).requireView();
    }

    /**
     * Sets the text directly, with no keyboard events; the dialog reads the field only when
     * saving.
     */
    private static void type(View dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    /** Presses save in the dialog's toolbar and returns the worker's JSON file as then written. */
    private static JsonObject save(View dialog, File file) throws IOException {
        ((MaterialToolbar) dialog.findViewById(R.id.toolbarSettings)).getMenu().performIdentifierAction(R.id.action_save, 0);
        // Lets the save, the file write and any posted worker restart run before the file is read.
        idle(500);
        // Reads the whole file as UTF-8 and parses it; a file that is not a JSON object fails the
        // test here.
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    public void previewsShowOnePerEnabledCamera() throws Exception {
        setting("global_settings.json", "{\"limitCameraDirection\": 0}"); // both cameras
        setting("camera0back.json", "{\"enabled\": true}");
        setting("camera1front.json", null); // detected but not enabled: a row, no preview
        MainActivity activity = start();
        RecyclerView previews = activity.findViewById(R.id.rvCameraPreviews);
        // Previews appear only after camera threads deliver frames, so the test polls instead of
        // idling once.
        waitFor("a camera preview", () -> previews.getChildCount() > 0);
        // Exactly one preview although two cameras were detected: the front camera is not enabled.
        assertEquals(1, previews.getChildCount());
        assertEquals("CAM 0 BACK", ((TextView) previews.getChildAt(0).findViewById(R.id.tvCameraLabel)).getText().toString());
        assertTrue(workerRows(activity).stream().anyMatch(r -> r.startsWith("camera1front ")));

        // Removing the task shuts the app down; starting again counts the enabled camera once.
        Robolectric.buildService(CameraForegroundService.class).get().onTaskRemoved(null);
        // Initializes again in the same process after the shutdown the task removal caused.
        MultiCamApplication.getInstance().initializeIfNeeded();
        // A count of 2 would mean the enabled camera from the first start was kept and added
        // again.
        assertEquals(1, MultiCamApplication.getInstance().getEnabledCameraFactoryCount());
    }

    @Test
    public void indicatorsFollowGpsFixImuAnglesAndWorkerCount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Added before start(), so the IMU worker finds a rotation vector sensor when it starts.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        MainActivity activity = start();
        TextView gps = activity.findViewById(R.id.tvGpsStatus);
        TextView imu = activity.findViewById(R.id.tvImuStatus);
        // Before any NMEA sentence or sensor event, both indicators must show their no-data
        // strings.
        idle(2000);
        assertEquals(activity.getString(R.string.gps_indicator_no_fix), gps.getText().toString());
        assertEquals(activity.getString(R.string.imu_indicator_na), imu.getText().toString());

        LocationManager location = app.getSystemService(LocationManager.class);
        // Each round sends the GGA and RMC sentences and a rotation event again, so listeners that
        // register after an earlier round still get data; 2000 ms of looper time per round lets
        // the indicators refresh.
        waitFor("a fix and IMU angles", () -> {
            shadowOf(location).simulateNmeaMessage(GpsWorkerTestSupport.GGA, System.currentTimeMillis());
            shadowOf(location).simulateNmeaMessage(GpsWorkerTestSupport.RMC, System.currentTimeMillis());
            // a quarter turn about the vertical axis
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                    .setValues(new float[] {0f, 0f, (float) Math.sqrt(0.5)}).setTimestamp(System.nanoTime()).build());
            idle(2000);
            return gps.getText().toString().startsWith("Fix:") && imu.getText().toString().startsWith("Y:");
        });
        assertEquals("Fix:1 Sat:8", gps.getText().toString());
        // A 90° turn must show as yaw -90. Pitch and roll are near zero and may round to "-0", so
        // the pattern accepts either sign.
        assertTrue(imu.getText().toString(), imu.getText().toString().matches("Y:-90 P:-?0 R:-?0"));
        int workers = MultiCamApplication.getInstance().getWorkerRunnerManager().getWorkerContexts().size();
        // The sync indicator is the worker count and "OK"; with 7 contexts, for example, it reads
        // "7 OK".
        assertEquals(workers + " OK", ((TextView) activity.findViewById(R.id.tvSyncStatus)).getText().toString());
    }

    private static LinkProperties link(String... addresses) {
        LinkProperties properties = new LinkProperties();
        for (String address : addresses) properties.addLinkAddress(new LinkAddress(address));
        return properties;
    }

    @Test
    public void networkCardShowsTheAddressPerNetworkAndCyclesOnTap() throws Exception {
        MainActivity activity = start();
        NetworkInterfaceManager networks = MultiCamApplication.getInstance().getNetworkInterfaceManager();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Two networks with different net ids, so the manager can tell them apart.
        Network wifi = ShadowNetwork.newInstance(11);
        Network ethernet = ShadowNetwork.newInstance(12);
        // 0.0.0.0/8 ("this host", never routed) stands for the phone's addresses: the card skips loopback.
        shadowOf(cm).setLinkProperties(wifi, link("127.0.0.1/8", "0.0.0.11/8"));
        shadowOf(cm).setLinkProperties(ethernet, link("0.0.0.12/8"));
        ((ConnectivityManager.NetworkCallback) ReflectionHelpers.getField(networks, "wifiCallback")).onAvailable(wifi);
        ((ConnectivityManager.NetworkCallback) ReflectionHelpers.getField(networks, "ethernetCallback")).onAvailable(ethernet);
        // The callbacks may post their updates to the main thread; this runs them before the card
        // is read.
        idle(100);

        List<String> shown = new ArrayList<>();
        // Reads the card before each of three taps, so the third reading shows the cycle wrapping
        // from the last adapter back to the first. The index reads position/count, such as "2/2".
        for (int tap = 0; tap < 3; tap++) {
            shown.add(((TextView) activity.findViewById(R.id.tvNetworkAdapterName)).getText() + " "
                    + ((TextView) activity.findViewById(R.id.tvNetworkInfo)).getText() + " "
                    + ((TextView) activity.findViewById(R.id.tvAdapterIndex)).getText());
            activity.findViewById(R.id.networkInfoCard).performClick();
        }
        assertEquals(List.of("WiFi http://0.0.0.11:3000 1/2", "Ethernet http://0.0.0.12:3000 2/2",
                "WiFi http://0.0.0.11:3000 1/2"), shown);
        // An available Ethernet network also shows its indicator.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivEthernetIndicator).getVisibility());
    }

    @Test
    public void networkCardFollowsWiFiAfterTheAppIsShutDownAndStartedAgain() throws Exception {
        MainActivity activity = start();
        // Removing the task shuts the app down; the next initialization must watch the networks again.
        Robolectric.buildService(CameraForegroundService.class).get().onTaskRemoved(null);
        MultiCamApplication.getInstance().initializeIfNeeded();
        NetworkInterfaceManager networks = MultiCamApplication.getInstance().getNetworkInterfaceManager();
        // Read from the manager of the new initialization; a null field would mean the restarted
        // app no longer watches Wi-Fi.
        ConnectivityManager.NetworkCallback wifiCallback = ReflectionHelpers.getField(networks, "wifiCallback");
        assertNotNull("Wi-Fi is watched again", wifiCallback);
        Network wifi = ShadowNetwork.newInstance(11);
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setLinkProperties(wifi, link("0.0.0.11/8"));
        // Reports Wi-Fi available through the new callback; the card must follow it even though
        // the activity was created before the restart.
        wifiCallback.onAvailable(wifi);
        idle(100);
        // The card shows the adapter name and the address with port 3000, skipping nothing here
        // because only one address is set.
        assertEquals("WiFi http://0.0.0.11:3000",
                ((TextView) activity.findViewById(R.id.tvNetworkAdapterName)).getText() + " "
                + ((TextView) activity.findViewById(R.id.tvNetworkInfo)).getText());
    }

    @Test
    public void workerSettingsOfCameraVirtualCameraTcpInternalGpsAndCoordinatorAreSavedAndRestarted() throws Exception {
        // Only the camera file has content; the other files are cleared, so those workers save
        // from the app's defaults.
        File camera = setting("camera0back.json", "{\"enabled\": true}");
        File virtual = setting("virtualcamera0.json", null);
        File tcp = setting("tcpgps.json", null);
        File internal = setting("internalgps.json", null);
        File coordinator = setting("sessioncoordinator.json", null);
        MainActivity activity = start();
        // Workers are created in the background after start(), so the test polls for the camera
        // worker.
        waitFor("the camera worker", () -> worker("camera0back") != null);
        // Kept for the reference comparison at the end, which shows each worker was restarted
        // after its save.
        IWorker cameraWorker = worker("camera0back");
        IWorker virtualWorker = worker("virtualcamera0");

        View view = openWorkerSettings(activity, "camera0back");
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutCameraSettings).getVisibility());
        // Typed with its " fps" suffix; the saved targetFrameRate is just the number, 15.
        type(view, R.id.actFrameRate, "15 fps");
        assertEquals(15, save(view, camera).get("targetFrameRate").getAsInt());

        view = openWorkerSettings(activity, "virtualcamera0");
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutVirtualCameraSettings).getVisibility());
        type(view, R.id.etVcWidth, "8"); // raised to the minimum
        type(view, R.id.etVcFps, ""); // keeps the saved rate
        JsonObject saved = save(view, virtual);
        // Width 8 is saved as 16, the minimum.
        assertEquals(16, saved.get("videoWidth").getAsInt());
        // The empty rate field keeps the value already in effect, 30.
        assertEquals(30, saved.get("targetFps").getAsInt());

        view = openWorkerSettings(activity, "tcpgps");
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutTcpGpsSettings).getVisibility());
        type(view, R.id.etTcpHost, "127.0.0.1");
        type(view, R.id.etTcpPort, "x"); // keeps the saved port
        type(view, R.id.etConnectTimeout, "2500");
        saved = save(view, tcp);
        assertEquals("127.0.0.1", saved.get("primaryHost").getAsString());
        // The port stays at its value in effect, 0, because "x" is not a number; the host and
        // timeout fields beside it are still saved.
        assertEquals(0, saved.get("primaryPort").getAsInt());
        assertEquals(2500, saved.get("connect_timeout_millis").getAsInt());

        view = openWorkerSettings(activity, "internalgps");
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutInternalGpsSettings).getVisibility());
        // Only the section for the worker's kind is shown; the camera section stays hidden for a
        // GPS worker.
        assertEquals(View.GONE, view.findViewById(R.id.layoutCameraSettings).getVisibility());
        type(view, R.id.etLocationInterval, "1234");
        assertEquals(1234, save(view, internal).get("locationUpdateIntervalMs").getAsInt());

        view = openWorkerSettings(activity, "sessioncoordinator");
        // The coordinator cannot be switched off, so its dialog hides the enable switch.
        assertEquals(View.GONE, view.findViewById(R.id.switchWorkerEnabled).getVisibility());
        ((SwitchMaterial) view.findViewById(R.id.switchFlatSessionFolder)).setChecked(true);
        assertTrue(save(view, coordinator).get("flatSessionFolder").getAsBoolean());

        // Both workers must be replaced by new, non-null instances; an unchanged reference means
        // no restart happened.
        waitFor("the camera and virtual camera workers restarted", () -> worker("camera0back") != null
                && worker("camera0back") != cameraWorker && worker("virtualcamera0") != null
                && worker("virtualcamera0") != virtualWorker);
    }

    @Test
    public void globalSettingsSaveEachChoiceAndAStorageChangeAsksForRestart() throws Exception {
        // Defaults are shown and compared below: the local endpoint on port 3000 and back camera
        // only.
        setting("global_settings.json", null);
        MainActivity activity = start();
        activity.findViewById(R.id.btnGlobalSettings).performClick();
        idle(500);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GlobalSettingsDialog");
        View view = fragment.requireView();
        assertEquals("http://localhost:3000", ((EditText) view.findViewById(R.id.etMmsEndpoint)).getText().toString());
        assertEquals("Back only", ((TextView) view.findViewById(R.id.actvLimitCameraDirection)).getText().toString());
        type(view, R.id.etMmsEndpoint, "http://127.0.0.1:3001");
        ((MaterialAutoCompleteTextView) view.findViewById(R.id.actvLimitCameraDirection)).setText("All cameras", false);
        ((SwitchMaterial) view.findViewById(R.id.switchTroubleshootLogging)).setChecked(true);

        // storage: a folder picked through the system's tree picker (the last choice)
        MaterialAutoCompleteTextView storage = view.findViewById(R.id.actvStorageVolume);
        // The last storage choice is the folder picked through the tree picker.
        int ssd = storage.getAdapter().getCount() - 1;
        // false turns off filtering, so setting the text does not narrow the dropdown's list.
        storage.setText(storage.getAdapter().getItem(ssd).toString(), false);
        // setText does not fire the item listener, so it is called directly with position and id
        // both set to the last index.
        storage.getOnItemClickListener().onItemClick(null, null, ssd, ssd);
        // The choice must open the system's document tree picker for a result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        String tree = "content://com.android.externalstorage.documents/tree/1234-ABCD%3AMMSdata";
        // Delivers the picked tree to the activity as RESULT_OK. The path label then shows the
        // volume and folder from the tree segment, with the escaped colon shown as ":".
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
        assertEquals("SSD: 1234-ABCD:MMSdata", ((TextView) view.findViewById(R.id.tvStoragePath)).getText().toString());

        ((MaterialToolbar) view.findViewById(R.id.toolbarGlobalSettings)).getMenu()
                .performIdentifierAction(R.id.action_save_global, 0);
        // Saving writes the file and then asks about the restart; idling lets both happen.
        idle(500);
        // Loads the file again from the config folder, so each choice is checked as saved, not as
        // held in memory.
        GlobalSettings saved = GlobalSettings.load(MultiCamApplication.getConfigDir());
        assertEquals("http://127.0.0.1:3001", saved.getMmsEndpoint());
        // "All cameras" is saved as the disabled camera limit.
        assertEquals(GlobalSettings.CAMERA_LIMIT_DISABLED, saved.getLimitCameraDirection());
        assertTrue(saved.isTroubleshootLoggingEnabled());
        assertEquals(tree, saved.getSafTreeUri());

        // The restart itself ends the process; only the question is followed here.
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) restart.findViewById(android.R.id.message)).getText().toString()
                .startsWith("The storage settings have changed."));
        // Declining the restart still closes the settings dialog: the fragment is no longer added.
        restart.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(fragment.isAdded());
    }

    @Test
    public void storageFallbackShowsTheBannerAndTheMisconfiguredDialog() throws Exception {
        setting("global_settings.json", "{\"storageVolumePath\": \"/dev/null/MMSdata\"}"); // cannot be created
        MainActivity activity = start();
        // A storage path that cannot be created makes the app record elsewhere and show the banner
        // at startup.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storageStatusBanner).getVisibility());
        String banner = ((TextView) activity.findViewById(R.id.storageStatusText)).getText().toString();
        // The banner names both the folder used and the configured path it replaced.
        assertTrue(banner, banner.startsWith("\u26A0 Storage fallback: recording to ")
                && banner.contains(" instead of /dev/null/MMSdata"));

        // The dialog shown at startup explains the configured path that failed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("The app was configured to record to:\n  /dev/null/MMSdata"));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Open Settings
        idle(500);
        // Opened from this dialog, the settings fragment is found under the tag "global_settings".
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("global_settings"));
    }

    /**
     * Looks at live child processes of the test JVM for one whose command line contains "logcat".
     * When the platform gives no command line, the empty Optional reads as "" and the process does
     * not count.
     */
    private static boolean logcatRunning() {
        return ProcessHandle.current().children().anyMatch(p -> p.isAlive()
                && p.info().commandLine().orElse("").contains("logcat"));
    }

    @Test
    public void troubleshootLoggingCapturesLogcatUntilTurnedOff() throws Exception {
        // Logging is switched on in the saved settings, so capture starts with the app.
        setting("global_settings.json", "{\"troubleshootLoggingEnabled\": true}");
        start();
        MultiCamApplication app = MultiCamApplication.getInstance();
        // Capture files go under logging/multicam inside the recordings folder in effect.
        File diagnostics = new File(app.getEffectiveRecordingsDir(), "logging/multicam");
        waitFor("the logcat file", () -> {
            // listFiles gives null while the folder does not exist yet, hence the null check.
            // Exactly one non-empty logcat_*.txt file means one capture ran and wrote output.
            File[] files = diagnostics.listFiles((dir, name) -> name.startsWith("logcat_") && name.endsWith(".txt"));
            return files != null && files.length == 1 && files[0].length() > 0;
        });
        assertTrue(logcatRunning());
        // Turning the setting off must end the capture process, not only stop writing to the file.
        app.applyTroubleshootLoggingSetting(false);
        waitFor("logcat to stop", () -> !logcatRunning());
    }

    @Test
    public void usbReceiverAttachedWhileRunningAddsItsGpsWorkerWithItsSettings() throws Exception {
        MainActivity activity = start();
        // The device is built with a vendor and product id that must be in the well-known list:
        // findByVidPid's result is dereferenced without a check.
        UsbDevice device = SerialGpsWorkerFactoryTest.ubloxDevice();
        // The worker id is "serial" followed by the device's internal identifier; its settings
        // file takes the same name.
        String id = "serial" + WellKnownUSBDevice.findByVidPid(device.getVendorId(), device.getProductId()).smd_internal_identifier;
        File file = setting(id + ".json", null);
        // Registers the device with permission granted, so the app may open it.
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // Delivers the attach intent to the running activity through onNewIntent, as when a device
        // is plugged in while the app is shown.
        controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // The settings file is already written when newIntent returns; the worker itself appears
        // later.
        assertTrue(file.exists());
        // Polls until the worker with that id is the serial GPS worker.
        waitFor("the serial GPS worker", () -> worker(id) instanceof AndroidSerialGpsWorker);
        // Lets the worker list refresh so the new row is shown.
        idle(2000);
        assertTrue(workerRows(activity).toString(), workerRows(activity).stream().anyMatch(r -> r.startsWith(id + " ")));

        IWorker before = worker(id);
        View view = openWorkerSettings(activity, id);
        // A serial GPS worker shows both its own section and the section common to GPS workers.
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutSerialGpsSettings).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutCommonGpsSettings).getVisibility());
        type(view, R.id.actBaudRate, "9600");
        type(view, R.id.etVendorId, "u-blox"); // not a number: keeps the saved id
        JsonObject saved = save(view, file);
        assertEquals(9600, saved.get("baudRate").getAsInt());
        // The vendor id stays the attached device's own.
        assertEquals(device.getVendorId(), saved.get("preferredVendorId").getAsInt());
        // The save must restart the serial worker: a new, non-null instance for the same id.
        waitFor("the serial worker restarted", () -> worker(id) != null && worker(id) != before);
    }
}
