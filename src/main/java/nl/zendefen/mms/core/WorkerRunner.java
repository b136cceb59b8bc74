/*
 * Runs workers on their own threads and keeps a shared set of them until the runner should end.
 * newWorker wraps a worker factory and hub factory in a WorkerRunnerContext, registers it in a
 * list guarded by workersLock, and starts its thread. That thread creates a worker and hub, runs
 * the worker, tears both down, and repeats while auto-restart is on. When the thread ends, a
 * callback removes the context from the list. run() polls that list and stops when stop() clears
 * doRun, when a worker asks for an application restart, or, under ExitAfterLastWorker, when the
 * list is empty; it then stops any remaining contexts.
 */
package nl.zendefen.mms.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.core.protocol.enums.WorkerReturn;

/**
 * Manages the lifecycle and execution of multiple MMS workers, including their associated hubs.
 * <p><strong>Usage Steps:</strong>
 * <ol>
 *   <li>Create the WorkerRunner</li>
 *   <li>Create one ore more workers and hubs using newWorker()</li><br>
 *   <i>Worker configuration may optionally be supplied using {@link WorkerRunnerConfiguration} (default config will also work fine)</i><br>
 *   <i>A {@link WorkerRunnerContext} will be returned when a worker has been started.</i><br>
 *   <i>This context may be used to control the lifecycle and or await the termination of the worker</i><br>
 * </ol>
 *
 * <i>This highly asynchronous use case may look something like this:</i><pre>{@code
 * // Initialise one or more workerfactories, for example:
 * IWorkerFactory wf1 = new WorkerFactoryImpl(args);
 * IWorkerFactory wf2 = new WorkerFactoryImpl(args);
 * IHubFactory hf = new HubFactoryImpl();
 *
 * // Create the runner itself
 * WorkerRunner runner = new WorkerRunner();
 *
 * // Build some workers on the fly and run them
 * WorkerRunnerContext ctxt1 = runner.newWorker(wf1, hf);
 * WorkerRunnerContext ctxt2 = runner.newWorker(wf2, hf);
 *
 * // Wait until the first worker terminates
 * ctxt1.waitForExit();
 *
 * // Sleep a while
 * Thread.sleep(30000);
 *
 * // Run another worker and keep a reference to is's context
 * WorkerRunnerContext ctxt3 = runner.newWorker(wf1, hf);
 *
 * // Wait until the runner finishes and shutdown
 * WorkerRunnerResult res = runner.run();
 * switch (res) {
 *     case Done:
 *         System.out.println("All workers finished, WorkerRunner shutting down");
 *         break;
 *     case RequestAppRestart:
 *         System.out.println("One or more workers requested a full application restart!");
 *         break;
 *     default:
 *         System.out.println("Unknown runner result: " + res);
 *         break;
 * }
 * }</pre>
 */
public class WorkerRunner {


    // === TYPES === //
    public enum WorkerRunnerResult {
        /**
         * Done is returned by run() whenever no context set the application-restart flag before
         * the loop ended.
         */
        Done                (0),
        RequestAppRestart   (1); // a worker requested an application restart

        /**
         * Fixed integer code for each result: 0 for Done and 1 for RequestAppRestart.
         */
        public final int value;

        private WorkerRunnerResult(int value) {
            this.value = value;
        }
    }

    public enum ExitStyle {
        /**
         * Under this style run() ends on the first 500 ms poll that finds no registered contexts,
         * even if no worker was ever added.
         */
        ExitAfterLastWorker (0),
        ManualExitOnly      (1); // only exit when WorkerRunner.stop() is called or an app restart is requested

        public final int value;

        private ExitStyle(int value) {
            this.value = value;
        }
    }

