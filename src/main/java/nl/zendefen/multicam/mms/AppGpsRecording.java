/*
 * Builds GPS recordings whose folder follows the session folder policy, and runs a post-start step
 * for XSens recordings. create resolves the session folder and this worker's folder inside it. It
 * then points the shared configuration's recording root and a thread-local at that folder while
 * the base constructor runs, and restores both afterwards. getFileBaseName puts the per-source
 * prefix in front of every data file name. afterStart is called by the worker after the recording
 * has started and writes the prefixed XSens config file through GpsSharedFiles.
 */
package nl.zendefen.multicam.mms;

import java.io.File;
import java.io.IOException;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.Recording;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerConfiguration;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerRecording;
import nl.zendefen.mms.gpsworker.worker.base.utils.XSensMessageConfig;

/**
 * GPS-specific {@link GPSWorkerRecording} that lets the recording
 * write into a caller-owned folder.
 */
public class AppGpsRecording extends GPSWorkerRecording
{
    private final File targetFolder;
    /** Session-folder layout: files sit directly in {@link #targetFolder}. */
    private final boolean flat;
    /** Relay/source prefix baked into every data file name; "" when unused. */
    private final String filePrefix;
    /** GPS format is XSens — enables own config file writing. */
    private final boolean xsens;

    private static final ThreadLocal<File> PENDING_TARGET = new ThreadLocal<>();

    /**
     * Create a new {@code AppGpsRecording} backed by the folder computed
     * from {@code configuration} and {@code dataSubfolder}. The folder is
     * created if it doesn't already exist.
     *
     * @param params             recording parameters supplied by the framework
     * @param configuration      live GPS worker configuration (provides the
     *                           recording root)
     * @param workerIdentifier   identifier passed on to the base recording
     * @param dataSubfolder      optional subfolder under the recording root
     *                           (may be {@code null} or empty)
     * @throws IOException if the folder cannot be created
     */
    public static AppGpsRecording create(RecordingParameters params,
                                         GPSWorkerConfiguration configuration,
                                         String workerIdentifier,
                                         String dataSubfolder) throws IOException
    {
        // Resolve the session folder and this worker's GPS folder inside it.
        final SessionFolderLatch.Decision d = SessionFolderPolicy.decisionFor(params);
        // Example: a recording root "/rec" and a session leaf "s1" give "/rec/s1"; gpsFolder then
        // derives this worker's folder from it using d.flat and the data subfolder.
        final File root = new File(configuration.getRecordingRootPath(),
                SessionFolderPolicy.sessionLeaf(d, params));
        final File newRec = SessionFolderLayout.gpsFolder(d.flat, root, dataSubfolder);

        // Point the configuration's recording root at the target folder for
        // the span of construction only, then restore the original root.
        final String prefix = d.gpsPrefix(configuration.getMMSWorkerId());
        // The configuration is shared with the worker, so its root is swapped only around
        // construction; any other reader during that window sees the target folder.
        final String originalRoot = configuration.getRecordingRootPath();
        configuration.setRecordingRoot(newRec.getAbsolutePath());
        PENDING_TARGET.set(newRec);
        try
        {
            return new AppGpsRecording(params, configuration, workerIdentifier, newRec,
                    d.flat, prefix, configuration.getGPSFormat().isXSens());
        }
        finally
        {
            PENDING_TARGET.remove();
            // Restored in finally, so a failed construction does not leave the configuration
            // pointing at the per-recording folder.
            configuration.setRecordingRoot(originalRoot);
        }
    }

    private AppGpsRecording(RecordingParameters params,
                            GPSWorkerConfiguration configuration,
                            String workerIdentifier,
                            File targetFolder,
                            boolean flat,
                            String filePrefix,
                            boolean xsens) throws IOException
    {
        super(params, configuration, workerIdentifier);
        this.targetFolder = targetFolder;
        this.flat = flat;
        // A null prefix becomes "", so afterStart can call isEmpty on it.
        this.filePrefix = filePrefix != null ? filePrefix : "";
        this.xsens = xsens;
        if (!targetFolder.exists() && !targetFolder.mkdirs() && !targetFolder.exists())
        {
            throw new IOException("Could not create target recording folder: " + targetFolder);
        }
    }

    @Override
    public String getFileBaseName()
    {
        // The prefix distinguishes files from different GPS sources in one
        // session folder; it is "" when unused.
        return (filePrefix != null ? filePrefix : "") + super.getFileBaseName();
    }

    /**
     * Post-start GPS hook, invoked by the worker's {@code startRecordingInternal}
     * after the base has started the recording: for XSens recordings with a
     * file prefix, writes {@code <prefix>xsenscfg.json} into the target folder.
     */
    public static void afterStart(final Recording recording,
                                  final GPSWorkerBase worker)
    {
        if (!(recording instanceof AppGpsRecording)) return;
        final AppGpsRecording gps = (AppGpsRecording) recording;
        // Without XSens or without a prefix, no config file of its own is written.
        if (!gps.xsens || gps.filePrefix.isEmpty()) return;

        if (GpsSharedFiles
                .writeOwnXsensConfig(gps.targetFolder, gps.filePrefix, f ->
                    {
                        // The writer reports false and saves nothing when no XBOUT value has been
                        // received yet; only a FAILED result is logged below.
                        if (!worker.nmea_xbout.getIsSet()) return false;
                        XSensMessageConfig.fromXBOUT(worker.nmea_xbout.getValue()).save(f.getPath(), false, "   ", false);
                        return true;
                    })
                == GpsSharedFiles.Result.FAILED)
        {
                    Logger.error("AppGpsRecording", "Could not write "
                        + gps.filePrefix + "xsenscfg.json"
                        + " in " + gps.targetFolder);
        }
    }

    @Override
    public File getRecordingFolderPath()
    {
        // Same lookup order as the constructor window: the field, then the thread-local, then the
        // base.
        if (targetFolder != null) return targetFolder;
        File pending = PENDING_TARGET.get();
        return pending != null ? pending : super.getRecordingFolderPath();
    }

    /** {@code true} iff this recording writes into a session folder directly. */
    public boolean isFlat() { return flat; }
}
