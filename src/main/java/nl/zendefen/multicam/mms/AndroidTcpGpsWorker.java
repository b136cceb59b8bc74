/*
 * Runs a TCP/IP GPS receiver worker on Android, adding to the base worker an alternating
 * primary/fallback connect, a timing manifest per recording, extra raw ICOM capture sockets and
 * live fix publishing. Connecting goes through connectSensor, which sets the configuration's
 * active endpoint before handing over to the base. startRecording stages a manifest in
 * timingLifecycle. startRecordingInternal then promotes it, saves it into the recording folder and
 * starts the ICOM savers, and stopRecordingInternal stops the savers before the base closes the
 * recording. Recording folders and files come from AppGpsRecording and, in SAF mode, from
 * AppGpsRecordingFiles. Each processing graph build replaces four observer registrations that push
 * the current fix into TelemetryRegistry.
 */
package nl.zendefen.multicam.mms;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;

import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.GPSState;
import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.io.streams.decorators.InputStreamMultiplexer;
import nl.zendefen.mms.Recording;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerConfiguration;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerRecording;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerRecordingFiles;
import nl.zendefen.mms.gpsworker.worker.implementations.TcpGPSWorker;
import nl.zendefen.multicam.MultiCamApplication;
import nl.zendefen.multicam.storage.StorageProvider;
import nl.zendefen.multicam.telemetry.GpsFix;
import nl.zendefen.multicam.telemetry.TelemetryRegistry;
import nl.zendefen.multicam.workers.tcpip.EthernetBoundIcomSaver;
import nl.zendefen.multicam.workers.tcpip.IcomEndpoint;
import nl.zendefen.multicam.workers.tcpip.TcpIpConfig;

/**
 * Android-flavoured TCP/IP GPS worker. This subclass adds:
 * <ul>
 *   <li>Recording folders owned by the app via {@link AppGpsRecording},
 *       with a timing manifest saved into the recording folder.</li>
 *   <li>Optional SAF mode via {@link AppGpsRecordingFiles}.</li>
 *   <li>Optional secondary raw-ICOM sockets — {@link #startIcomSavers} /
 *       {@link #stopIcomSavers} persist {@code <base>_<suffix>.gps}
 *       siblings of the standard {@code .gps}.</li>
 *   <li>Fallback receiver endpoint, alternated after failed connect attempts.</li>
 *   <li>Telemetry publish bridge — forwards every new fix into
 *       {@link TelemetryRegistry#getInstance()}.</li>
 * </ul>
 */
public class AndroidTcpGpsWorker extends TcpGPSWorker
{
    private static final String LOG_TAG = "AndroidTcpGpsWorker";

    /**
     * Carries one manifest across the start and stop calls: startRecording stages it,
     * startRecordingInternal promotes it, stopRecording marks it and stopRecordingInternal
     * releases it.
     */
    private final WorkerTimingLifecycle timingLifecycle = new WorkerTimingLifecycle();

    /**
     * Holds only savers whose start() succeeded, so stopIcomSavers stops exactly those; the list
     * is emptied after every stop.
     */
    private final List<EthernetBoundIcomSaver> icomSavers = new ArrayList<>();

    /** Telemetry observer registrations — captured so they can be closed deterministically on rebuild. */
    private AutoCloseable telemetryObsNf;
    private AutoCloseable telemetryObsSf;
    private AutoCloseable telemetryObsBestpos;
    private AutoCloseable telemetryObsInspvax;

    /** The app configuration backing this worker. */
    private final TcpIpConfig appConfig;

    /**
     * Primary/fallback endpoint switch state. While {@code true} the next
     * connect attempt targets the fallback receiver; while {@code false} it
     * targets the primary. Toggled after every failed attempt when a
     * fallback is configured.
     */
    private boolean useFallback;