    /**
     * Settings read by a context's thread. The two-argument newWorker passes the runner's single
     * default instance, so every such context shares that object.
     */
    public static class WorkerRunnerConfiguration {
        /* Whether the worker is restarted after each execution. A worker returning WorkerReturn.REQUESTS_RESTART enables this as well. */
        public boolean worker_autorestart                 = false;
        /* When auto restart is enabled, the time in milliseconds to wait before re-starting the worker after an exception.*/
        public int     worker_autorestart_delay_millis    = 3000; // short delay for auto-restarts
    }

    /**
     * Hooks a context calls during its thread's life. Every call site checks for null callbacks,
     * so a context without them still runs.
     */
    public interface WorkerRunnerCallbacks {
        void hubCreated(IHub hub);
        void hubDestroyed(IHub hub);

        void workerCreated(IWorker worker);
        void workerDestroyed(IWorker worker);

        void workerStarted(IWorker worker);
        void workerFinished(IWorker worker, WorkerReturn wr);

        void workerMainThreadCreated();
        void workerMainThreadFinished();
        void workerMainThreadExcepted(Exception ex);
    }


    /**
     * Non-static inner class, so its thread can set the enclosing runner's requests_app_restart
     * flag. The worker and hub it holds are replaced on every restart pass and are null between
     * passes.
     */
    public class WorkerRunnerContext {
        public static final String logtag = "WorkerRunnerContext";

        // === STATE === //
        private IHub                    hub;
        private IHubFactory             hubFact;
        private IWorker                 worker;
        private IWorkerFactory          workerFact;
        private Thread                  mainThread;
        /**
         * Starts as SUCCESS and changes only when runWorker returns normally. After an exception
         * it keeps the previous pass's value.
         */
        private WorkerReturn            lastReturn   = WorkerReturn.SUCCESS;
        /**
         * Holds the latest exception from runWorker; a later successful pass does not clear it.
         */
        private Exception               lastException= null; // Set when the worker main procedure threw an exception
        private WorkerRunnerConfiguration   config;
        private WorkerRunnerCallbacks   callbacks;
        /** Set by stop(): the thread ends after the current pass instead of restarting the worker. */
        private volatile boolean        stopRequested = false;


        /**
         * Each null argument causes a NullPointerException. Callbacks stay null until setCallbacks
         * is called.
         */
        public WorkerRunnerContext(IWorkerFactory factory, IHubFactory hubFactory, WorkerRunnerConfiguration configuration) {
            this.workerFact = Objects.requireNonNull(factory);
            this.hubFact    = Objects.requireNonNull(hubFactory);
            this.config     = Objects.requireNonNull(configuration);
        }

