/*
 * Tests of the MMS worker framework's jobs (register, start/stop, settings, configuration files,
 * actions, telemetry, preview, log forwarding) through HubBase, WorkerBase and Encoder on a
 * loopback transport.
 */
package nl.zendefen.mms.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.mms.Recording;
import nl.zendefen.mms.core.protocol.datastructures.Setting;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.TelemetryEntry;
import nl.zendefen.mms.core.protocol.datastructures.WorkerRegistration;
import nl.zendefen.mms.core.protocol.enums.ActionDataFormat;
import nl.zendefen.mms.core.protocol.enums.ActionType;
import nl.zendefen.mms.core.protocol.enums.SettingType;
import nl.zendefen.mms.core.protocol.enums.SystemStatus;
import nl.zendefen.mms.core.protocol.enums.WorkerReturn;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WorkerHubTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private WorkerFixture worker;
	private LoopbackHub hub;

	/**
	 * Builds a mutable map from alternating keys and values; for example, map("a", 1, "b", 2)
	 * gives {a=1, b=2}. Keys must be strings, an odd count throws ArrayIndexOutOfBoundsException,
	 * and a repeated key keeps its last value.
	 */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for(int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@Before
	public void setUp() throws Exception {
		// The hub is given the worker and the worker is given the hub; both links are needed for
		// events to flow each way.
		worker = new WorkerFixture(WorkerFixture.config("cam1", tmp.getRoot()));
		hub = new LoopbackHub(worker);
		worker.setHub(hub);
	}

	@After
	public void tearDown() {
		worker.stop();
		hub.disconnect();
	}

	private void register(Map<String, Object> ackArg) {
		// A connect event makes the hub send register. The latest one is taken because reconnects
		// send it again, and its ack is called with ackArg as the hub's reply, which can carry
		// options such as log forwarding.
		hub.deliver("connect", null);
		LoopbackHub.Sent reg = hub.sent("register").get(hub.sent("register").size() - 1);
		reg.ack.callback(ackArg);
	}

	@Test
	public void registersAndLearnsTheOtherWorkers() {
		register(map());
		Map<String, Object> reg = hub.sent("register").get(0).map();
		assertEquals("cam1", new WorkerRegistration(reg).getId());
		// The type reported is the worker's sub type, "fixture".
		assertEquals("fixture", new WorkerRegistration(reg).getType());
		Map<String, Setting> settings = new HashMap<>();
		// Settings travel as a list of maps; indexing them by name lets each one be checked
		// regardless of order.
		for(Object s : (List<?>) reg.get(WorkerRegistration.KEY_SETTINGS)) {
			@SuppressWarnings("unchecked") Setting setting = Setting.fromMap((Map<String, Object>) s);
			settings.put(setting.getName(), setting);
		}
		assertEquals(SettingType.Range, settings.get("level").getParams().getType());
		// The IntAdapter's upper bound of 10 is reported as text.
		assertEquals("10", settings.get("level").getParams().getMax());
		assertEquals(SettingType.Option, settings.get("mode").getParams().getType());
		assertEquals("Fast", settings.get("mode").getParams().getValue());
		// correction_type is offered read-only, which is why a later attempt to change it is
		// refused.
		assertTrue(settings.get("correction_type").getParams().getIsReadOnly());
		assertTrue(worker.calls.contains("registered"));

		// Each broadcast lists all workers. The first adds cam1 itself and gps1; the second omits
		// gps1, so gps1 leaves.
		hub.deliver("broadcast_workers", List.of(map("id", "cam1", "type", "fixture"), map("id", "gps1", "type", "gps")));
		hub.deliver("broadcast_workers", List.of(map("id", "cam1", "type", "fixture")));
		assertEquals(List.of("registered", "join cam1", "join gps1", "leave gps1"), worker.calls);
		// Only cam1 is still known after gps1 left.
		assertArrayEquals(new String[] { "cam1" }, worker.getKnownWorkerIds());
		assertEquals("fixture", worker.getKnownWorkerInfo("cam1").getType());
	}

	@Test
	public void startAndStopReachTheRecordingWithLabelAndTimestamps() throws Exception {
		// stop carries no data and ends the running recording, which is why its call reports run1.
		hub.deliver("start", map("label", "run1", "timestamp", "2024-05-01_10-00-00", "timestamp_utc", "2024-05-01T10:00:00Z"));
		hub.deliver("stop", null);
		assertEquals(List.of("start run1 2024-05-01_10-00-00 2024-05-01T10:00:00Z", "stop run1"), worker.calls);
		// Each recording writes a manifest and a lever-arm file into the label's folder under the
		// root.
		File folder = new File(tmp.getRoot(), "GPS/Worker/run1");
		assertTrue(new File(folder, "manifest_cam1_run1.json").isFile());
		assertTrue(new File(folder, "leverarm_cam1.json").isFile());

		// A start the worker cannot carry out is reported as Critical telemetry followed by "stop"
		worker.cfg.setRecordingRoot("");
		// With an empty root the start fails: the first telemetry push is Critical and the worker
		// sends a single stop event.
		hub.deliver("start", map("label", "run2"));
		Telemetry t = Telemetry.fromMap(hub.sent("worker_push_telemetry").get(0).map());
		assertEquals(SystemStatus.Critical, t.getStatus());
		assertEquals(1, hub.sent("stop").size());
	}

	@Test
	public void aStartThatFailsInTheWorkerDoesNotBlockTheNextStart() throws Exception {
		// A one-element array lets the anonymous subclass read a flag that the test changes later.
		boolean[] fail = { true };
		WorkerFixture failing = new WorkerFixture(WorkerFixture.config("cam2", tmp.getRoot())) {
			@Override
			protected void startRecordingInternal(Recording recording) {
				// Throws before super is called, so the failed start leaves nothing in calls.
				if(fail[0]) throw new IllegalStateException("camera busy");
				super.startRecordingInternal(recording);
			}
		};
		LoopbackHub failingHub = new LoopbackHub(failing);
		failing.setHub(failingHub);
		try {
			failingHub.deliver("start", map("label", "run1"));
			// The failed start is answered with exactly one stop.
			assertEquals(1, failingHub.sent("stop").size());
			fail[0] = false;
			failingHub.deliver("start", map("label", "run2"));
			// Only run2 reached the recording, showing that the failed run1 left no state that
			// blocks the next start.
			assertEquals(1, failing.calls.size());
			assertTrue(failing.calls.get(0), failing.calls.get(0).startsWith("start run2 "));
		} finally {
			failing.stop();
			failingHub.disconnect();
		}
	}

	@Test
	public void settingsChangeThroughTheirAdaptersWithinRangeAndOptions() throws Exception {
		File cfgFile = tmp.newFile("cam1.json");
		// With a loaded file path set, accepted settings are saved back to that file.
		worker.cfg.setLoadedFilePath(cfgFile.getPath());
		// mode is given in lower case and still matches Slow; correction_x is one of the base
		// class's lever-arm settings.
		hub.deliver("worker_receive_setting", map("id", "cam1", "settings", List.of(
				map("setting", "level", "value", "7"), map("setting", "mode", "value", "slow"),
				map("setting", "correction_x", "value", "-0.25"))));
		assertEquals(7, worker.cfg.level);
		assertEquals(WorkerFixture.Mode.Slow, worker.cfg.mode);
		assertEquals(-0.25, worker.cfg.getCorrectionX(), 0.0);
		assertTrue(new String(Files.readAllBytes(cfgFile.toPath())).contains("\"level\": 7"));

		hub.deliver("worker_receive_setting", map("id", "cam1", "settings", List.of(
				map("setting", "level", "value", "11"), map("setting", "mode", "value", "Medium"),
				map("setting", "correction_type", "value", "x"), map("setting", "nope", "value", "1"))));
		// Four refusals: 11 exceeds the range 0 to 10, Medium is not a Mode, correction_type is
		// read-only and nope is unknown. All values keep their earlier state.
		assertEquals(7, worker.cfg.level);
		assertEquals(WorkerFixture.Mode.Slow, worker.cfg.mode);
		assertEquals("fixture", worker.cfg.getCorrectionType());
		Telemetry t = worker.telemetryNow();
		assertEquals(SystemStatus.Warning, t.getStatus());
		// Each refusal adds one line to the warning telemetry message, giving four lines.
		assertEquals(4, t.getMessage().split("\n").length);
	}

	@Test
	public void configurationUpdateWritesTheFileAndAnswers() throws Exception {
		File cfgFile = tmp.newFile("cam1.json");
		worker.cfg.setLoadedFilePath(cfgFile.getPath());
		// Two files: cam1.json names the worker's loaded file and is written verbatim, while
		// other.json matches nothing.
		hub.deliver("update_configuration", List.of(
				map("configuration_file", map("file_name", "cam1.json", "name", "cam1.json"), "contents", "{\"level\": 9}"),
				map("configuration_file", map("file_name", "other.json", "name", "other.json"), "contents", "{}")));
		assertEquals("{\"level\": 9}", new String(Files.readAllBytes(cfgFile.toPath())));
		Map<String, Object> resp = hub.sent("update_configuration_response").get(0).map();
		// The response names this worker and lists results in the order of the files: success
		// true, then false.
		assertEquals("cam1", resp.get("src_worker_id"));
		List<?> results = (List<?>) resp.get("results");
		assertEquals(true, ((Map<?, ?>) results.get(0)).get("success"));
		assertEquals(false, ((Map<?, ?>) results.get(1)).get("success"));
	}

	@Test
	public void actionRunsOnTheNamedDevice() {
		List<Object> got = new ArrayList<>();
		worker.mms_actions.add(new IAction() {
			public void execute(IReadOnlyIndexedCollection<String, Object> data) throws Exception {
				if(data.containsKey("fail")) throw new Exception("broken");
				got.add(data.getByKey("x"));
			}
			public String getId() { return "ping"; }
			public String getDisplayName() { return "Ping"; }
			public String getDescription() { return ""; }
			public ActionType getType() { return ActionType.Default; }
			public ActionDataFormat getFormat() { return null; }
			public String[] getAllowedUploadExtensions() { return new String[0]; }
			public boolean getShouldConfirm() { return false; }
		});
		// Three actions: ping addressed to cam1, ping addressed to no worker, and the unknown
		// event pong. Only the first two run, giving [1, 2].
		hub.deliver("action", map("event", "ping", "worker_id", "cam1", "x", 1));
		hub.deliver("action", map("event", "ping", "x", 2));
		hub.deliver("action", map("event", "pong", "x", 4));
		assertEquals(List.of(1, 2), got);
		// An action that throws is reported as Critical telemetry.
		hub.deliver("action", map("event", "ping", "fail", true));
		assertEquals(SystemStatus.Critical, Telemetry.fromMap(hub.sent("worker_push_telemetry").get(0).map()).getStatus());
	}

	@Test
	public void telemetryAndPreviewGoOutInTheReadersShapes() throws Exception {
		// runWorker blocks until stop, so it runs on its own thread.
		Thread run = new Thread(() -> {
			try {
				worker.runWorker();
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		});
		run.start();
		try {
			Thread.sleep(150);
			// After 150 ms, three times the telemetry interval of 50 set in config, there is still
			// no push, because registration has not been acknowledged.
			assertTrue("no telemetry before the registration is acknowledged", hub.sent("worker_push_telemetry").isEmpty());
			register(map());
			worker.scheduleTelemetryMessage("disk slow", SystemStatus.Warning, 60_000);
			// Reads the second push: one may go out before the scheduled message is set, and the
			// second must carry it.
			Telemetry t = Telemetry.fromMap(hub.await("worker_push_telemetry", 2).map());
			assertEquals("cam1", t.getSourceWorkerId());
			assertEquals(SystemStatus.Warning, t.getStatus());
			assertEquals("disk slow", t.getMessage());
			TelemetryEntry root = t.getEntries().getByKey("Root path");
			assertEquals(tmp.getRoot().getPath(), root.getValue());
			// The Connected entry comes from LoopbackHub.getHubTelemetry, which files it under the
			// Loopback tab.
			assertEquals("Loopback", t.getEntries().getByKey("Connected").getTabName());

			assertFalse(worker.getShouldSendPreview());
			// At 5 fps, frames are at least 1000 / 5 = 200 ms apart.
			hub.deliver("start_preview", map("resolution", map("width", "640", "height", "480"), "fps", "5"));
			assertTrue(worker.getShouldSendPreview());
			// Only the first 3 of the 4 bytes are sent, as the length argument says.
			worker.sendPreview(ByteBuffer.wrap(new byte[] { 1, 2, 3, 4 }), 3);
			assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) hub.sent("worker_push_preview").get(0).map().get("buffer"));
			assertFalse("next frame only after 1/fps", worker.getShouldSendPreview());
			// 220 ms exceeds the 200 ms frame gap, so the next frame is due.
			Thread.sleep(220);
			assertTrue(worker.getShouldSendPreview());
			hub.deliver("stop_preview", null);
			assertFalse(worker.getShouldSendPreview());
		} finally {
			worker.stop();
			// The worker thread must end within 2 s of stop.
			run.join(2000);
		}
		assertFalse(run.isAlive());
	}

	@Test
	public void logLinesAreForwardedAndResentWithoutAnAck() throws Exception {
		// The registration ack turns on log forwarding on event worker_log, from info level up.
		register(map("log_forwarding", map("event", "worker_log", "remote", true, "min_level", "info")));
		Logger.info("Fixture", "first line");
		LoopbackHub.Sent batch = hub.await("worker_log", 1);
		assertEquals("cam1", batch.map().get("id"));
		assertTrue(batch.map().get("lines").toString().contains("first line"));

		// Not acknowledged: a reconnect puts the batch back and it goes out again
		hub.deliver("disconnect", "transport close");
		register(map("log_forwarding", map("event", "worker_log", "remote", true)));
		LoopbackHub.Sent again = hub.await("worker_log", 2);
		// The same sequence number shows the resent batch is the same batch, not a new one.
		assertEquals(batch.map().get("seq"), again.map().get("seq"));
		assertTrue(again.map().get("lines").toString().contains("first line"));

		// Acknowledging with stop true ends forwarding.
		again.ack.callback(map("stop", true));
		Logger.info("Fixture", "after stop");
		// After 1200 ms no further batch has gone out, so the count stays at 2 even though a new
		// line was logged.
		Thread.sleep(1200);
		assertEquals(2, hub.sent("worker_log").size());
	}
}
