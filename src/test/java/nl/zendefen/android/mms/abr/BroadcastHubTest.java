/*
 * Test of BroadcastHub's hello/acknowledge handshake with a receiver answering as the MMS bridge
 * app does, followed by registration and a delivered event.
 */
package nl.zendefen.android.mms.abr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import nl.zendefen.android.mms.abr.protocol.Message;
import nl.zendefen.android.mms.abr.protocol.MessageType;
import nl.zendefen.mms.core.IHub;
import nl.zendefen.mms.core.WorkerFixture;

/**
 * Every test here runs under Robolectric with a plain Application, so broadcasts, logcat and the
 * system clock are the simulated ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BroadcastHubTest {

	private static final String ACTION = "nl.zendefen.mms.event";
	/** Held by the bridge app; broadcasts without it are not taken. */
	private static final String PERMISSION = "nl.zendefen.mms.permission.EVENT";
	private static final int ASSIGNED_ID = 7;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<String> bridgeSaw = new CopyOnWriteArrayList<>();
	/**
	 * Cleared by the echo test, so echo requests go unanswered while the hello and register
	 * messages are still acknowledged.
	 */
	private volatile boolean bridgeAnswersEchoes = true;

	/** Answers as the MMS bridge app does: assigns a client id on hello and acknowledges flagged messages. */
	private void bridgeReceives(Context app, Intent intent) {
		Message m = new Message(intent);
		// Recorded before the flag check, so messages that ask for no acknowledgement are listed
		// too.
		bridgeSaw.add(m.getType() + (m.getMMSEventId() != null ? " " + m.getMMSEventId() : ""));
		if((m.getFlags() & Message.FLAG_REQUEST_ACKNOWLEDGEMENT) == 0)
			return;
		// Only echoes are dropped this way, which lets the handshake finish while the liveness
		// check fails.
		if(m.getType() == MessageType.MMS_ECHO && !bridgeAnswersEchoes)
			return;
		// The reply is sent with PERMISSION, as the genuine bridge would send it; the forged
		// delivery below leaves this out.
		Intent reply = new Intent(ACTION).setPackage(app.getPackageName());
		// The acknowledgement carries the assigned client id and the id of the message it answers.
		Message.buildAcknowledgement(reply, ASSIGNED_ID, m.getId());
		app.sendBroadcast(reply, PERMISSION);
	}

	@Test
	public void handshakeWithTheBridgeRegistersTheWorkerAndDeliversEvents() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Broadcasts the hub sends go to the bridge's package only, as on a phone
		Context hubSide = new ContextWrapper(app) {
			@Override
			public void sendBroadcast(Intent intent) {
				// Fails the test if any hub broadcast is aimed at a package other than the
				// bridge's.
				assertEquals("nl.zendefen.mms.bridge", intent.getPackage());
				bridgeReceives(app, intent);
			}
		};
		WorkerFixture worker = new WorkerFixture(WorkerFixture.config("cam1", tmp.getRoot()));
		IHub hub = new BroadcastHubFactory(hubSide, "nl.zendefen.mms.bridge").createHub(worker);
		try {
			// Polls for up to 500 × 10 ms = 5 s, because the handshake completes on other threads.
			for(int i = 0; i < 500 && !worker.calls.contains("registered"); i++)
				Thread.sleep(10);
			// Checks the exact list, so the hello must come before the register message and
			// nothing else may be sent in this window.
			assertEquals(List.of("MMS_HI", "MMS_DELIVER_MESSAGE register"), bridgeSaw);
			assertTrue(hub.getIsConnected());
			assertTrue(worker.calls.contains("registered"));

			// An app without the bridge's permission cannot start a recording
			HashMap<String, Object> start = new HashMap<>();
			start.put("label", "forged");
			Intent forged = new Intent(ACTION).setPackage(app.getPackageName());
			// Built like the genuine delivery but sent without PERMISSION. Message ids 99 and 100
			// keep the two deliveries distinct.
			Message.buildDelivery(forged, "start", ASSIGNED_ID, 99, false).setMMSEventData(start);
			app.sendBroadcast(forged);
			start.put("label", "run7");
			Intent deliver = new Intent(ACTION).setPackage(app.getPackageName());
			Message.buildDelivery(deliver, "start", ASSIGNED_ID, 100, false).setMMSEventData(start);
			app.sendBroadcast(deliver, PERMISSION);
			for(int i = 0; i < 500 && worker.calls.stream().noneMatch(c -> c.startsWith("start run7")); i++)
				Thread.sleep(10);
			assertTrue(worker.calls.toString(), worker.calls.stream().anyMatch(c -> c.startsWith("start run7")));
			// Checked only after run7 has arrived, even though the forged start was broadcast
			// first.
			assertTrue(worker.calls.toString(), worker.calls.stream().noneMatch(c -> c.startsWith("start forged")));
		} finally {
			// Runs even when an assertion fails, so neither the worker nor the hub outlives the
			// test.
			worker.stop();
			hub.disconnect();
		}
	}

	@Test
	public void hubKeepsCheckingTheBridgeAfterAMissedEcho() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Context hubSide = new ContextWrapper(app) {
			@Override
			public void sendBroadcast(Intent intent) {
				bridgeReceives(app, intent);
			}
		};
		// Set before the hub is built, so that even the first echo goes unanswered.
		bridgeAnswersEchoes = false;
		WorkerFixture worker = new WorkerFixture(WorkerFixture.config("cam1", tmp.getRoot()));
		// Built directly instead of through the factory, so the 1000 passed here sets the timeline
		// described below.
		BroadcastHub hub = new BroadcastHub(hubSide, worker, "nl.zendefen.mms.bridge", 1000, true);
		try {
			for(int i = 0; i < 500 && !worker.calls.contains("registered"); i++)
				Thread.sleep(10);
			assertTrue(hub.getIsConnected());
			// echo at 1 s goes unanswered, so at 2 s the hub reconnects; the next echo must follow
			for(int second = 1; second <= 4; second++) {
				// The simulated clock moves only when advanced by hand; the real 200 ms sleep
				// gives the hub's threads time to act on each step.
				ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
				Thread.sleep(200);
			}
			// At least two echoes are needed: the unanswered one and one sent after the reconnect.
			// A hub that stopped checking would leave only one.
			assertTrue(bridgeSaw.toString(), bridgeSaw.stream().filter("MMS_ECHO"::equals).count() >= 2);
		} finally {
			worker.stop();
			hub.disconnect();
		}
	}
}
