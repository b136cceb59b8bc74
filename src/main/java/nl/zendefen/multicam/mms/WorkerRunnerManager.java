/*
 * Runs one MMS WorkerRunner on a background daemon thread, giving every registered worker factory
 * its own Socket.IO hub to the same endpoint. start registers the factories and launches the
 * thread, and stop closes TCP GPS factories, stops the runner and waits for the thread. addWorker,
 * hasWorker and requestWorkerRestart act on the contexts collected in between. A worker whose
 * configuration names the broadcast transport gets a BroadcastHub to the MMS bridge instead.
 * Connection state moves STOPPED → STARTING → RUNNING → STOPPED, and each change is pushed to an
 * optional listener on whichever thread makes the change.
 */
package nl.zendefen.multicam.mms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.zendefen.android.mms.abr.BroadcastHubFactory;
import nl.zendefen.core.Logger;
import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.configuration.enums.TransportType;
import nl.zendefen.mms.core.IHubFactory;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.IWorkerFactory;
import nl.zendefen.mms.core.WorkerRunner;
import nl.zendefen.mms.sio.SocketIOHubFactory;
import nl.zendefen.multicam.MultiCamApplication;

/**
 * Manages the {@link WorkerRunner} which connects workers to the MMS server
 * via individual Socket.IO connections.
 */
public class WorkerRunnerManager {

    private static final String LOG_TAG = "WorkerRunnerManager";

    /**
     * Replaced on each start and nulled by stop; addWorker treats null as "not running".
     */
    private WorkerRunner runner;
    private Thread runnerThread;
    /**
     * One context per registered factory, in registration order; cleared on start and stop, and
     * searched by MMS worker id.
     */
    private final List<WorkerRunner.WorkerRunnerContext> contexts = new ArrayList<>();
    /**
     * Remembered so workers added later connect to the same endpoint as those registered at start.
     */
    private String mmsEndpoint;

    // -------------------------------------------------------------------------
    // Connection state
    // -------------------------------------------------------------------------

    public enum ConnectionState { STOPPED, STARTING, RUNNING, ERROR }

    public interface WorkerManagerListener {
        void onConnectionStateChanged(ConnectionState state);
    }

    /**
     * Volatile because the runner thread writes it while callers read it from other threads.
     */
    private volatile ConnectionState connectionState = ConnectionState.STOPPED;
    private volatile WorkerManagerListener listener;

    /**
     * Start the WorkerRunner with the given worker factories.
     *
     * @param factories   list of worker factories to register
     * @param mmsEndpoint the MMS server URL
     */
    public void start(List<IWorkerFactory> factories, String mmsEndpoint) {
        // Only STOPPED or ERROR allow a new start, so a second start call while running is ignored
        // rather than creating a second runner.
        if (connectionState == ConnectionState.STARTING || connectionState == ConnectionState.RUNNING) {
            Logger.warning(LOG_TAG, "Already started or starting");
            return;
        }
        if (factories == null || factories.isEmpty()) {
            Logger.warning(LOG_TAG, "No worker factories provided, nothing to start");
            return;
        }

        setConnectionState(ConnectionState.STARTING);
        Logger.info(LOG_TAG, "Starting with " + factories.size() + " worker(s) at endpoint: " + mmsEndpoint);
        this.mmsEndpoint = mmsEndpoint;

        runner = new WorkerRunner();
        // The runner keeps going until stop is called, instead of exiting on its own.
        runner.setExitStyle(WorkerRunner.ExitStyle.ManualExitOnly);
        contexts.clear();

        WorkerRunner.WorkerRunnerConfiguration config = new WorkerRunner.WorkerRunnerConfiguration();
        // Workers that end are recreated from their factory after 5 s; requestWorkerRestart relies
        // on this.
        config.worker_autorestart = true;
        config.worker_autorestart_delay_millis = 5000;

        for (IWorkerFactory factory : factories) {
            // A new hub factory per worker gives each worker its own Socket.IO connection.
            IHubFactory hubFactory = hubFactoryFor(factory);
            WorkerRunner.WorkerRunnerContext ctx = runner.newWorker(factory, hubFactory, config);
            contexts.add(ctx);
            Logger.info(LOG_TAG, "Registered worker: " + factory.getWorkerTypeName());
        }

        runnerThread = new Thread(() -> {
            Logger.info(LOG_TAG, "WorkerRunner management thread started");
            // RUNNING is set as soon as the thread begins, before run() has connected anything,
            // and STOPPED once run() returns for any reason.
            setConnectionState(ConnectionState.RUNNING);
            Logger.info(LOG_TAG, "WorkerRunner finished with result: " + runner.run());
            setConnectionState(ConnectionState.STOPPED);
        }, "WorkerRunnerManager-Runner");
        // As a daemon thread it does not keep the process alive on its own.
        runnerThread.setDaemon(true);
        runnerThread.start();
    }

