/*
 * A whole run of the app, started from its screen against the MMS hub stand-in
 * (stubs/hub/hub.js, run here with node on a free loopback port and typed at through its standard
 * input): every worker registers and shows connected, telemetry and previews reach the hub,
 * settings and a configuration file pushed from the hub are applied, a hub `start`/`stop` makes
 * one session folder whose manifest goes recording -> paused (the screen's pause test) ->
 * recording -> stopping -> completed, a client connected through SocketIOHubClientConnection
 * starts and stops a recording and receives telemetry, log lines are forwarded when
 * MMS_LOG_FORWARDING or HUB_LOG_FORWARDING asks, and the workers register again after the hub
 * goes away and comes back.
 */
package nl.zendefen.multicam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.socket.client.Manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import nl.zendefen.mms.core.WorkerRunner;
import nl.zendefen.mms.core.client.ClientBase;
import nl.zendefen.mms.core.client.IClientConnection;
import nl.zendefen.mms.core.client.socketio.SocketIOHubClientConnection;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.gps.GpsRtkStatusIndication;
import nl.zendefen.mms.gpsworker.GpsWorkerTestSupport;
import nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.LoopbackReplayer;
import nl.zendefen.multicam.ui.MainActivity;
import nl.zendefen.multicam.ui.MainActivityTest;

/**
 * Runs the whole app under Robolectric against a node hub script started as a child process. The
 * hub is steered by commands typed on its stdin and checked through its stdout lines. The app is
 * driven through MainActivity and observed through its views, the session manifests it writes, and
 * a Socket.IO client of its own. Config files are kept before they are overwritten and restored in
 * tearDown, which also releases the app, the activity, the hub and the NMEA replayer. The single
 * test is sequential: each step's waits rely on state the earlier steps left behind.
 */
