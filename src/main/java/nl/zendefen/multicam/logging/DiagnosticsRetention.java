/*
 * Deletes timestamped app-owned diagnostics files in logging/multicam whose parsed timestamp is
 * older than fourteen days. Other files and exit_history.txt are left alone. runAsync hands the
 * work to the caller's executor. runBlocking wraps the sweep so that any Throwable becomes a
 * warning. sweep lists the directory, filters and deletes entries one by one, and logs a summary
 * with the counts.
 */
package nl.zendefen.multicam.logging;

import java.util.Date;
import java.util.concurrent.Executor;

import nl.zendefen.multicam.storage.StorageProvider;

/** Deletes app-owned diagnostics files older than 14 days from logging/multicam/. */
public final class DiagnosticsRetention {

    private static final String LOG_TAG = "DiagnosticsRetention";
    public static final int RETENTION_DAYS = 14;
    /**
     * 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms; the long literals keep the whole product in
     * long arithmetic.
     */
    private static final long RETENTION_MILLIS = RETENTION_DAYS * 24L * 60L * 60L * 1000L;

    private DiagnosticsRetention() {}

    /**
     * Returns silently if storage or executor is null, while a null log only suppresses messages.
     * An executor that rejects the task is swallowed, so callers never see a failure.
     */
    public static void runAsync(StorageProvider storageProvider, SystemLogger log, Executor executor) {
        if (storageProvider == null || executor == null) return;
        try {
            executor.execute(() -> runBlocking(storageProvider, log));
        } catch (Throwable ignored) {
        }
    }

    private static void runBlocking(StorageProvider storageProvider, SystemLogger log) {
        try {
            sweep(storageProvider, log);
        } catch (Throwable t) {
            if (log != null) {
                log.warning(LOG_TAG, "Diagnostics retention sweep failed: " + t.getMessage());
            }
        }
    }

    private static void sweep(StorageProvider storageProvider, SystemLogger log) {
        String[] names = storageProvider.list("logging/multicam");
        if (names == null || names.length == 0) return;

        // For example, with now = 2,000,000,000,000 ms the cutoff is 1,998,790,400,000; files
        // stamped before that are deleted.
        long cutoffMillis = System.currentTimeMillis() - RETENTION_MILLIS;
        int deleted = 0;
        int nonApp = 0;

        for (String name : names) {
            // Only files that DiagnosticsFiles.isAppOwnedFile rejects are counted as nonApp;
            // skipped app files are not counted.
            if (!DiagnosticsFiles.isAppOwnedFile(name)) {
                nonApp++;
                continue;
            }
            if ("exit_history.txt".equals(name)) continue;

            String prefix = DiagnosticsFiles.ownedTimestampPrefixOf(name);
            if (prefix == null) continue;

            Date timestamp = DiagnosticsFiles.parseTimestampDate(name, prefix);
            if (timestamp == null) continue;
            // A file stamped exactly at the cutoff is kept; only strictly older files are deleted.
            if (timestamp.getTime() >= cutoffMillis) continue;

            // A false return leaves the file in place and out of the deleted count.
            if (storageProvider.delete("logging/multicam/" + name)) {
                deleted++;
            }
        }

        if (log != null) {
            log.info(LOG_TAG, "Diagnostics retention: deleted " + deleted
                    + " app-owned file(s) older than " + RETENTION_DAYS + " day(s)"
                    + " from logging/multicam/ ("
                    + nonApp + " non-app file(s) left untouched)");
        }
    }
}