    public AndroidTcpGpsWorker(TcpIpConfig appConfig) throws IOException
    {
        super(appConfig);
        this.appConfig   = appConfig;
        // Having a fallback is not enough to make the first attempt use it. The first attempt goes
        // to the fallback only when the configuration already carries an active endpoint at
        // construction time; otherwise it goes to the primary.
        this.useFallback = appConfig.hasFallback() && appConfig.getActiveEndpoint() != null;
        // No socket is opened here; connectSensor() establishes the transport from the worker loop.
        Logger.info(LOG_TAG, "Created; receiver at " + appConfig.getPrimaryHost() + ":" + appConfig.getPrimaryPort()
                           + " (fallback " + (appConfig.hasFallback()
                                                  ? appConfig.getFallbackHost().trim() + ":" + appConfig.getFallbackPort()
                                                  : "none") + ") via "
                           + (appConfig.getSocketFactory() != null ? "bound socket" : "system default")
                           + "; connects from the worker loop");
    }

    /**
     * Connect to a receiver. When a fallback is configured, a failed attempt
     * switches the next attempt to the other endpoint.
     *
     * @return {@code true} iff a receiver connection was established
     */
    @Override
    protected boolean connectSensor() throws IOException
    {
        // Checks hasFallback again, so the flag never routes an attempt to a fallback that is no
        // longer configured.
        boolean attemptFallback = useFallback && appConfig.hasFallback();

        // Point the base (and the logger) at this attempt's endpoint; null selects the primary.
        appConfig.setActiveEndpoint(attemptFallback
                                            ? new Endpoint(appConfig.getFallbackHost().trim(),
                                                           appConfig.getFallbackPort())
                                            : null);

        // Stays false if super.connectSensor throws, so the finally block treats an exception like
        // a refused connect and alternates as well.
        boolean connected = false;
        try
        {
            connected = super.connectSensor();
            if (connected && attemptFallback)
            {
                Logger.warning(LOG_TAG, "Connected via fallback " + appConfig.getEndpoint()
                                     + " (primary " + appConfig.getPrimaryHost() + ":" + appConfig.getPrimaryPort()
                                     + " unreachable)");
            }
            return connected;
        }
        finally
        {
            // Alternate only when the attempt got nowhere; a successful connect
            // keeps running on that endpoint.
            if (!connected && appConfig.hasFallback())
            {
                // Example with a fallback: the primary fails and the flag becomes true; the
                // fallback fails and it becomes false; the primary then succeeds and the flag
                // stays false, so a later reconnect tries the primary first. Without a fallback
                // the flag is never changed here.
                useFallback = !attemptFallback;
            }
        }
    }

    @Override
    public void startRecording(RecordingParameters params) throws Exception
    {
        // Capture the signal arrival and the recording request up front; the
        // actual start and data paths are captured once the recording is
        // committed (see startRecordingInternal below).
        final WorkerTimingManifest manifest = new WorkerTimingManifest();
        // The signal arrival is taken before the base starts, so the manifest records when the
        // request came in rather than when the recording was ready.
        manifest.captureSignalArrival(params.getTimestamp(), params.getUtcTimestamp());
        manifest.worker_id              = getId();
        manifest.worker_type            = "tcp_gps";
        manifest.hardware_id            = getDeviceName();
        manifest.configuration_file     = appConfig.getLoadedFilePath();
        manifest.mms_rec_label          = params.getLabel();
        // Staged only; startRecordingInternal promotes it once the base commits the recording.
        timingLifecycle.setPending(manifest);
        try
        {
            super.startRecording(params);
        }
        catch (Exception | Error e)
        {
            // Marks the staged manifest as failed before rethrowing, so the caller still receives
            // the original exception.
            timingLifecycle.startFailed(manifest, e);
            throw e;
        }
    }

    @Override
    public void stopRecording() throws Exception
    {
        // May be null when no manifest is current; stop timing is then skipped and the stop still
        // proceeds.
        final WorkerTimingManifest m = timingLifecycle.current();
        if (m != null) m.captureStopSignal();
        Throwable exc = null;
        // exc stays null on success, so finishStop gets null for a clean stop and the thrown
        // exception otherwise; that exception is rethrown unchanged.
        try { super.stopRecording(); }
        catch (Exception | Error e) { exc = e; throw e; }
        finally { if (m != null) m.finishStop(exc); }
    }

