/*
 * Names the files that GPS producers share in a directory and writes a worker's own Xsens
 * configuration baseline under a prefixed name. writeOwnXsensConfig hands the target file to a
 * caller-supplied writer, turns its outcome into a Result, and only after a successful write
 * deletes the unprefixed legacy file if its bytes match exactly.
 */
package nl.zendefen.multicam.mms;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Shared file names for the GPS producers.
 *
 * <p>{@code <prefix>xsenscfg.json} holds a worker's Xsens sensor configuration baseline;
 * the plain {@code xsenscfg.json} is the legacy, unprefixed name.
 */
public final class GpsSharedFiles {

    /** Base name of the shared time mapping file. */
    public static final String TIME_REFERENCE = "time_reference.json";

    /** Base name of the legacy (unprefixed) Xsens configuration baseline. */
    public static final String XSENS_CONFIG = "xsenscfg.json";

    private GpsSharedFiles() {
    }

    /** Outcome of {@link #writeOwnXsensConfig}. */
    public enum Result { SKIPPED, WRITTEN, FAILED }

    /** Callback that fills the baseline file. */
    public interface ConfigWriter {
        /** @return {@code true} on success. */
        boolean write(File file) throws Exception;
    }

    /**
     * Writes this Xsens worker's own configuration baseline to {@code <prefix>xsenscfg.json}.
     * When the legacy {@code xsenscfg.json} carries identical content it is removed.
     */
    public static Result writeOwnXsensConfig(File dir, String prefix, ConfigWriter writer) {
        // An empty prefix would make the own file the legacy file itself, which the
        // identical-content check would then delete; skipping avoids that as well as a null
        // directory.
        if (dir == null || prefix == null || prefix.isEmpty()) {
            return Result.SKIPPED;
        }
        File own = new File(dir, prefix + XSENS_CONFIG);
        boolean ok;
        try {
            // An exception from the writer gives FAILED, while a false return gives SKIPPED, so
            // callers can tell an error from a declined write.
            ok = writer.write(own);
        } catch (Exception e) {
            return Result.FAILED;
        }
        if (!ok) {
            return Result.SKIPPED;
        }
        // Cleanup runs only after a successful write, so the comparison is always against a
        // freshly written baseline.
        removeSharedIfIdentical(new File(dir, XSENS_CONFIG), own);
        return Result.WRITTEN;
    }

    /** A legacy baseline is superseded once it is content-identical to the worker's own. */
    private static void removeSharedIfIdentical(File shared, File own) {
        try {
            if (!shared.isFile()) {
                return;
            }
            // Whole-file byte comparison: a single differing byte keeps the legacy file.
            byte[] a = Files.readAllBytes(shared.toPath());
            byte[] b = Files.readAllBytes(own.toPath());
            if (Arrays.equals(a, b)) {
                shared.delete();
            }
        } catch (Exception ignored) {
            // Housekeeping only; a leftover legacy file is harmless.
        }
    }
}