@RunWith(RobolectricTestRunner.class)
public class WholeRunTest extends MultiCamHost.AppScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every config file the test writes or the app may change; each one is kept by setting(name,
     * null) before any is written, so restoreSettings can put all of them back.
     */
    private static final String[] TOUCHED = {"global_settings.json", "camera0back.json", "virtualcamera0.json",
            "tcpgps.json", "internalgps.json", "sessioncoordinator.json"};
    /**
     * Each field stays null until its step runs, which is what tearDown checks before releasing it
     * after a failure part-way through.
     */
    private Hub hub;
    private ActivityController<MainActivity> controller;
    private LoopbackReplayer receiver;
    private IClientConnection clientConnection;

    /** The node hub stand-in: commands typed on its stdin, every stdout line kept. */
    private static final class Hub {
        final Process process;
        /**
         * The reader thread appends to this list while the test thread polls it, hence the
         * copy-on-write list.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        Hub(int port, String... env) throws Exception {
            // Merging stderr into stdout lets the one reader thread drain both, so the child
            // cannot block on a full error pipe and its errors also land in lines.
            ProcessBuilder pb = new ProcessBuilder("node", "stubs/hub/hub.js", "--port", Integer.toString(port))
                    .redirectErrorStream(true);
            // Each name given is set to 1 in the child's environment; the test uses this for
            // options such as HUB_VERBOSE and HUB_LOG_FORWARDING.
            for (String name : env) pb.environment().put(name, "1");
            process = pb.start();
            // The reader ends at end of stream when the process exits; as a daemon it cannot keep
            // the JVM alive if a hub is left running.
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = r.readLine()) != null; ) lines.add(line);
                } catch (IOException ended) {
                    // the hub was stopped
                }
            }, "hub-stdout");
            reader.setDaemon(true);
            reader.start();
            // If the listening line never appears, the process is killed before rethrowing,
            // because the caller never receives a Hub it could stop.
            try {
                await(0, "the hub listening", "MMS hub stand-in listening");
            } catch (AssertionError notListening) {
                process.destroyForcibly();
                throw notListening;
            }
        }

        void type(String command) throws IOException {
            OutputStream in = process.getOutputStream();
            // Flushing pushes the line through the pipe at once, so the script acts on the command
            // now.
            in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
        }

        /** Waits for a line from index `from` on containing every part; returns its index. */
        int await(int from, String what, String... parts) throws InterruptedException {
            // A one-element array is used because the lambda cannot assign a local; it stays -1
            // only if waitFor returns without a match, which its timeout assertion prevents.
            int[] found = {-1};
            waitFor(what + " in the hub's output", () -> {
                // Starting at `from` lets callers skip lines printed before a mark, so an earlier
                // line cannot satisfy a wait meant for a later event.
                for (int i = from; i < lines.size(); i++) {
                    String line = lines.get(i);
                    if (Stream.of(parts).allMatch(line::contains)) {
                        found[0] = i;
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        void stop() throws InterruptedException {
            process.destroy();
            // destroy asks the process to end; if it is still alive after 5 s it is killed
            // forcibly and awaited, so the port is free for a new Hub.
            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        }
    }

    /** A client of the hub: what it is told. */
    private static final class Client extends ClientBase {
        /**
         * The field is volatile so the test thread's polling sees the connection that
         * setHubConnection stores, which may happen on another thread.
         */
        volatile IClientConnection connection;
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<String> telemetryFrom = new CopyOnWriteArrayList<>();

        /**
         * Events are kept as "start <label>" or "stop <label>", so the test can match them by
         * label.
         */
        @Override protected void startRecordingInternal(RecordingParameters params) { events.add("start " + params.getLabel()); }
        @Override protected void stopRecordingInternal(RecordingParameters params) { events.add("stop " + params.getLabel()); }
        @Override public void setHubConnection(IClientConnection connection) { this.connection = connection; }
        @Override public void pushRTKStatus(GpsRtkStatusIndication status) { }
        /**
         * Only the source worker id is kept; the test later checks which workers reported and
         * counts the reports from internalgps.
         */
        @Override public void pushTelemetry(Telemetry telemetry) { telemetryFrom.add(telemetry.getSourceWorkerId()); }
    }

    private static void idle(long ms) {
        // Advances the main looper by ms of simulated time, running the app's posted UI work while
        // the test thread waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Checks the condition before the first sleep, so a condition that is already true returns
        // at once. Otherwise it advances 50 ms of wall time and 50 ms of looper time per round and
        // fails with the description after 30 s.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(50);
        }
    }

    private static List<String> workerIds() {
        List<String> ids = new ArrayList<>();
        // The ids come from the running app's worker contexts, so they are the workers it actually
        // built from the config files.
        for (WorkerRunner.WorkerRunnerContext ctx
                : MultiCamApplication.getInstance().getWorkerRunnerManager().getWorkerContexts()) {
            ids.add(ctx.getWorkerFactory().getMMSConfiguration().getMMSWorkerId());
        }
        return ids;
    }

    private static JsonObject read(File file) {
        // Any read or parse failure gives null, since a manifest polled during a run may be absent
        // or half-written; callers treat null as not ready yet.
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception notYetWritten) {
            return null;
        }
    }

    private static String status(File manifest) {
        JsonObject m = read(manifest);
        // With null the equals checks in the waits simply fail and poll again.
        return m == null ? null : m.get("session_status").getAsString();
    }

    private static List<String> files(File dir) throws IOException {
        // Relative paths of every regular file under dir, sorted, so assertions can check both the
        // nested and the flat session layout by path.
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            return walk.filter(Files::isRegularFile).map(p -> dir.toPath().relativize(p).toString()).sorted()
                    .collect(Collectors.toList());
        }
    }

    /** Every worker row and the connect button show CONNECTED (the internal GPS fed a fix first). */
    private static BooleanSupplier allConnected(MainActivity activity, List<String> ids) {
        LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        return () -> {
            // A GGA is fed to the shadow LocationManager on every poll, as the javadoc says the
            // internal GPS needs a fix; the 500 ms idle then lets the rows update.
            shadowOf(location).simulateNmeaMessage(GpsWorkerTestSupport.GGA, System.currentTimeMillis());
            idle(500);
            List<String> rows = MainActivityTest.workerRows(activity);
            // Requiring as many rows as workers keeps an empty or short list from passing the
            // allMatch.
            return rows.size() == ids.size() && rows.stream().allMatch(r -> r.endsWith(" CONNECTED"))
                    && "CONNECTED".contentEquals(((TextView) activity.findViewById(R.id.btnMmsConnect)).getText());
        };
    }

    /** A "key":"value" of the JSON printed in a hub line. */
    private static String field(String line, String key) {
        // Matches only quoted string values without embedded quotes: for "timestamp":"abc" it
        // returns abc, and it fails the test when the key is absent.
        Matcher m = Pattern.compile("\"" + key + "\":\"([^\"]*)\"").matcher(line);
        assertTrue(line, m.find());
        return m.group(1);
    }

    @After
    public void tearDown() throws Exception {
        // The property is cleared first so later tests do not start with log forwarding on; every
        // release below is guarded because a failed step may have left its field unset.
        System.clearProperty("MMS_LOG_FORWARDING");
        if (clientConnection != null) clientConnection.disconnect();
        MultiCamApplication app = MultiCamApplication.getInstance();
        if (app != null && app.isInitialized()) app.shutdown();
        if (controller != null) controller.pause().stop().destroy();
        if (hub != null) hub.stop();
        if (receiver != null) receiver.close();
        // Restoring comes last, after the app that may rewrite these config files has shut down.
        restoreSettings();
    }

    @Test
    public void wholeRunThroughTheHubStandIn() throws Exception {
        // The same port is reused when the hub is restarted near the end, so the endpoint written
        // into global_settings.json stays valid.
        int port = GpsWorkerTestSupport.freePort();
        hub = new Hub(port, "HUB_VERBOSE");
        String endpoint = "http://127.0.0.1:" + port;
        File recordings = tmp.newFolder("MMSdata");
        // The replayer plays GGA plus RMC on loopback; its port goes into tcpgps.json below.
        receiver = new LoopbackReplayer(GpsWorkerTestSupport.GGA + GpsWorkerTestSupport.RMC);
        // All touched files are kept before any is written, including ones only the app changes,
        // such as internalgps.json through the hub's config command.
        for (String name : TOUCHED) setting(name, null);
        setting("global_settings.json", "{\"mmsEndpoint\": \"" + endpoint + "\", \"storageVolumePath\": \""
                + recordings.getAbsolutePath() + "\"}");
        setting("camera0back.json", "{\"enabled\": true}");
        setting("tcpgps.json", "{\"networkTransport\": \"SYSTEM_DEFAULT\", \"primaryHost\": \"127.0.0.1\", \"primaryPort\": "
                + receiver.getPort() + ", \"nmea_systimesync_enable\": false}");

        // The app starts from its screen; every worker it builds registers and shows connected.
        MultiCamHost.preparePhone();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        List<String> ids = workerIds();
        // The set of five workers comes from the config files; this count is what the hub's start
        // line `-> 5 worker(s)` is later checked against.
        assertEquals(Set.of("camera0back", "virtualcamera0", "tcpgps", "internalgps", "sessioncoordinator"), Set.copyOf(ids));
        for (String id : ids) hub.await(0, id + " registered", "register worker '" + id + "'");
        waitFor("every worker row and the connect button to show CONNECTED", allConnected(activity, ids));

        // Telemetry of every worker reaches the hub; previews come while asked, as JPEG byte arrays.
        int mark = hub.lines.size();
        for (String id : ids) hub.await(mark, "telemetry of " + id, "telemetry '" + id + "'");
        hub.type("preview camera0back");
        String preview = hub.lines.get(hub.await(mark, "a camera preview", "preview 'camera0back'"));
        // The preview line ends in "<n> bytes"; the regex keeps n, which must be positive.
        assertTrue(preview, Integer.parseInt(preview.replaceAll(".* (\\d+) bytes$", "$1")) > 0);
        hub.type("nopreview camera0back");

        // A setting and a configuration file pushed from the hub are applied and answered.
        hub.type("set camera0back camera_target_fps 15");
        // The applied value is read back from the camera's telemetry text rather than taken from a
        // reply to the set command.
        hub.await(mark, "the new frame rate in the camera's telemetry", "'camera0back' Camera | Target FPS = 15");
        String internalGps = "{\"locationUpdateIntervalMs\": 1234}";
        hub.type("config internalgps internalgps.json " + internalGps);
        hub.await(mark, "the configuration answer", "configuration response 'internalgps'", "\"success\":true");
        // The pushed JSON must land byte for byte in the config folder.
        assertEquals(internalGps, new String(Files.readAllBytes(new File(MultiCamApplication.getConfigDir(),
                "internalgps.json").toPath()), StandardCharsets.UTF_8));

        // `start` makes one session folder, every worker given the same label and timestamps; the
        // pause test from the screen shows in the session manifest; `stop` completes it.
        hub.type("start run1");
        // This line holds the timestamps sent to the workers; both the session manifest and the
        // camera's timing manifest are checked against them later.
        String start = hub.lines.get(hub.await(mark, "the start command", "start {", "-> 5 worker(s)"));
        File session = new File(recordings, "run1");
        File manifest = new File(session, "session_manifest.json");
        waitFor("the session manifest", () -> "recording".equals(status(manifest)));
        hub.await(mark, "the camera recording", "'camera0back' Camera | Recording = true");
        // The first preview cell is taken once; the waits below read its recording dot and
        // frame-count views as the recording starts and stops.
        View cell = ((RecyclerView) activity.findViewById(R.id.rvCameraPreviews)).getChildAt(0);
        waitFor("the recording dot and frame count in the camera's cell", () -> cell.findViewById(R.id.viewRecordingDot)
                .getVisibility() == View.VISIBLE && ((TextView) cell.findViewById(R.id.tvFrameCount)).getText().toString().startsWith("F:"));
        // The first click pauses and the second resumes; the wait on the manifest between them
        // means the resume only happens once the pause is recorded.
        activity.findViewById(R.id.btnPauseTest).performClick();
        waitFor("the pause in the manifest", () -> "paused".equals(status(manifest)));
        activity.findViewById(R.id.btnPauseTest).performClick();
        waitFor("the resume in the manifest", () -> "recording".equals(status(manifest)));
        JsonObject pause = read(manifest).getAsJsonArray("pause_events").get(0).getAsJsonObject();
        // Equal values pass, which covers a pause and resume that fall in the same millisecond.
        assertTrue(pause.toString(), pause.get("resume_system_ms").getAsLong() >= pause.get("pause_system_ms").getAsLong());
        Thread.sleep(1000);
        hub.type("stop sessioncoordinator"); // first, so the other workers' stop reports are still to come
        waitFor("the stopping manifest", () -> "stopping".equals(status(manifest)));
        hub.type("stop");
        waitFor("the completed manifest", () -> "completed".equals(status(manifest)));
        waitFor("the cell without its recording dot", () -> cell.findViewById(R.id.viewRecordingDot).getVisibility() == View.GONE);
        JsonObject done = read(manifest);
        assertEquals(field(start, "timestamp"), done.get("mms_timestamp").getAsString());
        assertEquals(field(start, "timestamp_utc"), done.get("mms_timestamp_utc").getAsString());
        Set<String> reported = new HashSet<>();
        done.getAsJsonArray("workers").forEach(w -> reported.add(w.getAsJsonObject().get("worker_id").getAsString()
                + " " + w.getAsJsonObject().get("status").getAsString()));
        assertEquals(ids.stream().map(id -> id + " completed").collect(Collectors.toSet()), reported);
        // The back camera writes into HW_0_BACK with its own timing manifest, which must carry the
        // same start timestamps and the one pause made above.
        JsonObject camera = read(new File(session, "HW_0_BACK/timing_manifest_camera0back.json"));
        assertEquals(field(start, "timestamp"), camera.get("mms_rec_timestamp").getAsString());
        assertEquals(field(start, "timestamp_utc"), camera.get("mms_rec_timestamp_utc").getAsString());
        assertEquals(1, camera.getAsJsonArray("pause_events").size());
        List<String> run1 = files(session);
        assertTrue(run1.toString(), run1.contains("session.log"));
        assertTrue(run1.toString(), run1.stream().anyMatch(f -> f.startsWith("HW_0_BACK/") && f.endsWith(".mp4")));
        // The GPS file name is the label joined to the start timestamp, which ties the NMEA log to
        // this session.
        assertTrue(run1.toString(), run1.contains("GPS/run1_" + field(start, "timestamp") + ".nmea"));
        // Apart from the logging folder only run1 may exist, so the start command made exactly one
        // session folder.
        assertEquals(List.of("run1"), List.of(recordings.list((dir, name) -> !name.equals("logging"))));

        // The coordinator's flat-folder switch, then a client starts and stops a recording and
        // receives every worker's telemetry.
        hub.type("set sessioncoordinator session_flat_folder On");
        Client client = new Client();
        Manager.Options options = new Manager.Options();
        clientConnection = new SocketIOHubClientConnection(client, new Manager(URI.create(endpoint), options), options);
        // Registration is seen once setHubConnection has stored the connection.
        waitFor("the client's registration", () -> client.connection != null);
        client.connection.startRecording(new RecordingParameters(Map.of(RecordingParameters.KEY_LABEL, "run2",
                RecordingParameters.KEY_TIMESTAMP, "2024-05-01_10-00-00", RecordingParameters.KEY_TIMESTAMP_UTC,
                "2024-05-01T10:00:00.000Z")));
        File manifest2 = new File(recordings, "run2/session_manifest.json");
        // The three conditions are the manifest state, the client's own start event and telemetry
        // from every worker id.
        waitFor("the client's recording and telemetry", () -> "recording".equals(status(manifest2))
                && client.events.contains("start run2") && client.telemetryFrom.containsAll(ids));
        Thread.sleep(1000);
        client.connection.stopRecording();
        waitFor("the client's recording to complete", () -> "completed".equals(status(manifest2))
                && client.events.contains("stop run2"));
        // Each report relayed since the client registered reaches it once.
        int registered = hub.await(0, "the client's registration", "register client");
        // A snapshot, so the count is taken over a fixed list while the reader thread keeps
        // appending.
        List<String> out = new ArrayList<>(hub.lines);
        long relayed = out.subList(registered, out.size()).stream().filter(l -> l.contains("telemetry 'internalgps'")).count();
        long received = client.telemetryFrom.stream().filter("internalgps"::equals).count();
        // The client may trail the hub by up to two reports still in flight, but may never exceed
        // it: with 12 relayed, 10 to 12 received passes and 13 fails.
        assertTrue(received + " of " + relayed, received <= relayed && received >= relayed - 2);
        List<String> run2 = files(new File(recordings, "run2"));
        assertTrue("flat: the video lies in the session folder itself " + run2,
                run2.stream().anyMatch(f -> !f.contains("/") && f.endsWith(".mp4")));
        hub.type("set sessioncoordinator session_flat_folder Off");

        // MMS_LOG_FORWARDING on a rebuilt worker forwards the log lines.
        System.setProperty("MMS_LOG_FORWARDING", "on");
        mark = hub.lines.size();
        hub.type("shutdown sessioncoordinator");
        hub.await(mark, "the coordinator's forwarded log lines", "log 'sessioncoordinator'");
        System.clearProperty("MMS_LOG_FORWARDING");
        // internalgps was built before the property was set, so no log lines of its own may reach
        // the hub.
        assertFalse(hub.lines.stream().anyMatch(l -> l.contains("log 'internalgps'")));

        // The hub goes away and comes back asking for log lines: every worker registers again.
        hub.stop();
        TextView connect = activity.findViewById(R.id.btnMmsConnect);
        // Waiting for the disconnect first makes sure the later CONNECTED comes from a new
        // registration and not the old one.
        waitFor("the screen to show the hub gone", () -> !"CONNECTED".contentEquals(connect.getText()));
        // HUB_LOG_FORWARDING makes the restarted hub ask for log lines, so internalgps now
        // forwards without the system property.
        hub = new Hub(port, "HUB_LOG_FORWARDING");
        // A new Hub starts with an empty line list, so searching from 0 only finds lines printed
        // since the restart.
        for (String id : ids) hub.await(0, id + " registered again", "register worker '" + id + "'");
        hub.await(0, "forwarded log lines", "log 'internalgps'");
        waitFor("every worker row and the connect button to show CONNECTED again", allConnected(activity, ids));
    }
}
