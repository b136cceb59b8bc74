/*
 * Records why the app died. install() puts a default uncaught-exception handler in front of the
 * existing one: it logs the crash and, once a storage provider is attached, writes
 * logging/multicam/crash_<yyyyMMdd_HHmmss>.txt with the thread and stack trace, then hands the
 * exception on. captureExitReasonsAsync() writes the system's record of earlier process exits
 * (API 30+) to logging/multicam/exit_history.txt on a background thread.
 */
package nl.zendefen.multicam.logging;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.zendefen.multicam.storage.StorageProvider;

public class CrashReporter {

    /**
     * Log tag used for every message this reporter sends to the SystemLogger.
     */
    private static final String LOG_TAG = "CrashReporter";
    /**
     * Relative folder, so each provider resolves it against its own root; a crash file ends up at
     * logging/multicam/crash_<timestamp>.txt under that root.
     */
    private static final String DIAG_DIR = "logging/multicam/";
    /** How many earlier exits the system is asked for. */
    private static final int MAX_EXIT_REASONS = 16;

    /**
     * Set to the application context when getApplicationContext returns one, otherwise to the
     * context passed in.
     */
    private final Context context;
    private final SystemLogger logger;
    /**
     * Volatile because attachStorageProvider and the two readers (the crash handler and the
     * exit-reason thread) may run on different threads; each reader copies it into a local once,
     * so its null check and later use see the same provider.
     */
    private volatile StorageProvider storageProvider;

    public CrashReporter(Context context, SystemLogger logger) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.logger = logger;
    }

    public void install() {
        // The handler that was installed before is captured here, so the new handler can pass
        // every crash on to it afterwards.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // Any Throwable from logging or writing is swallowed here, so the previous handler
            // still receives the original error.
            try {
                writeCrash(thread, error);
            } catch (Throwable ignored) {
                // Reporting must never hide the original crash.
            }
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    public void attachStorageProvider(StorageProvider provider) {
        this.storageProvider = provider;
    }

    private void writeCrash(Thread thread, Throwable error) throws Exception {
        StringWriter trace = new StringWriter();
        // The full trace, causes included, is rendered once and used for both the log line and the
        // file.
        error.printStackTrace(new PrintWriter(trace));
        logger.error(LOG_TAG, "Uncaught exception in thread " + thread.getName() + ": " + trace);
        StorageProvider provider = storageProvider;
        // Until a provider is attached, a crash reaches only the logger.
        if (provider == null) return;
        // One Date feeds both the file name and the time line, so they agree; the name is crash_
        // plus 15 timestamp characters plus .txt, the exact length DiagnosticsFiles accepts as an
        // app-owned name, and two crashes in the same second map to the same name.
        Date now = new Date();
        String name = DiagnosticsFiles.CRASH_PREFIX
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now) + ".txt";
        try (Writer w = provider.openWriter(DIAG_DIR + name)) {
            w.write("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(now) + "\n");
            w.write("thread: " + thread.getName() + "\n\n");
            w.write(trace.toString());
        }
    }

    public void captureExitReasonsAsync() {
        StorageProvider provider = storageProvider;
        // ApplicationExitInfo exists only from Android 11 (R); below that, or with no provider,
        // nothing is queried.
        if (provider == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        Thread t = new Thread(() -> {
            try {
                ActivityManager am = context.getSystemService(ActivityManager.class);
                List<ApplicationExitInfo> exits =
                        am.getHistoricalProcessExitReasons(context.getPackageName(), 0, MAX_EXIT_REASONS);
                // SimpleDateFormat is not thread-safe, so this thread creates its own instance.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);
                try (Writer w = provider.openWriter(DIAG_DIR + DiagnosticsFiles.EXIT_HISTORY_FILE)) {
                    for (ApplicationExitInfo exit : exits) {
                        w.write(fmt.format(new Date(exit.getTimestamp())) + " " + exit + "\n");
                    }
                }
                logger.info(LOG_TAG, "Exit history: " + exits.size() + " earlier exit(s) recorded");
            } catch (Exception e) {
                logger.warning(LOG_TAG, "Could not capture exit reasons: " + e.getMessage());
            }
        }, "CrashReporter-ExitReasons");
        // As a daemon, this thread does not hold up the process from exiting.
        t.setDaemon(true);
        t.start();
    }
}