        /**
         * Each pass builds a worker and hub, runs the worker, and then always calls
         * cleanupContext, so nothing survives into the next pass. Setup failures and run failures
         * are caught separately. Either one delays the next pass only when restart is on and the
         * delay is positive.
         */
        private void threadBody(){
            Logger.debug(logtag, "Started worker main thread for worker of type: "+this.workerFact.getWorkerTypeName());
            if (this.callbacks != null) this.callbacks.workerMainThreadCreated();

            // A local copy, so a REQUESTS_RESTART return turns restarts on for this thread only,
            // without changing the shared configuration. Once set, it stays on for every later
            // pass.
            boolean worker_autorestart = this.config.worker_autorestart;

            do {
                // === 1. Create Worker and Hub === //
                try
                {
                    Logger.debug(logtag, "Creating worker using factory for: "+this.workerFact.getWorkerTypeName());
                    // Any exception here, including a null worker from the factory, skips the run
                    // step and lands in the outer catch.
                    this.initContext();
                    // A stop() that came while the worker was being built found no worker to stop
                    if (this.stopRequested) this.worker.stop();

                    // === 2. Run Worker and dispose loop === //

                    try {
                        Logger.debug(logtag, "Running worker main");
                        if (this.callbacks != null) this.callbacks.workerStarted(this.worker);
                        // Blocks this thread until the worker's main procedure ends. stop() calls
                        // worker.stop() from another thread to end it early.
                        this.lastReturn = this.worker.runWorker();
                        Logger.debug(logtag, "Worker returned with result: "+this.lastReturn.toString());

                        // Check for restart requests
                        switch (this.lastReturn){
                            case SUCCESS:
                                break;
                            // Example: worker_autorestart is false in the config and the worker
                            // returns REQUESTS_RESTART. The loop condition is then true after
                            // cleanup, so the factory builds a fresh worker.
                            case REQUESTS_RESTART:
                                Logger.debug(logtag, "Setting worker restart flag as the worker requested it");
                                worker_autorestart = true;
                                break;
                            // Sets the enclosing runner's flag, which makes run() leave its loop
                            // after its current sleep. This context's own loop continues only if
                            // its restart flag is on.
                            case REQUESTS_APP_RESTART:
                                Logger.debug(logtag, "Setting WorkerRunner app restart flag as the worker requested it");
                                requests_app_restart = true;
                                break;
                            default:
                                break;
                        }

                        // Reached only on a normal return. An exception from runWorker skips
                        // workerFinished and fires workerMainThreadExcepted instead.
                        if (this.callbacks != null) this.callbacks.workerFinished(this.worker, this.lastReturn);

                    } catch (Exception e){
                        Logger.error(logtag, "Worker main procedure execution ended prematurely due to exception: " + e.toString());
                        this.lastException = e;
                        if (this.callbacks != null) this.callbacks.workerMainThreadExcepted(e);

                        // Example: the default config (restart off, 3000 ms) gives no sleep, and
                        // the loop ends after cleanup. With restart on, the thread waits 3000 ms
                        // before the worker is rebuilt.
                        if (worker_autorestart && !this.stopRequested && this.config.worker_autorestart_delay_millis > 0){
                            Logger.debug(logtag, "Sleeping for "+this.config.worker_autorestart_delay_millis + " before restarting");
                            try {
                                Thread.sleep(this.config.worker_autorestart_delay_millis);
                            } catch(InterruptedException ie){
                                // Restores the interrupt status and throws into the outer catch.
                                // That catch skips its delay after stop(), or else its sleep fails
                                // at once; either way the cleanup below runs and the loop ends.
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(ie); // nothing we can do here
                            }
                        }
                    }
                }
                catch(Exception e){
                    Logger.error(logtag,"Got fatal exception while setting up worker: "+this.workerFact.getWorkerTypeName()+"! " + e);
                    // Same delay rule as a failed run, applied when building the worker or hub
                    // failed.
                    if (worker_autorestart && !this.stopRequested && this.config.worker_autorestart_delay_millis > 0){
                        Logger.debug(logtag, "Sleeping for "+this.config.worker_autorestart_delay_millis + " before restarting (setup failure)");
                        try {
                            Thread.sleep(this.config.worker_autorestart_delay_millis);
                        } catch(InterruptedException ie){
                            // An interrupted delay ends the thread like stop(): the cleanup below
                            // still runs and the loop does not restart the worker.
                            Thread.currentThread().interrupt();
                            this.stopRequested = true;
                        }
                    }
                }

                // === 2.1 Cleanup and re-run on auto-restart === //
                this.cleanupContext();
            } while(worker_autorestart && !this.stopRequested); // continue the loop if auto-restart is enabled and no stop was requested

            // Reached once a pass ends with restart off. The finished callback installed by
            // newWorker then removes this context from the runner's list.
            Logger.info(logtag, "Worker main thread finished");
            if (this.callbacks != null) this.callbacks.workerMainThreadFinished();
        }


        /**
         * Reflects only whether the thread is alive: false before start() and after the thread has
         * ended.
         */
        public boolean isRunning(){
            return this.mainThread != null && this.mainThread.isAlive();
        }

