/*
 * Test that WorkerRunnerManager.stop() ends its workers with auto-restart on: no rebuilt worker
 * and no hub threads left.
 */
package nl.zendefen.multicam.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.IWorkerFactory;
import nl.zendefen.mms.core.WorkerFixture;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WorkerRunnerManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stopEndsTheWorkersWithoutRebuildingThemAndClosesTheirHubs() throws Exception {
		int port;
		try(ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();	// closed again: the hub stays unreachable
		}
		List<IWorker> built = new CopyOnWriteArrayList<>();
		WorkerFixture.Config cfg = WorkerFixture.config("mgr1", tmp.getRoot());
		IWorkerFactory factory = new IWorkerFactory() {
			public IWorker createWorker() throws Exception {
				IWorker w = new WorkerFixture(cfg);
				built.add(w);
				return w;
			}
			public MMSConfiguration getMMSConfiguration() { return cfg; }
			public String getWorkerTypeName() { return "fixture"; }
		};
		WorkerRunnerManager manager = new WorkerRunnerManager();
		manager.start(List.of(factory), "http://127.0.0.1:" + port);
		for(int i = 0; i < 500 && (built.isEmpty() || !manager.isRunning()); i++)
			Thread.sleep(10);
		assertEquals(1, built.size());

		manager.stop();
		assertEquals(WorkerRunnerManager.ConnectionState.STOPPED, manager.getConnectionState());
		Thread.sleep(200);
		assertEquals("a stopped worker was built again", 1, built.size());
		for(Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(t.getName() + " still runs", t.getName().startsWith("SocketIO-Watchdog-mgr1"));
	}
}