    @Override
    protected void startRecordingInternal(Recording recordingTmp) throws Exception
    {
        // Promoted before the base start so that the staged manifest becomes the current one; a
        // null result skips all manifest writing below.
        final WorkerTimingManifest manifest = timingLifecycle.promote();

        // Runs first because the post-start hook, the manifest and the ICOM savers all need the
        // recording folder and file base name that the base sets up.
        super.startRecordingInternal(recordingTmp);

        // Post-start hook of the recording (e.g. the XSens config file).
        AppGpsRecording.afterStart(recordingTmp, this);

        if (manifest != null)
        {
            // Taken after the base start and the hook have run, so the gap from the signal arrival
            // covers the whole start path.
            manifest.captureActualStart();
            manifest.data_paths     = Arrays.asList(
                    recordingTmp.getRecordingFolderPath().getAbsolutePath());
            manifest.status = "recording";
            manifest.saveToRecordingFolder(recordingTmp.getRecordingFolderPath());
        }

        // Savers that cannot connect are logged and skipped, so an unreachable ICOM port never
        // stops the main recording.
        startIcomSavers(recordingTmp);
    }

    @Override
    protected void stopRecordingInternal(Recording recordingTmp)
    {
        // Stop the ICOM savers before the base closes the recording.
        final WorkerTimingManifest m = timingLifecycle.current();
        // The savers are stopped first so their files are closed before the base finishes the
        // recording. m is read before the base stop and handed to clearIf, so only that manifest
        // is released.
        stopIcomSavers();
        super.stopRecordingInternal(recordingTmp);
        timingLifecycle.clearIf(m);
    }

    // ── Graph build with telemetry bridge ─────────────────────────────

    @Override
    protected void buildProcessingGraph()
    {
        // Closing the earlier registrations first keeps observers from an earlier build from
        // staying registered after a rebuild.
        closeTelemetryObservers();
        super.buildProcessingGraph();

        // Publish the current fix to TelemetryRegistry whenever any of the
        // position sources emits a message.
        final String      wid      = getId();
        // The worker id and registry are read once per build and captured by the four lambdas. Any
        // message on any source, whatever its content, triggers a full publish of the current fix.
        final TelemetryRegistry reg = TelemetryRegistry.getInstance();
        telemetryObsNf       = data_sources.observable_src_nf
                .registerObserverCloseable(msg -> publishCurrentFix(wid, reg));
        telemetryObsSf       = data_sources.observable_src_sf
                .registerObserverCloseable(msg -> publishCurrentFix(wid, reg));
        telemetryObsBestpos      = data_sources.observable_src_nvascii_bpa
                .registerObserverCloseable(msg -> publishCurrentFix(wid, reg));
        telemetryObsInspvax  = data_sources.observable_src_nvascii_inspvax
                .registerObserverCloseable(msg -> publishCurrentFix(wid, reg));
    }

    private void publishCurrentFix(String wid, TelemetryRegistry reg)
    {
        // Prefer the sensor-fused state once it has a latitude.
        final GPSState emaState = getSensorFusedState();
        // Uses the non-fused state when the fused state is null or has no latitude set.
        final GPSState state    =
                (emaState != null && emaState.location_latitude_deg.isSet())
                        ? emaState
                        : getNonFusedState();
        // System.nanoTime is a monotonic clock, so the stamp suits ordering and age checks but is
        // not a wall-clock time.
        reg.publish(wid, GpsFix.from(state, imu_state, System.nanoTime()));
    }

