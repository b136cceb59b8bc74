/*
 * Creates a video Recording whose folder is a directory the caller chooses. open stores that
 * folder in a thread-local, runs the private constructor and then clears it.
 * getRecordingFolderPath returns the field once it is assigned, and the thread-local value while
 * the base constructor is still running.
 */
package nl.zendefen.multicam.mms;

import java.io.File;
import java.io.IOException;

import nl.zendefen.mms.Recording;
import nl.zendefen.mms.RecordingType;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;

/**
 * Camera-specific {@link Recording} that lets the recording write into a
 * caller-owned application-storage folder.
 * <p>
 * The static {@link #open} entry point holds the target folder in a
 * {@link ThreadLocal} for the duration of the constructor call, because the
 * {@link Recording} constructor may call {@link #getRecordingFolderPath()}
 * before the {@code targetFolder} field is assigned.
 */
public class AppCameraRecording extends Recording
{
    private final File targetFolder;

    /**
     * Kept per thread, so opens on different threads do not see each other's folder.
     */
    private static final ThreadLocal<File> PENDING_TARGET = new ThreadLocal<>();

    /**
     * Create a new {@code AppCameraRecording} backed by {@code targetFolder}.
     * The folder is created if it doesn't already exist.
     *
     * @param params       recording parameters supplied by the framework
     * @param targetFolder application-storage folder to write recording files into
     * @throws IOException if the folder cannot be created
     */
    public static AppCameraRecording open(RecordingParameters params, File targetFolder) throws IOException
    {
        PENDING_TARGET.set(targetFolder);
        try
        {
            return new AppCameraRecording(params, targetFolder);
        }
        finally
        {
            // Removed in finally, so a failed constructor leaves no stale folder behind for the
            // next call on that thread.
            PENDING_TARGET.remove();
        }
    }

    private AppCameraRecording(RecordingParameters params, File targetFolder) throws IOException
    {
        super(params, RecordingType.Video,
              targetFolder.getAbsolutePath(),
              "",
              "");
        this.targetFolder = targetFolder;
        // The second exists check accepts a folder that was created elsewhere between the first
        // check and mkdirs.
        if (!targetFolder.exists() && !targetFolder.mkdirs() && !targetFolder.exists())
        {
            throw new IOException("Could not create target recording folder: " + targetFolder);
        }
    }

    @Override
    public File getRecordingFolderPath()
    {
        // First-access during super(...) returns the same folder we were
        // told to write into; subsequent calls return the field.
        if (targetFolder != null) return targetFolder;
        File pending = PENDING_TARGET.get();
        // The super path is reached only when neither the field nor a pending folder is present.
        return pending != null ? pending : super.getRecordingFolderPath();
    }
}