    /**
     * Stop the WorkerRunner, TCP GPS workers, and release all resources.
     *
     * <p>First stops the worker of any {@link TcpGpsWorkerFactory} and closes the factory,
     * then stops the {@link WorkerRunner} and waits for its thread.</p>
     */
    public void stop() {
        Logger.info(LOG_TAG, "Stopping WorkerRunnerManager");

        // Iterates over a copy so the loop is unaffected if contexts changes while TCP GPS
        // factories are being closed.
        for (WorkerRunner.WorkerRunnerContext ctx : new ArrayList<>(contexts)) {
            // TCP GPS contexts are stopped (so the runner does not rebuild their worker) and then
            // their factories closed, before the runner stops. A stop failure is only logged, so
            // shutdown continues.
            if (ctx.getWorkerFactory() instanceof TcpGpsWorkerFactory) {
                try {
                    ctx.stop();
                } catch (Exception e) {
                    Logger.warning(LOG_TAG, "Failed to stop TCP GPS worker " + ctx.getWorkerFactory().getWorkerTypeName() + ": " + e);
                }
                ((TcpGpsWorkerFactory) ctx.getWorkerFactory()).close();
            }
        }

        if (runner != null) {
            runner.stop();
        }
        if (runnerThread != null) {
            try {
                // Waits at most 10 s; if the thread is still running after that, the reference is
                // dropped anyway and state is set to STOPPED.
                runnerThread.join(10000);
            } catch (InterruptedException e) {
                Logger.warning(LOG_TAG, "Interrupted while waiting for runner thread");
                // Restores the interrupt flag that join cleared, so the caller can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            runnerThread = null;
        }
        runner = null;
        contexts.clear();
        setConnectionState(ConnectionState.STOPPED);
    }

    /**
     * A worker whose configuration names the broadcast transport talks to the MMS bridge app named
     * by its configured endpoint; every other worker gets its own Socket.IO hub.
     */
    private IHubFactory hubFactoryFor(IWorkerFactory factory) {
        MMSConfiguration cfg = factory.getMMSConfiguration();
        if (cfg.getMMSTransportType() == TransportType.Broadcast) {
            return new BroadcastHubFactory(MultiCamApplication.getInstance(), cfg.getMMSEndpoint());
        }
        return new SocketIOHubFactory(mmsEndpoint);
    }

    /**
     * Add a worker to the running WorkerRunner dynamically.
     *
     * @param factory the worker factory to register
     * @return the new WorkerRunnerContext, or null if the runner is not running
     */
    public WorkerRunner.WorkerRunnerContext addWorker(IWorkerFactory factory) {
        // Workers can only be added while the runner thread is active; during STARTING this
        // returns null too.
        if (runner == null || connectionState != ConnectionState.RUNNING) {
            Logger.warning(LOG_TAG, "Cannot add worker — runner not running");
            return null;
        }

        IHubFactory hubFactory = hubFactoryFor(factory);
        // Same restart policy as workers registered at start: autorestart after 5 s.
        WorkerRunner.WorkerRunnerConfiguration config = new WorkerRunner.WorkerRunnerConfiguration();
        config.worker_autorestart = true;
        config.worker_autorestart_delay_millis = 5000;

        WorkerRunner.WorkerRunnerContext ctx = runner.newWorker(factory, hubFactory, config);
        contexts.add(ctx);
        Logger.info(LOG_TAG, "Dynamically added worker: " + factory.getWorkerTypeName());
        return ctx;
    }

    /**
     * Check if a worker with the given MMS worker ID exists in the runner.
     *
     * @param mmsWorkerId the MMS worker ID to search for
     * @return true if a registered worker matches this ID
     */
    public boolean hasWorker(String mmsWorkerId) {
        for (WorkerRunner.WorkerRunnerContext ctx : contexts) {
            // Matches through each factory's MMS configuration, so it also finds workers whose
            // instance has not been created yet.
            if (ctx.getWorkerFactory().getMMSConfiguration().getMMSWorkerId().equals(mmsWorkerId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Request a restart for a worker identified by its MMS worker ID by
     * stopping the current worker instance.
     *
     * @param mmsWorkerId the MMS worker ID of the worker to restart
     */
    public void requestWorkerRestart(String mmsWorkerId) {
        // Only the first context with a matching id is acted on.
        for (WorkerRunner.WorkerRunnerContext ctx : contexts) {
            if (ctx.getWorkerFactory().getMMSConfiguration().getMMSWorkerId().equals(mmsWorkerId)) {
                IWorker worker = ctx.getWorker();
                // If the factory has not produced a worker yet, nothing is stopped and no warning
                // is logged, because the method still returns on the match.
                if (worker != null) {
                    Logger.info(LOG_TAG, "Requesting restart for worker: " + mmsWorkerId);
                    try {
                        worker.stop();
                    } catch (Exception e) {
                        Logger.warning(LOG_TAG, "Exception stopping worker " + mmsWorkerId + ": " + e.getMessage());
                    }
                    // Autorestart is enabled, so the WorkerRunner recreates the
                    // worker from its factory.
                }
                return;
            }
        }
        Logger.warning(LOG_TAG, "Worker not found for restart request: " + mmsWorkerId);
    }

    /**
     * Get the list of worker contexts for external restart coordination.
     * Returns an unmodifiable view to prevent external mutation.
     */
    public List<WorkerRunner.WorkerRunnerContext> getWorkerContexts() {
        // The view is live, so it reflects later add, start and stop changes, and iterating it
        // while another thread changes contexts is not protected here.
        return Collections.unmodifiableList(contexts);
    }

    // -------------------------------------------------------------------------
    // Status API
    // -------------------------------------------------------------------------

    /** Returns true if the WorkerRunner is actively running. */
    public boolean isRunning() {
        return connectionState == ConnectionState.RUNNING;
    }

    /** Updates the connection state and notifies the listener if state changed. */
    private void setConnectionState(ConnectionState newState) {
        ConnectionState old = this.connectionState;
        this.connectionState = newState;
        // Setting the same state again neither logs nor notifies the listener.
        if (old != newState) {
            Logger.info(LOG_TAG, "State: " + old + " -> " + newState);
            WorkerManagerListener l = this.listener;
            if (l != null) {
                // Called synchronously on the thread that changed the state, often the runner
                // thread, so the listener must not block it.
                l.onConnectionStateChanged(newState);
            }
        }
    }

    /** Returns the current connection state. */
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Sets the listener for WorkerRunnerManager events.
     *
     * @param listener the listener, or null to remove
     */
    public void setListener(WorkerManagerListener listener) {
        this.listener = listener;
    }
}
