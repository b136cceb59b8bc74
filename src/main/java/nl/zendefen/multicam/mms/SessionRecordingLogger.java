/*
 * Connects the global Logger to one shared SessionLogRouter so each recording session gets its own
 * session.log, and saves worker configuration snapshots when recording starts. A static block
 * forwards every log line to the router and reports each new session key from the worker registry
 * to it. onRecordingStart opens the log and starts the snapshot thread; onSessionFinalized closes
 * the log. Write failures collected by the router are logged as warnings after these events.
 */
package nl.zendefen.multicam.mms;

import java.io.File;
import java.io.IOException;
import java.util.List;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.core.IWorkerFactory;
import nl.zendefen.mms.core.WorkerRunner;

public class SessionRecordingLogger {

    private static final String TAG = "SessionRecordingLogger";

    private static final SessionLogRouter ROUTER = new SessionLogRouter();

    static {
        Logger.addListener(new Logger.LogListener() {
            @Override
            public void onLog(Logger.LogLevel level, String tag, String msg, String trace) {
                ROUTER.append(level == Logger.LogLevel.Fixme ? "FixMe" : level.name(), tag, msg, trace);
            }
        });
        SessionWorkerRegistry.getInstance().setNewSessionListener(new SessionWorkerRegistry.NewSessionListener() {
            @Override
            public void onNewSession(String key) {
                ROUTER.onSessionSeen(key);
                reportFailures();
            }
        });
    }

    /**
     * Draining empties the router's queue, so each failure is warned about only once.
     */
    private static void reportFailures() {
        List<SessionLogRouter.Failure> failures = ROUTER.drainFailures();
        for (SessionLogRouter.Failure f : failures) {
            Logger.warning(TAG, "session.log of session " + f.key
                    + " is incomplete: a write failed at " + f.wallMs
                    + " and logging to it stopped");
        }
    }

    /**
     * The log is opened on the calling thread, and the snapshots are then written on a separate
     * thread, so this call does not wait for the snapshot files.
     */
    public void onRecordingStart(File targetFolder, String sessionKey, WorkerRunnerManager runners) {
        startSessionLog(targetFolder, sessionKey);
        new Thread(() -> saveWorkerConfigs(targetFolder, runners),
                "SessionConfigSnapshot").start();
    }

    public void onSessionFinalized(String sessionKey, File targetFolder) {

        // Closes only when this key is open in this folder, so a late finalize of an older session
        // does not close a newer session's log.
        if (ROUTER.isOpen(sessionKey, targetFolder)) {
            Logger.info(TAG, "Session log stopped");
            ROUTER.close(sessionKey, targetFolder);
        }
        reportFailures();
    }

    private void saveWorkerConfigs(File sessionDir, WorkerRunnerManager runnerManager) {
        if (runnerManager == null) return;

        // Writes one config_<workerId>.json per worker under Sensors. Null factories or
        // configurations are skipped, and a failed save is warned about without stopping the other
        // saves.
        File sensorsDir = new File(sessionDir, "Sensors");
        if (!sensorsDir.exists()) sensorsDir.mkdirs();

        for (WorkerRunner.WorkerRunnerContext context : runnerManager.getWorkerContexts()) {
            IWorkerFactory factory = context.getWorkerFactory();
            if (factory == null) continue;

            MMSConfiguration config = factory.getMMSConfiguration();
            if (config == null) continue;

            String workerId = config.getMMSWorkerId();
            File configFile = new File(sensorsDir, "config_" + workerId + ".json");

            try {
                config.saveSnapshot(configFile.getAbsolutePath(), "  ", true);
                Logger.debug(TAG, "Saved config snapshot: " + configFile.getName());
            } catch (IOException e) {
                Logger.warning(TAG, "Failed to save config for " + workerId + ": " + e.getMessage());
            }
        }
    }

    private void startSessionLog(File targetFolder, String sessionId) {
        try {
            // A null result means this session's log was already open in this folder. Any
            // exception, including one from opening the file, is logged as a warning instead of
            // being passed to the caller.
            File file = ROUTER.open(sessionId, targetFolder, SessionLogRouter.FILE_OPENER);
            if (file != null) {
                Logger.info(TAG, "Session log started: " + file.getAbsolutePath());
            } else {
                Logger.debug(TAG, "Session log already open for this session; START ignored");
            }
            reportFailures();
        } catch (Exception e) {
            Logger.warning(TAG, "Failed to start session log: " + e.getMessage());
        }
    }
}
