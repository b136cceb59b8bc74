/*
 * Runs a `logcat -v threadtime` child process and copies its output line by line into
 * logcat_<yyyyMMdd_HHmmss>.txt files under logging/multicam. start opens the first file, launches
 * the process and starts a daemon reader thread. That thread feeds writeLine, which rotates to a
 * fresh file after about 5 MiB. stop destroys the process, interrupts the reader and closes the
 * writer. The running flag orders start/stop transitions, and writerLock guards the current writer
 * and its size shared by the reader thread, start and stop. Each rotation prunes older logcat
 * files so at most five exist.
 */
package nl.zendefen.multicam.logging;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.zendefen.multicam.storage.StorageProvider;

/**
 * Captures process logcat into rotating diagnostics files under logging/multicam/.
 */
public class LogcatCapture {

    private static final String FILE_PREFIX = "logcat_";

    /**
     * A new formatter per call avoids sharing one SimpleDateFormat, which is not thread-safe,
     * between the starting thread and the reader thread. The fixed-width pattern also makes file
     * names sort in time order.
     */
    private static SimpleDateFormat tsFormat() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    }

    /**
     * 5 × 1024 × 1024 = 5,242,880 counted characters per file before rotation.
     */
    private static final long MAX_FILE_BYTES = 5L * 1024L * 1024L;
    private static final int MAX_FILES = 5;
    private static final String DIAG_DIR = "logging/multicam";
    private static final String FILE_SUFFIX = ".txt";
    private static final String LOG_TAG = "LogcatCapture";

    private final StorageProvider storageProvider;
    private final SystemLogger logger;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile Process logcatProcess;
    private volatile Thread readerThread;

    private final Object writerLock = new Object();
    private Writer currentWriter;
    private long currentFileBytes;

    public LogcatCapture(StorageProvider storageProvider, SystemLogger logger) {
        this.storageProvider = storageProvider;
        this.logger = logger;
    }

    public void start() {
        // Only the caller that flips false to true proceeds; a start while already running does
        // nothing.
        if (!running.compareAndSet(false, true)) {
            return;
        }

        try {
            storageProvider.mkdirs(DIAG_DIR);
            // The file is opened before the process starts. If opening fails, currentWriter stays
            // null and writeLine drops every line.
            rotateToNewFile();

            ProcessBuilder processBuilder = new ProcessBuilder("logcat", "-v", "threadtime");
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            // logcat reads no input, so its stdin is closed at once.
            closeQuietly(process.getOutputStream());
            // Published before the reader thread starts, because readLoop reads this field once
            // and exits if it is null.
            logcatProcess = process;

            Thread thread = new Thread(this::readLoop, "LogcatCapture-Reader");
            thread.setDaemon(true);
            readerThread = thread;
            thread.start();

            if (logger != null) {
                logger.info(LOG_TAG, "Troubleshoot logging started");
            }
        } catch (Exception e) {
            // Resets the flag so a later start can retry; any file opened above is closed.
            running.set(false);
            closeCurrentWriterQuietly();
            if (logger != null) {
                logger.warning(LOG_TAG, "Failed to start logcat capture: " + e.getMessage());
            }
        }
    }

    public void stop() {
        // Only a running capture is stopped; repeated calls are no-ops.
        if (!running.compareAndSet(true, false)) {
            return;
        }

        Process process = logcatProcess;
        if (process != null) {
            // Destroying the process and closing its streams ends the reader's blocking readLine,
            // which interrupt alone does not unblock.
            process.destroy();
            closeQuietly(process.getOutputStream());
            closeQuietly(process.getInputStream());
            closeQuietly(process.getErrorStream());
        }

        Thread thread = readerThread;
        if (thread != null) {
            thread.interrupt();
        }

        // After this, writeLine sees a null writer and drops any lines still in flight.
        closeCurrentWriterQuietly();
        logcatProcess = null;
        readerThread = null;

        if (logger != null) {
            logger.info(LOG_TAG, "Troubleshoot logging stopped");
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    private void readLoop() {
        Process process = logcatProcess;
        if (process == null) {
            return;
        }

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // running is checked before each read, so lines arriving after stop are not written.
            while (running.get() && (line = reader.readLine()) != null) {
                writeLine(line);
            }
        } catch (IOException e) {
            // After stop, the IOException from the closed stream is expected and is not logged.
            if (running.get() && logger != null) {
                logger.warning(LOG_TAG, "Logcat capture reader stopped: " + e.getMessage());
            }
        }
    }

    private void writeLine(String line) {
        // The writer is taken under the lock but written outside it, so stop or rotation may close
        // it meanwhile; that shows up as a logged IOException.
        Writer writer;
        synchronized (writerLock) {
            writer = currentWriter;
        }
        if (writer == null) {
            return;
        }

        try {
            writer.write(line);
            writer.write('\n');
            writer.flush();
        } catch (IOException e) {
            if (logger != null) {
                logger.warning(LOG_TAG, "Failed to write logcat line: " + e.getMessage());
            }
            return;
        }

        boolean needsRotation;
        synchronized (writerLock) {
            // If rotation or stop replaced the writer during the write, this count belongs to an
            // old file and is dropped.
            if (writer != currentWriter) {
                return;
            }
            // Counts UTF-16 chars plus one for the newline rather than encoded bytes; a 100-char
            // line adds 101.
            currentFileBytes += line.length() + 1;
            needsRotation = currentFileBytes >= MAX_FILE_BYTES;
        }

        if (needsRotation) {
            // Rotation runs outside the lock: close current, prune, open new.
            rotateToNewFile();
        }
    }

    private void rotateToNewFile() {
        closeCurrentWriterQuietly();
        pruneOldFiles();

        String fileName = DIAG_DIR + "/" + FILE_PREFIX + tsFormat().format(new Date()) + FILE_SUFFIX;
        try {
            Writer writer = storageProvider.openWriter(fileName);
            synchronized (writerLock) {
                if (!running.get()) {
                    closeQuietly(writer);
                    return;
                }
                currentWriter = writer;
                currentFileBytes = 0;
            }
        } catch (IOException e) {
            synchronized (writerLock) {
                currentWriter = null;
            }
            if (logger != null) {
                logger.warning(LOG_TAG, "Failed to open logcat file: " + e.getMessage());
            }
        }
    }

    private void pruneOldFiles() {
        try {
            String[] names = storageProvider.list(DIAG_DIR);
            List<String> logcatFiles = new ArrayList<>();
            for (String name : names) {
                if (name != null
                        && name.startsWith(FILE_PREFIX)
                        && name.endsWith(FILE_SUFFIX)
                        && DiagnosticsFiles.isAppOwnedFile(name)) {
                    logcatFiles.add(name);
                }
            }
            // Lexicographic order equals chronological order because of the fixed-width timestamp,
            // so index 0 is the oldest.
            Collections.sort(logcatFiles);

            // Keep room for the file about to be opened.
            int maxAfterPrune = Math.max(MAX_FILES - 1, 0);
            // With six existing files and MAX_FILES 5, the two oldest are deleted, leaving four
            // plus the one about to open. A null listing throws here and is reported by the catch.
            while (logcatFiles.size() > maxAfterPrune) {
                String oldest = logcatFiles.remove(0);
                storageProvider.delete(DIAG_DIR + "/" + oldest);
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.warning(LOG_TAG, "Logcat rotation cleanup failed: " + e.getMessage());
            }
        }
    }

    /**
     * The field is cleared under the lock before closing, so writeLine treats the old writer as
     * stale.
     */
    private void closeCurrentWriterQuietly() {
        Writer writer;
        synchronized (writerLock) {
            writer = currentWriter;
            currentWriter = null;
        }
        closeQuietly(writer);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {}
    }
}