        /**
         * Joins the thread, where 0,0 means no limit, then treats a thread that is still alive as
         * a timeout. If start() was never called, it returns lastReturn (initially SUCCESS) at
         * once. join rejects nanos outside 0 to 999999.
         */
        public WorkerReturn waitForExit(long timeoutMillis, int timeoutNanos) throws InterruptedException, TimeoutException{
            final Thread mthr = this.mainThread;

            if (mthr != null)
                mthr.join(timeoutMillis, timeoutNanos);

            if (this.isRunning())
                throw new TimeoutException("Timed out waiting for worker to exit");
            
            // The last normal runWorker result. It does not show whether the final pass threw;
            // that is in lastException.
            return this.lastReturn;
        }

        public WorkerReturn waitForExit() throws InterruptedException, TimeoutException {
            // A zero timeout makes join wait until the thread dies, so the TimeoutException path
            // cannot be reached here.
            return this.waitForExit(0,0);
        }


        /**
         * Links the hub into the worker before hubCreated fires. threadBody always calls
         * cleanupContext afterward, even when this method threw partway through.
         */
        private void initContext() throws Exception { // creates worker and hub
            Logger.info(logtag, "Creating worker: "+workerFact.getWorkerTypeName());

            this.worker = workerFact.createWorker();
            // A null worker becomes an exception, so setup fails through the normal error path
            // instead of failing later on a null reference.
            if (this.worker == null){
                Logger.error(logtag, "Workerfactory did not create a worker!");
                throw new IllegalStateException("Worker factory "+workerFact.getWorkerTypeName()+" did not create a worker");
            }

            if (this.callbacks != null) this.callbacks.workerCreated(this.worker);
            
            Logger.debug(logtag, "Creating hub for worker: "+this.worker.getId());
            this.hub = this.hubFact.createHub(this.worker);

            // Done before runWorker, so the worker already has its hub when its main procedure
            // begins.
            this.worker.setHub(this.hub);

            if (this.callbacks != null) this.callbacks.hubCreated(this.hub);
        }


        /**
         * Tears down in reverse order of setup: hub first, then worker. Each step has its own
         * catch, so a failing unregister still allows disconnect and deinit. A destroyed callback
         * fires only when its step succeeded.
         */
        private void cleanupContext(){ // follows initContext
            if (this.hub != null){
                try {
                    Logger.debug(logtag, "Unregistering from MMS hub");
                    this.hub.unregister(0, "");
                } catch (Exception e2){
                    Logger.error(logtag, "Got exception while unregistering from MMS hub: "+e2.getMessage());
                }

                try {
                    Logger.debug(logtag, "Disconnecting MMS hub");
                    this.hub.disconnect();
                    Logger.debug(logtag,"Hub disconnect succesful");

                    if (this.callbacks != null) this.callbacks.hubDestroyed(this.hub);
                } catch (Exception e2){
                    Logger.error(logtag, "Got exception while shutting down hub connection: "+e2.toString());
                }

                // Cleared even when disconnect threw, so the next pass never reuses a hub.
                this.hub = null;
            }

            if (this.worker != null){
                try {
                    Logger.debug(logtag, "Attempting worker disposal for: " + this.worker.getId());
                    this.worker.deinit();
                    Logger.debug(logtag, "Worker disposal succesful");

                    if (this.callbacks != null) this.callbacks.workerDestroyed(this.worker);

                } catch (Exception e) {
                    Logger.error(logtag, "Got exception while performing worker cleanup: " + e.toString());
                }

                // Cleared, so stop() can tell the context is between restart passes.
                this.worker = null;
            }
        }

        /**
         * Creates a new Thread on each call, so a context whose thread has ended can be started
         * again. Only a thread that is still alive is rejected.
         */
        public void start(){

            if (this.isRunning()) throw new IllegalStateException("This worker is already running!");
            Logger.debug(logtag, "Creating main thread for worker of type: "+this.workerFact.getWorkerTypeName());

            this.stopRequested = false;
            this.mainThread = new Thread(this::threadBody);

            Logger.debug(logtag, "Starting main thread for worker of type: "+this.workerFact.getWorkerTypeName());
            this.mainThread.start(); // runs threadBody
        }

