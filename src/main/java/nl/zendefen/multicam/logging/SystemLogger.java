/*
 * Sends each entry to Android Log under one tag, to registered listeners on the calling thread,
 * and to a daily file multicam_system_<yyyyMMdd>.log through a single daemon writer thread. The
 * directory is chosen once at construction. It is the external MMSdata/logging/multicam when a
 * probe write succeeds, otherwise filesDir/logs. After the constructor, writer and openDate are
 * used only on the writer thread, which checks for a date change before each write. shutdown
 * queues a final flush and close behind pending writes.
 */
package nl.zendefen.multicam.logging;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** Writes log entries to logcat and to rotating daily log files. */
public class SystemLogger {

    private static final String LOG_TAG = "MultiCam";

    public interface LogListener {
        void onLogEntry(LogEntry entry);
    }

    public enum Level { DEBUG, INFO, WARNING, ERROR }

    /**
     * Timestamp and thread name are captured on the logging caller's thread, so the file shows the
     * caller and call time, not the writer thread.
     */
    public static class LogEntry {
        public final Level  level;
        public final String tag;
        public final String message;
        public final String threadName;
        public final long   timestamp;

        public LogEntry(Level level, String tag, String message) {
            this.timestamp  = System.currentTimeMillis();
            this.level      = level;
            this.tag        = tag;
            this.message    = message;
            this.threadName = Thread.currentThread().getName();
        }

        /**
         * Produces lines like "yyyy-MM-dd HH:mm:ss.SSS [INFO] [main] Tag: message".
         */
        public String format() {
            return String.format(Locale.US, "%s [%s] [%s] %s: %s",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                            .format(new Date(timestamp)),
                    level.name(), threadName, tag, message);
        }
    }

    private final CopyOnWriteArrayList<LogListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService writeExecutor;

    private final File         logDir;
    private PrintWriter        writer;
    private String             openDate; // YYYYMMDD of the currently open log file

    /**
     * Names the daily file and detects day changes by comparing formatted dates.
     */
    private static final SimpleDateFormat FILE_DATE_FMT =
            new SimpleDateFormat("yyyyMMdd", Locale.US);

    public SystemLogger(Context context) {
        this.logDir = resolveLogDir(context);
        this.writeExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "SystemLogger-Writer");
            t.setDaemon(true);
            return t;
        });
        openWriter();
    }

    /**
     * Returns the system log directory (MMSdata/logging/multicam) when external storage is
     * writable, otherwise falls back to app internal storage (filesDir/logs).
     */
    private File resolveLogDir(Context context) {
        try {
            File candidate = new File(Environment.getExternalStorageDirectory(), "MMSdata/logging/multicam");
            // If the directory neither exists nor can be created, the method falls through to
            // internal storage.
            if (candidate.exists() || candidate.mkdirs()) {
                // Verify we can actually write (mounted AND permission granted)
                File probe = new File(candidate, ".writetest");
                // Any failure opening the probe throws into the outer catch and selects the
                // fallback.
                try (FileWriter fw = new FileWriter(probe, true)) {
                    fw.write("");
                    probe.delete();
                }
                return candidate;
            }
        } catch (Throwable ignored) {}
        File fallback = new File(context.getFilesDir(), "logs");
        // The mkdirs result is ignored. If the folder is unusable, openWriter logs an error and
        // file logging stays off.
        if (!fallback.exists()) fallback.mkdirs();
        return fallback;
    }

    private File dayLogFile(String date) {
        return new File(logDir, "multicam_system_" + date + ".log");
    }

    /** Opens (or appends to) today's log file. */
    private void openWriter() {
        try {
            String date = FILE_DATE_FMT.format(new Date());
            // Append mode continues today's file across restarts, and autoFlush flushes every
            // println.
            writer = new PrintWriter(new BufferedWriter(
                    new FileWriter(dayLogFile(date), true)), /* autoFlush= */ true);
            openDate = date;
        } catch (IOException e) {
            // writer and openDate stay unchanged here, so rotateIfDayChanged tries to open the
            // file again on the next write.
            Log.e(LOG_TAG, "Failed to open log file", e);
        }
    }

    /** Rolls to a new file as soon as the calendar date changes. */
    private void rotateIfDayChanged() {
        String today = FILE_DATE_FMT.format(new Date());
        if (today.equals(openDate)) return;
        try { if (writer != null) writer.close(); } catch (Throwable ignored) {}
        openWriter();
    }

    public void addListener(LogListener listener)    { listeners.add(listener); }
    public void removeListener(LogListener listener) { listeners.remove(listener); }

    public void debug(String tag, String msg)                               { log(Level.DEBUG,   tag, msg); }
    public void info(String tag, String msg)                                { log(Level.INFO,    tag, msg); }
    public void warning(String tag, String msg)                             { log(Level.WARNING, tag, msg); }
    public void error(String tag, String msg)                               { log(Level.ERROR,   tag, msg); }
    /**
     * toString adds the exception's class and message, not its stack trace.
     */
    public void error(String tag, String msg, Throwable t)                  { log(Level.ERROR,   tag, msg + " | " + t.toString()); }

    private void log(Level level, String tag, String msg) {
        LogEntry entry = new LogEntry(level, tag, msg);
        switch (level) {
            case DEBUG:   Log.d(LOG_TAG, tag + ": " + msg); break;
            case INFO:    Log.i(LOG_TAG, tag + ": " + msg); break;
            case WARNING: Log.w(LOG_TAG, tag + ": " + msg); break;
            case ERROR:   Log.e(LOG_TAG, tag + ": " + msg); break;
        }
        // Listeners run synchronously on the caller's thread; the copy-on-write list allows add or
        // remove during iteration.
        for (LogListener listener : listeners) listener.onLogEntry(entry);
        // File writes are queued in call order on the single writer thread.
        // After shutdown the entry still reaches logcat and listeners, but not the file.
        try {
            writeExecutor.execute(() -> writeToFile(entry));
        } catch (RejectedExecutionException ignored) {}
    }

    private void writeToFile(LogEntry entry) {
        rotateIfDayChanged();
        if (writer != null) writer.println(entry.format());
    }

    /**
     * Earlier queued entries are written before the close, but shutdown returns without waiting
     * for them.
     */
    public void shutdown() {
        writeExecutor.execute(() -> {
            if (writer != null) { writer.flush(); writer.close(); }
        });
        writeExecutor.shutdown();
    }
}
