/*
 * Tests that WorkerRunner rebuilds a worker that asks for a restart and ends one that is stopped,
 * closing its hub, also when the stop comes during a restart delay.
 */
package nl.zendefen.mms.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.core.protocol.enums.WorkerReturn;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WorkerRunnerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every worker the factory builds, in build order. Workers are created off the test thread
	 * while the test polls this list, so it is a copy-on-write list. JUnit makes a new test
	 * instance per test method, so each test starts with both lists empty.
	 */
	private final List<WorkerFixture> workers = new CopyOnWriteArrayList<>();
	/**
	 * One hub per createHub call, in order; the tests read index 0 as the first worker's hub and
	 * index 1 as the second's.
	 */
	private final List<LoopbackHub> hubs = new CopyOnWriteArrayList<>();

	/**
	 * With firstAsksRestart, the first worker built returns REQUESTS_RESTART from its loop; every
	 * later one keeps WorkerFixture's default loop result.
	 */
	private IWorkerFactory factory(boolean firstAsksRestart) {
		return new IWorkerFactory() {
			public IWorker createWorker() throws Exception {
				WorkerFixture w = new WorkerFixture(WorkerFixture.config("w", tmp.getRoot()));
				// The list is checked before the add below, so this holds only on the very first
				// call.
				if(firstAsksRestart && workers.isEmpty())
					w.loopResult = WorkerReturn.REQUESTS_RESTART;
				workers.add(w);
				return w;
			}
			public MMSConfiguration getMMSConfiguration() { return null; }
			public String getWorkerTypeName() { return "fixture"; }
		};
	}

	private final IHubFactory hubFactory = new IHubFactory() {
		public IHub createHub(IWorker worker) {
			LoopbackHub h = new LoopbackHub(worker);
			hubs.add(h);
			return h;
		}
		public String getHubTypeName() { return "loopback"; }
	};

	/**
	 * Calls stop on a daemon thread and waits at most millis for it, so a stop that blocks fails
	 * the assertion instead of hanging the test. Being a daemon, a stuck stopper cannot keep the
	 * JVM alive.
	 */
	private static void stopWithin(WorkerRunner.WorkerRunnerContext ctx, long millis) throws InterruptedException {
		Thread stopper = new Thread(() -> {
			try {
				ctx.stop();
			} catch(Exception e) {
				// An exception ends only the stopper thread; the isRunning assertion below still
				// decides the outcome.
				throw new RuntimeException(e);
			}
		});
		stopper.setDaemon(true);
		stopper.start();
		stopper.join(millis);
		// Checked whether or not the join timed out.
		assertFalse("the context is still running", ctx.isRunning());
	}

	@Test
	public void restartsAWorkerThatAsksAndStopsOneThatIsStopped() throws Exception {
		WorkerRunner runner = new WorkerRunner();
		WorkerRunner.WorkerRunnerContext ctx = runner.newWorker(factory(true), hubFactory, new WorkerRunner.WorkerRunnerConfiguration());
		// Polls for up to 500 × 10 ms = 5 s, until a second worker exists and is the one the
		// context currently runs.
		for(int i = 0; i < 500 && (workers.size() < 2 || ctx.getWorker() != workers.get(1)); i++)
			Thread.sleep(10);
		// Exactly two, because the second worker does not ask for a restart.
		assertEquals(2, workers.size());
		// the first worker's hub was unregistered and closed before the second was built
		assertFalse(hubs.get(0).connected);
		assertEquals(1, hubs.get(0).sent("unregister").size());

		// The restart request turned auto-restart on; a stop must still end the context for good
		stopWithin(ctx, 2000);
		// Leaves time for an unwanted restart to build a third worker, which the next assertion
		// would catch.
		Thread.sleep(100);
		assertEquals(2, workers.size());
		assertFalse(hubs.get(1).connected);
		assertEquals(1, hubs.get(1).sent("unregister").size());
	}

	@Test
	public void stopDuringTheRestartDelayStillClosesTheHub() throws Exception {
		AtomicInteger attempts = new AtomicInteger();
		IWorkerFactory crashing = new IWorkerFactory() {
			public IWorker createWorker() throws Exception {
				attempts.incrementAndGet();
				return new WorkerFixture(WorkerFixture.config("w", tmp.getRoot())) {
					@Override
					protected WorkerReturn onLoopInternal() {
						throw new IllegalStateException("camera lost");
					}
				};
			}
			public MMSConfiguration getMMSConfiguration() { return null; }
			public String getWorkerTypeName() { return "crashing"; }
		};
		WorkerRunner.WorkerRunnerConfiguration conf = new WorkerRunner.WorkerRunnerConfiguration();
		// Every worker's loop throws, so auto-restart puts the runner into its 5 s delay; the stop
		// must end the context within 2 s, well before that delay would build a second worker.
		conf.worker_autorestart = true;
		conf.worker_autorestart_delay_millis = 5000;
		WorkerRunner.WorkerRunnerContext ctx = new WorkerRunner().newWorker(crashing, hubFactory, conf);
		// Lets the first worker start, crash and the runner enter the restart delay.
		Thread.sleep(300);
		stopWithin(ctx, 2000);
		// One attempt proves no replacement was built before or after the stop.
		assertEquals(1, attempts.get());
		assertFalse(hubs.get(0).connected);
		assertEquals(1, hubs.get(0).sent("unregister").size());
	}
}