        /**
         * Asks the current worker to end, interrupts the thread, then waits with no limit for the
         * thread to end. Returns at once if the thread isn't alive.
         */
        public void stop() throws Exception {
            if (!isRunning()) return;

            // Keeps the thread from building the worker again once this pass ends.
            this.stopRequested = true;
            // Read once into a local because the thread may null the field during cleanup at any
            // moment.
            IWorker worker = this.worker;
            if (worker != null){
                Logger.info(logtag , "Attempting to stop worker "+ worker.getId() +" from worker runner context");
                worker.stop();
            }
            else
                Logger.info(logtag, "Attempting to stop worker context (worker between restarts) from worker runner context");

            // An interrupt during a restart delay cuts it short; the thread then cleans up and,
            // as stopRequested is set, ends instead of restarting the worker.
            if (this.mainThread != null)
                this.mainThread.interrupt();

            Logger.debug(logtag, "Waiting for worker thread to finish");
            // The worker's result is discarded. Exceptions from waiting reach the caller.
            this.waitForExit();
        }

        
        // === GETTERS === //
        public WorkerRunnerConfiguration getConfiguration(){
            return this.config;
        }

        public IHub getHub() {
            return hub;
        }

        public IHubFactory getHubFactory() {
            return hubFact;
        }

        public IWorker getWorker() {
            return worker;
        }

        public IWorkerFactory getWorkerFactory() {
            return workerFact;
        }

        // === SETTERS === //
        public void setCallbacks(WorkerRunnerCallbacks cb){
            // Replaces any earlier callbacks. newWorker sets them before start(), so the thread
            // sees them from its first step.
            this.callbacks = cb;
        }


    }


    // === CLASS DEFINITION === //
    public static final String logtag = "WorkerRunner";

    // === STATE === //
    private final List<WorkerRunnerContext> workers   = new ArrayList<>();
    /**
     * Guards every access to workers, which context threads change and run() and cleanup() read.
     */
    private final Object                    workersLock   = new Object();
    private final WorkerRunnerConfiguration defaultCfg    = new WorkerRunnerConfiguration();

    /**
     * Cleared by stop() or by run() itself. run() sets it back to true on entry.
     */
    private volatile boolean   doRun             = true;
    /**
     * Once true, newWorker refuses new contexts. Nothing in this class sets it back to false.
     */
    private boolean   shutdown          = false;
    /**
     * Set by any context thread whose worker returns REQUESTS_APP_RESTART. Nothing in this class
     * clears it, so a later run() leaves its loop at once.
     */
    private boolean   requests_app_restart   = false;
    private ExitStyle exitStyle         = ExitStyle.ExitAfterLastWorker;

    public WorkerRunner() {
    }

    /**
     * Creates a new worker and hub with the provider configuration and parameters.
     * @param factory Provides either one or multiple workers on demand
     * @param hubFactory Provides a hub configuration and connection credentials
     * @param configuration Worker configuration including auto-restart options
     * @return The created instances of worker and hub inside a context that can be used for control of the lifecycle and joining.
     */
    public WorkerRunnerContext newWorker(IWorkerFactory factory, IHubFactory hubFactory, WorkerRunnerConfiguration configuration){
        if (this.shutdown) throw new IllegalStateException("The WorkerRunner has been shutdown and no longer accepts new workers");

        WorkerRunnerContext ctxt; // effectively final, needed for the anonymous callbacks
        ctxt = new WorkerRunnerContext(factory, hubFactory, configuration);
        // Only workerMainThreadFinished does anything: it removes this context from the list,
        // which is how run() sees workers end.
        ctxt.setCallbacks(new WorkerRunnerCallbacks() {
            @Override
            public void hubCreated(IHub hub) {
            }

            @Override
            public void hubDestroyed(IHub hub) {
            }

            @Override
            public void workerCreated(IWorker worker) {
            }

            @Override
            public void workerDestroyed(IWorker worker) {
            }

            @Override
            public void workerStarted(IWorker worker) {
            }

            @Override
            public void workerFinished(IWorker worker, WorkerReturn wr) {
            }

            @Override
            public void workerMainThreadCreated() {
            }

            @Override
            public void workerMainThreadFinished() {
                synchronized (workersLock) {
                    workers.remove(ctxt);
                }
            }

            @Override
            public void workerMainThreadExcepted(Exception ex) {

            }
        });

        // Added before start(), so the finished callback cannot run before the add. Otherwise a
        // very short-lived worker could stay listed.
        synchronized (workersLock){
            workers.add(ctxt);
        }

        // Starts the thread immediately; the worker runs even if run() is never called.
        ctxt.start();
        return ctxt;
    }

