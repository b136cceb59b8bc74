/*
 * Diagnostics files under logging/multicam: the retention sweep removes only the app's own files
 * older than 14 days; the crash reporter writes a crash file (which retention recognises) and
 * hands the crash on; earlier process exits land in exit_history.txt.
 */
package nl.zendefen.multicam.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;

import nl.zendefen.multicam.storage.FileSystemStorageProvider;
import nl.zendefen.multicam.storage.StorageProvider;

/**
 * Robolectric supplies a Context and the framework shadows, including the ActivityManager shadow
 * used below, under a plain Application rather than the app's own class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiagnosticsTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards, so every test can create its own
     * "MMSdata" root without finding files left by another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Locale.US keeps the digits ASCII, and the JVM default time zone is used. For example,
     * "yyyyMMdd" always gives eight digits and "yyyyMMdd_HHmmss" gives eight digits, an underscore
     * and six more.
     */
    private static String stamp(String pattern, long ms) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms));
    }

    /**
     * File.list returns names in no fixed order, so they are sorted before an array comparison. It
     * returns null when the path is not a directory, and Arrays.sort then throws.
     */
    private static String[] sortedList(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void retentionRemovesOnlyOldAppFiles() throws Exception {
        File root = tmp.newFolder("MMSdata");
        File diag = new File(root, "logging/multicam");
        diag.mkdirs();
        // The 20L and 2L keep the multiplication in long. 20 days is 1,728,000,000 ms back, past
        // the retention window, while 2 days is inside it, so both sides of the cutoff are
        // exercised.
        long old = System.currentTimeMillis() - 20L * 24 * 3600 * 1000;
        long recent = System.currentTimeMillis() - 2L * 24 * 3600 * 1000;
        // The order matters because only the first three entries are expected to be deleted: old
        // files with the app's own prefixes and stamp formats. The remaining four must survive: a
        // recent logcat, the untimestamped exit history, an old file with an unknown prefix, and a
        // logcat whose stamp cannot be parsed.
        String[] names = {
                "logcat_" + stamp("yyyyMMdd_HHmmss", old) + ".txt",
                "crash_" + stamp("yyyyMMdd_HHmmss", old) + ".txt",
                "multicam_system_" + stamp("yyyyMMdd", old) + ".log",
                "logcat_" + stamp("yyyyMMdd_HHmmss", recent) + ".txt",
                "exit_history.txt",
                "notes_" + stamp("yyyyMMdd_HHmmss", old) + ".txt",
                "logcat_2019xx01_000000.txt",
        };
        // createNewFile returns false if the file already exists, so this also checks that each
        // name is distinct.
        for (String n : names) {
            assertTrue(new File(diag, n).createNewFile());
        }
        // Runnable::run as the executor runs the sweep on this thread, so the directory can be
        // checked as soon as runAsync returns.
        DiagnosticsRetention.runAsync(new FileSystemStorageProvider(root), null, Runnable::run);
        // Indices 3 to the end are the four expected survivors. They are sorted so they can be
        // compared with the sorted listing.
        String[] kept = Arrays.copyOfRange(names, 3, names.length);
        Arrays.sort(kept);
        assertArrayEquals(kept, sortedList(diag));
    }

    @Test
    public void crashIsWrittenAndHandedOn() throws Exception {
        // The default handler is JVM-wide, so it is saved here and restored in the finally block;
        // otherwise later tests would inherit the recording lambda.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // This lambda is the default handler in place before install, so it stands for whatever
        // handler the reporter is expected to pass each crash on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            Application app = RuntimeEnvironment.getApplication();
            File root = tmp.newFolder("MMSdata");
            CrashReporter reporter = new CrashReporter(app, new SystemLogger(app));
            reporter.install();
            reporter.attachStorageProvider(new FileSystemStorageProvider(root));
            IllegalStateException boom = new IllegalStateException("boom");
            // This invokes whatever is now the default handler, the reporter's, directly. The
            // thread is never started; it only carries the name that must appear in the crash
            // text.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker-7"), boom);

            // Exactly one hand-on is expected, and it must be the same throwable object.
            assertEquals(List.of(boom), handedOn);
            File[] crashes = new File(root, "logging/multicam").listFiles();
            // A single file means the crash wrote nothing else into the diagnostics folder.
            assertEquals(1, crashes.length);
            String name = crashes[0].getName();
            // The name must be recognised as an owned, timestamped crash file. That recognition is
            // what lets the retention sweep treat crash files like the other owned files.
            assertEquals(DiagnosticsFiles.CRASH_PREFIX, DiagnosticsFiles.ownedTimestampPrefixOf(name));
            assertTrue(DiagnosticsFiles.parseTimestampDate(name, DiagnosticsFiles.CRASH_PREFIX) != null);
            String text = new String(Files.readAllBytes(crashes[0].toPath()), StandardCharsets.UTF_8);
            // Passing the text as the message shows the file contents when the check fails.
            assertTrue(text, text.contains("worker-7") && text.contains("IllegalStateException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void earlierExitsAreRecorded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivityManager am = shadowOf(app.getSystemService(ActivityManager.class));
        // This registers one earlier exit for the app's package name, with pid 1234 and reason
        // REASON_CRASH.
        am.addApplicationExitInfo(app.getPackageName(), 1234, ApplicationExitInfo.REASON_CRASH, 1);
        File root = tmp.newFolder("MMSdata");
        StorageProvider provider = new FileSystemStorageProvider(root);
        CrashReporter reporter = new CrashReporter(app, new SystemLogger(app));
        // The provider is attached before the capture starts, so the history has a folder to be
        // written to.
        reporter.attachStorageProvider(provider);
        reporter.captureExitReasonsAsync();

        File history = new File(root, "logging/multicam/exit_history.txt");
        // The loop polls for at most 100 × 50 ms = 5 s. length() is 0 for a missing file as well,
        // so the loop also waits for the file's creation. If the file never appears, readAllBytes
        // throws and fails the test.
        for (int i = 0; i < 100 && history.length() == 0; i++) {
            Thread.sleep(50);
        }
        String text = new String(Files.readAllBytes(history.toPath()), StandardCharsets.UTF_8);
        // The expected line names the pid and the reason as text.
        assertTrue(text, text.contains("pid=1234") && text.contains("CRASH"));
    }
}
