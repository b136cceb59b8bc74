/*
 * Writes GPS recording files either directly or, in SAF mode, through the app's StorageProvider
 * using paths relative to the SAF tree. create parks the provider in a thread-local while the base
 * constructor runs. This is needed because the base may open writers and streams through the
 * overridden createWriter and createStream hooks before the field is set. Both hooks use the
 * provider only when it reports SAF mode and otherwise defer to the base. toRelativePath maps each
 * file using the recording's flat layout flag.
 */
package nl.zendefen.multicam.mms;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import nl.zendefen.core.io.streams.decorators.InputStreamMultiplexer;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerConfiguration;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerRecording;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerRecordingFiles;
import nl.zendefen.multicam.storage.StorageProvider;

/**
 * GPS-recording file writer that supports both direct file access and SAF
 * mode (relative path through {@link StorageProvider#openOutputStream(String)}).
 * <p>
 * The protected {@link #createWriter(File)} and {@link #createStream(File)}
 * hooks are overridden here. They may be invoked from the base constructor,
 * before the instance field is assigned, so the {@link StorageProvider}
 * passed by the caller is also held in a {@link ThreadLocal} during
 * construction.
 */
public class AppGpsRecordingFiles extends GPSWorkerRecordingFiles
{
    private final StorageProvider storageProvider;

    /** Set during {@link #create} so hooks called from the base constructor
     *  can resolve the provider. Cleared immediately after the call returns. */
    private static final ThreadLocal<StorageProvider> PENDING_PROVIDER = new ThreadLocal<>();

    /**
     * Create the file wrapper whose recording files are opened through the
     * provided {@link StorageProvider} in SAF mode.
     *
     * @param configuration       Worker-shared device configuration.
     * @param recording           Current recording.
     * @param streamMultiplexer   Streams to persist.
     * @param dataSources         Data source tuple.
     * @param provider            Active {@link StorageProvider}.
     */
    public static AppGpsRecordingFiles create(
            GPSWorkerConfiguration configuration,
            GPSWorkerRecording recording,
            InputStreamMultiplexer streamMultiplexer,
            GPSWorkerBase.GPSWorkerDataSources dataSources,
            StorageProvider provider) throws Exception
    {
        PENDING_PROVIDER.set(provider);
        try
        {
            return new AppGpsRecordingFiles(configuration, recording, streamMultiplexer, dataSources);
        }
        finally
        {
            PENDING_PROVIDER.remove();
        }
    }

    private AppGpsRecordingFiles(
            GPSWorkerConfiguration configuration,
            GPSWorkerRecording recording,
            InputStreamMultiplexer streamMultiplexer,
            GPSWorkerBase.GPSWorkerDataSources dataSources) throws Exception
    {
        super(configuration, recording, streamMultiplexer, dataSources);
        // The constructor is private and called only from create, so the thread-local holds the
        // provider that was passed there.
        this.storageProvider = PENDING_PROVIDER.get();
    }

    @Override
    protected Writer createWriter(File file) throws Exception
    {
        // The field is null during the base constructor; the thread-local covers that window.
        StorageProvider sp = storageProvider != null ? storageProvider : PENDING_PROVIDER.get();
        if (sp == null || !sp.isSafMode())
        {
            return super.createWriter(file);
        }
        OutputStream out = sp.openOutputStream(toRelativePath(file));
        // An OutputStreamWriter created without a charset uses the platform default encoding.
        return new OutputStreamWriter(out);
    }

    @Override
    protected OutputStream createStream(File file) throws Exception
    {
        StorageProvider sp = storageProvider != null ? storageProvider : PENDING_PROVIDER.get();
        if (sp == null || !sp.isSafMode())
        {
            return super.createStream(file);
        }
        return sp.openOutputStream(toRelativePath(file));
    }

    /**
     * Map a file of the current recording to its path relative to the SAF
     * tree, taking the flat session layout into account.
     */
    private String toRelativePath(File file)
    {
        // The flat flag is true only for an AppGpsRecording in flat layout; every other recording
        // is mapped with the non-flat rule.
        return SessionFolderLayout.safRelativePath(
                getRecording() instanceof AppGpsRecording
                        && ((AppGpsRecording) getRecording()).isFlat(),
                file.getAbsolutePath(),
                getRecording().getRecordingsRootPath(),
                file.getName());
    }
}