    public WorkerRunnerContext newWorker(IWorkerFactory factory, IHubFactory hubFactory){
        // Uses the shared default configuration, so changes made through getDefaultConfiguration
        // reach every context created this way.
        return this.newWorker(factory, hubFactory, this.defaultCfg);
    }

    /**
     * Copies the list under the lock but stops contexts outside it. Each stop() waits for a thread
     * whose finished callback needs workersLock to remove itself.
     */
    protected void cleanup(){ // follows run()
        List<WorkerRunnerContext> workerscopy;
        synchronized (workersLock){
            workerscopy = new ArrayList<>(this.workers);
        }
        for (WorkerRunnerContext context : workerscopy){ // stop all workers
            try {
                context.stop();
            } catch (Exception e){
                Logger.error(logtag,"Exception stopping worker context during cleanup: "+e );
            }
        }
        synchronized (workersLock){
            // Drops contexts still listed, for example ones whose stop() threw.
            this.workers.clear();
        }
    }

    // === DISPATCHING === //
    public WorkerRunnerResult run(){
        Logger.info(logtag, "Running WorkerRunner.run");

        doRun = true;
        // Example: with ExitAfterLastWorker and two workers, polling continues until both threads
        // have removed themselves. The next poll then clears doRun.
        while (this.doRun && !this.requests_app_restart) {
            try {
                // Polling interval. An interrupt only cuts one sleep short and never ends the
                // loop.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // nothing
            }

            synchronized (workersLock) {
                if (workers.size() == 0) {
                    Logger.info(logtag, "All workers disposed");

                    // Under ManualExitOnly an empty list changes nothing. Only stop() or an
                    // application-restart request ends the loop.
                    switch (this.exitStyle) {
                        case ExitAfterLastWorker:
                            Logger.debug(logtag, "Exiting as the last worker has been disposed");
                            doRun = false;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Set before cleanup, so newWorker cannot add contexts while the remaining ones are being
        // stopped.
        this.shutdown = true;
        Logger.info(logtag, "WorkerRunner has finished and will now shutdown");
        this.cleanup();

        // The application-restart flag takes priority over a normal finish, even if stop() was
        // also called.
        return this.requests_app_restart ? WorkerRunnerResult.RequestAppRestart : WorkerRunnerResult.Done;
    }

    /**
     * Signals that the WorkerRunner should exit at next runloop iteration.
     * Once run() exits its loop, all remaining worker contexts are stopped.
     */
    public void stop(){
        // Only clears the flag, so this returns before any worker ends. run() notices within one
        // poll and then stops the contexts.
        Logger.debug(logtag, "Explicitly signaling stop to WorkerRunner");
        doRun = false;
    }

    public WorkerRunnerConfiguration getDefaultConfiguration() {
        return defaultCfg;
    }

    public ExitStyle getExitStyle() {
        return exitStyle;
    }

    public void setExitStyle(ExitStyle exitStyle) {
        // Read by run() on every poll, so a change takes effect at the next check.
        this.exitStyle = exitStyle;
    }

}