    private void closeTelemetryObservers()
    {
        // Each close has its own try, so one failing registration does not leave the others open.
        try { if (telemetryObsNf       != null) telemetryObsNf.close();       } catch (Exception ignored) {}
        try { if (telemetryObsSf       != null) telemetryObsSf.close();       } catch (Exception ignored) {}
        try { if (telemetryObsBestpos      != null) telemetryObsBestpos.close();      } catch (Exception ignored) {}
        try { if (telemetryObsInspvax  != null) telemetryObsInspvax.close();  } catch (Exception ignored) {}
        // Nulling the fields makes a repeated call a no-op.
        telemetryObsNf       = null;
        telemetryObsSf       = null;
        telemetryObsBestpos      = null;
        telemetryObsInspvax  = null;
    }

    // ── Recording override — open a Recording whose folder we own ────

    @Override
    protected Recording createRecording(RecordingParameters params) throws IOException
    {
        // appConfig serves as the GPS worker configuration, the device name as the worker
        // identifier, and no data subfolder is requested.
        return AppGpsRecording.create(params, appConfig, getDeviceName(), /* dataSubfolder */ null);
    }

    @Override
    protected GPSWorkerRecordingFiles createRecordingFiles(
            GPSWorkerConfiguration configuration,
            GPSWorkerRecording recording,
            InputStreamMultiplexer multiplexer,
            GPSWorkerBase.GPSWorkerDataSources dataSources) throws Exception
    {
        final StorageProvider sp = MultiCamApplication.getInstance().getStorageProvider();
        // A missing storage provider counts as non-SAF, so the base writer is used together with
        // the configured socket factory.
        if (sp == null || !sp.isSafMode())
        {
            // Without SAF the base writes the files directly.
            return new GPSWorkerRecordingFiles(configuration, recording, multiplexer, dataSources,
                    appConfig.getSocketFactory());
        }
        // In SAF mode every file is opened through the provider.
        return AppGpsRecordingFiles.create(configuration, recording, multiplexer, dataSources, sp);
    }

    // ── ICOM savers ───────────────────────────────────────────────────

    private void startIcomSavers(Recording recordingTmp)
    {
        final List<IcomEndpoint> eps = appConfig.getExtraIcomEndpoints();
        // A null or empty list means no extra sockets are opened.
        if (eps == null || eps.isEmpty()) return;

        // Raw ICOM bytes are stored next to the standard files in the
        // recording folder, named "<base>_<suffix>.gps".
        final String baseName = ((GPSWorkerRecording)recordingTmp).getFileBaseName();
        // The cast holds for recordings this worker creates, because createRecording returns an
        // AppGpsRecording, whose base name already includes its file prefix. Example: base name
        // "r1_track" and suffix "aux" give "r1_track_aux.gps".
        final File folder = recordingTmp.getRecordingFolderPath();
        final SocketFactory socketFactory = appConfig.getSocketFactory();
        for (final IcomEndpoint ep : eps)
        {
            // An entry is skipped when its host is null or empty or its suffix is null. An empty
            // suffix is accepted and yields "<base>_.gps".
            if (ep.getHost() == null || ep.getHost().isEmpty() || ep.getSuffix() == null)
            {
                Logger.warning(LOG_TAG, "Skipping incomplete IcomEndpoint: " + ep);
                continue;
            }
            final File out = new File(folder, baseName + "_" + ep.getSuffix() + ".gps");
            final EthernetBoundIcomSaver saver = new EthernetBoundIcomSaver(ep, out, socketFactory);
            try
            {
                saver.start();
                icomSavers.add(saver);
                Logger.info(LOG_TAG, "Started ICOM saver: " + ep);
            }
            catch (IOException e)
            {
                // A saver that failed to start is not added to the list, and the loop continues
                // with the next endpoint.
                Logger.error(LOG_TAG, "Failed to start ICOM saver for " + ep + ": " + e.getMessage());
            }
        }
    }

    private void stopIcomSavers()
    {
        for (final EthernetBoundIcomSaver s : icomSavers)
        {
            s.stop();
        }
        // Clearing makes a second call do nothing and lets the next recording start with an empty
        // list.
        icomSavers.clear();
    }
}
