/*
 * Test of a worker against a loopback Socket.IO server standing for the MMS hub: registration,
 * broadcast_workers, start/stop, telemetry and preview over the wire.
 */
package nl.zendefen.mms.sio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.socket.engineio.server.EngineIoServer;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;
import nl.zendefen.core.utils.json.Json;
import nl.zendefen.mms.core.IHub;
import nl.zendefen.mms.core.WorkerFixture;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SocketIOHubTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final EngineIoServer engineIo = new EngineIoServer();
	private Server server;
	private final List<SocketIoSocket> workerSockets = new CopyOnWriteArrayList<>();
	private final List<JSONObject> telemetry = new CopyOnWriteArrayList<>();
	private final List<Object> previews = new CopyOnWriteArrayList<>();

	@Before
	public void startHub() throws Exception {
		new SocketIoServer(engineIo).namespace("/").on("connection", args -> {
			SocketIoSocket socket = (SocketIoSocket) args[0];
			socket.on("register", r -> {
				((SocketIoSocket.ReceivedByLocalAcknowledgementCallback) r[r.length - 1]).sendAcknowledgement(new JSONObject());
				socket.send("broadcast_workers", new JSONArray().put(r[0]));
				workerSockets.add(socket);
			});
			socket.on("worker_push_telemetry", r -> telemetry.add((JSONObject) r[0]));
			socket.on("worker_push_preview", r -> previews.add(((JSONObject) r[0]).opt("buffer")));
		});
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
				engineIo.handleRequest(req, resp);
			}
		});
		holder.setAsyncSupported(true);
		context.addServlet(holder, "/socket.io/*");
		server.setHandler(context);
		server.start();
	}

	@After
	public void stopHub() throws Exception {
		server.stop();
		engineIo.shutdown();
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for(int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(what, condition.getAsBoolean());
	}

	@Test
	public void workerRegistersIsCommandedAndReportsOverSocketIO() throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		WorkerFixture worker = new WorkerFixture(WorkerFixture.config("cam1", tmp.getRoot()));
		IHub hub = new SocketIOHubFactory("http://127.0.0.1:" + port).createHub(worker);
		worker.setHub(hub);
		Thread run = new Thread(() -> {
			try {
				worker.runWorker();
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		});
		run.start();
		try {
			await("registered and told of itself", () -> worker.calls.contains("join cam1"));
			assertEquals(List.of("registered", "join cam1"), worker.calls.subList(0, 2));

			SocketIoSocket socket = workerSockets.get(0);
			socket.send("start", new JSONObject().put("label", "run1").put("timestamp", "2024-05-01_10-00-00")
					.put("timestamp_utc", "2024-05-01T10:00:00Z"));
			socket.send("stop");
			await("recording started and stopped", () -> worker.calls.contains("stop run1"));
			assertTrue(worker.calls.contains("start run1 2024-05-01_10-00-00 2024-05-01T10:00:00Z"));

			await("telemetry", () -> !telemetry.isEmpty());
			Telemetry t = Telemetry.fromMap(Json.jsonToMap(telemetry.get(0)));
			assertEquals("cam1", t.getSourceWorkerId());
			assertEquals("true", t.getEntries().getByKey("Connected").getValue());
			assertEquals("SocketIO", t.getEntries().getByKey("Connected").getTabName());

			hub.sendPreview(ByteBuffer.wrap(new byte[] { 1, 2, -3 }), 3);
			await("preview", () -> !previews.isEmpty());
			assertEquals("[1,2,-3]", previews.get(0).toString());
		} finally {
			worker.stop();
			run.join(2000);
			hub.disconnect();
		}
	}
}
