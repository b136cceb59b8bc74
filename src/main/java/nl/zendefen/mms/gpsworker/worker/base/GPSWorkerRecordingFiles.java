/*
 * The files of one GPS recording, open from construction until close. From the worker's data
 * sources it writes the .gps and .dat lines (GPSFileWriter, DatFileWriter) at most once per
 * configured line interval, the received NMEA sentences to .nmea (per sentence kind at most once
 * per NMEA interval), and for formats without NMEA the decoded sentences to the .txt text log. When
 * raw saving is on, every byte read from the receiver goes to .raw through the input multiplexer.
 * The configuration's extra TCP logs ("host:port" -> name) are saved next to them. While paused
 * nothing is written. Files are opened through createWriter/createStream, which subclasses may
 * replace (they are called from this constructor).
 */
package nl.zendefen.mms.gpsworker.worker.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.io.network.tcpsaver.ManagedTcpSaver;
import nl.zendefen.core.io.streams.decorators.InputStreamMultiplexer;
import nl.zendefen.core.io.streams.decorators.OutputFlushedStream;
import nl.zendefen.core.io.writers.decorators.FlushWriter;
import nl.zendefen.core.metadata.text.customerspecific.DatFileWriter;
import nl.zendefen.core.metadata.text.customerspecific.GPSFileWriter;
import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.mms.gpsworker.worker.enums.LogFileLineInterval;
import nl.zendefen.mms.gpsworker.worker.enums.TrajectorySource;

/**
 * Every writer, stream and timestamp below is touched only while holding lock. The constructor and
 * close() are the only places where writers are created or dropped.
 */
public class GPSWorkerRecordingFiles implements AutoCloseable {

    private static final String logtag = "GPSWorkerRecordingFiles";

    private final GPSWorkerConfiguration config;
    private final GPSWorkerRecording recording;
    private final InputStreamMultiplexer multiplexer;
    /**
     * True only for the SensorFused trajectory source. It decides which messages carry the
     * position for the line data and which messages make lines due.
     */
    private final boolean fused;

    /**
     * Shared by update, onNMEA, close and RawTap. Because of this, a data callback, raw bytes from
     * the receiver and closing never run at the same time.
     */
    private final Object lock = new Object();
    /**
     * Handles returned by the observable sources. close() closes each one so that no more
     * callbacks arrive.
     */
    private final List<AutoCloseable> registrations = new ArrayList<>();
    /**
     * Holds only the savers whose start() succeeded, so close() stops exactly those.
     */
    private final List<ManagedTcpSaver> tcp_savers = new ArrayList<>();
    /**
     * Time of the last written sentence for each talker+sentence kind. A kind that is missing from
     * the map is written at once.
     */
    private final Map<String, Long> nmea_last_written = new HashMap<>();

    private GPSFileWriter gps_writer;
    private DatFileWriter dat_writer;
    private Writer nmea_writer;
    private Writer text_writer;
    private OutputStream raw_stream;
    private OutputStream raw_tap;
    /**
     * Starting at 0 makes the first position message due, because the current epoch milliseconds
     * are far past any interval.
     */
    private long gps_last_line = 0;
    private long dat_last_line = 0;
    private boolean closed = false;
    private boolean write_error_logged = false;
    /**
     * Volatile because setPaused writes it without the lock, while the callbacks read it under the
     * lock.
     */
    private volatile boolean paused = false;

    public GPSWorkerRecordingFiles(GPSWorkerConfiguration config, GPSWorkerRecording recording,
            InputStreamMultiplexer multiplexer, GPSWorkerBase.GPSWorkerDataSources sources) throws Exception {
        this(config, recording, multiplexer, sources, null);
    }

    /** socketFactory connects the extra TCP logs (null: plain sockets). */
    public GPSWorkerRecordingFiles(GPSWorkerConfiguration config, GPSWorkerRecording recording,
            InputStreamMultiplexer multiplexer, GPSWorkerBase.GPSWorkerDataSources sources, SocketFactory socketFactory) throws Exception {
        this.config = config;
        this.recording = recording;
        this.multiplexer = multiplexer;
        this.fused = config.getTrajectorySource() == TrajectorySource.SensorFused;

        // If anything below throws, the finally block closes whatever was opened so far. close()
        // checks every member for null, so a half-built object is handled.
        boolean opened = false;
        try {
            if (config.getGPSFileMinIntervalMillis() != LogFileLineInterval.DISABLED)
                gps_writer = new GPSFileWriter(openWriter(recording.getGPSFile()));
            if (config.getDATFileMinIntervalMillis() != LogFileLineInterval.DISABLED)
                dat_writer = new DatFileWriter(openWriter(recording.getDATFile()));
            // A recording has either a .nmea file or a text log, never both. The text log exists
            // only when the format has no NMEA and bundled documentation is enabled.
            if (config.getGPSFormat().containsNMEA()) {
                if (config.getNMEAFileMinIntervalMillis() != LogFileLineInterval.DISABLED)
                    nmea_writer = openWriter(recording.getNMEAFile());
            } else if (config.getSaveBundledDocumentation()) {
                text_writer = openWriter(recording.getSerialLoggerFile());
            }
            if (config.getSaveRaw()) {
                // The raw stream gets the same auto-flush settings as the text writers, and only
                // when auto-flush is enabled.
                OutputFlushedStream raw = new OutputFlushedStream(createStream(recording.getRawFile()));
                if (config.getOutputAutoFlushEnable()) {
                    raw.setFlushMode(config.getAutoFlushMode());
                    raw.setFlushThreshold(config.getAutoFlushThreshold());
                }
                raw_stream = raw;
                raw_tap = new RawTap();
                // From here on, the multiplexer sends every received byte to RawTap.write.
                multiplexer.addOutput(raw_tap);
            }

            registrations.add(sources.observable_src_nmea.registerObserverCloseable(this::onNMEA));
            // The second argument to update says whether the message makes lines due. GGA only
            // updates the data; it never writes a line.
            registrations.add(sources.observable_src_gga.registerObserverCloseable(gga -> update(() -> {
                if (gps_writer != null) gps_writer.getGPSData().setFromGGA(gga, !fused);
                if (dat_writer != null) dat_writer.getData().setFromGGA(gga, !fused);
            }, false)));
            // RMC and non-fused data make lines due only when the trajectory is not sensor-fused.
            registrations.add(sources.observable_src_rmc.registerObserverCloseable(rmc -> update(() -> {
                if (gps_writer != null) gps_writer.getGPSData().setFromRMC(rmc, !fused);
                if (dat_writer != null) dat_writer.getData().setFromRMC(rmc, !fused);
            }, !fused)));
            registrations.add(sources.observable_src_nf.registerObserverCloseable(nf -> update(() -> {
                if (gps_writer != null) gps_writer.getGPSData().setFromNonFused(nf, !fused);
                if (dat_writer != null) dat_writer.getData().setFromNonFused(nf, !fused);
            }, !fused)));
            registrations.add(sources.observable_src_sf.registerObserverCloseable(sf -> update(() -> {
                // Sensor-fused data is ignored unless fused is set. Its update flag is also false
                // then, so it neither changes the data nor writes.
                if (!fused) return;
                if (gps_writer != null) gps_writer.getGPSData().setFromSensorFused(sf);
                if (dat_writer != null) dat_writer.getData().setFromSensorFused(sf);
            }, fused)));
            registrations.add(sources.observable_src_prdid.registerObserverCloseable(prdid -> update(() -> {
                if (dat_writer != null) dat_writer.getData().setFromPRDID(prdid);
            }, false)));
            registrations.add(sources.observable_src_pashr.registerObserverCloseable(pashr -> update(() -> {
                if (gps_writer != null) gps_writer.getGPSData().setFromPASHR(pashr);
                if (dat_writer != null) dat_writer.getData().setFromPASHR(pashr);
            }, false)));
            // BESTPOSA and the navigation solution make lines due in both modes.
            registrations.add(sources.observable_src_nvascii_bpa.registerObserverCloseable(bestpos -> update(() -> {
                if (gps_writer != null) gps_writer.getGPSData().setFromBESTPOSA(bestpos);
                if (dat_writer != null) dat_writer.getData().setFromBESTPOSA(bestpos);
            }, true)));
            registrations.add(sources.observable_src_nvascii_insatta.registerObserverCloseable(insatta -> update(() -> {
                if (gps_writer != null) gps_writer.getGPSData().setFromINSATTA(insatta);
                if (dat_writer != null) dat_writer.getData().setFromINSATTA(insatta);
            }, false)));
            registrations.add(sources.observable_src_apx_navigation.registerObserverCloseable(navigation -> update(() -> {
                if (gps_writer != null) gps_writer.getGPSData().setFromApplanixNavigationSolution(navigation);
                if (dat_writer != null) dat_writer.getData().setFromApplanixNavigationSolution(navigation);
            }, true)));
            registrations.add(sources.observable_src_apx_performance.registerObserverCloseable(performance -> update(() -> {
                if (dat_writer != null) dat_writer.getData().setFromApplanixNavigationPerformance(performance);
            }, false)));
            registrations.add(sources.observable_src_apx_gnss_status.registerObserverCloseable(status -> update(() -> {
                if (gps_writer != null) gps_writer.getGPSData().setFromApplanixPrimaryGNSSStatus(status);
            }, false)));

            // Started last, after every file and observer is in place. A saver that fails to start
            // is logged and does not stop the constructor.
            startExtraTcpLogs(socketFactory);
            // Setting opened only after every step has succeeded keeps the finally block from
            // closing a fully built object.
            opened = true;
        } finally {
            if (!opened)
                close();
        }
    }

    private Writer openWriter(File file) throws Exception {
        // The auto-flush mode and threshold are applied only when auto-flush is enabled. Otherwise
        // the FlushWriter keeps its own defaults.
        final FlushWriter writer = new FlushWriter(createWriter(file));
        if (config.getOutputAutoFlushEnable()) {
            writer.setFlushMode(config.getAutoFlushMode());
            writer.setFlushThreshold(config.getAutoFlushThreshold());
        }
        return writer;
    }

    protected Writer createWriter(File file) throws Exception {
        // Uses US-ASCII. OutputStreamWriter replaces characters that cannot be mapped to ASCII
        // with '?'.
        return new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.US_ASCII);
    }

    protected OutputStream createStream(File file) throws Exception {
        return new FileOutputStream(file);
    }

    private void startExtraTcpLogs(SocketFactory socketFactory) {
        for (Map.Entry<String, String> log : config.getExtraTcpLogs().entrySet()) {
            // Example: base name "rec01" and log name "lidar" give rec01_lidar.raw in the
            // recording folder.
            final File file = new File(recording.getRecordingFolderPath(), recording.getFileUniqueBaseName() + "_" + log.getValue() + ".raw");
            final ManagedTcpSaver saver = new ManagedTcpSaver();
            saver.setEndpoint(Endpoint.parse(log.getKey()));
            saver.setOutputPath(file.getPath());
            saver.setSocketFactory(socketFactory);
            try {
                saver.start();
                tcp_savers.add(saver);
            } catch (IOException e) {
                Logger.error(logtag, "Could not save extra TCP log " + log.getKey() + " to " + file + "! " + e.getMessage());
            }
        }
    }

    /** Applies a message to the line data and, for a position message, writes the due lines. */
    private void update(Runnable apply, boolean position) {
        synchronized (lock) {
            // Once closed, messages that are still in flight are dropped before they touch writers
            // that are closed or null.
            if (closed)
                return;
            // The data is applied even while paused, so the first line after resuming uses current
            // values.
            apply.run();
            if (!position || paused)
                return;
            final long now = System.currentTimeMillis();
            // One try covers both writers. An IOException from the .gps line therefore skips the
            // .dat line for this message, and neither timestamp advances for a line that failed.
            try {
                if (gps_writer != null && isDue(now, gps_last_line, config.getGPSFileMinIntervalMillis())) {
                    gps_writer.writeLine();
                    gps_last_line = now;
                }
                if (dat_writer != null && isDue(now, dat_last_line, config.getDATFileMinIntervalMillis())) {
                    dat_writer.writeLine();
                    dat_last_line = now;
                }
            } catch (IOException e) {
                logWriteError(e);
            }
        }
    }

    /** A line is due once its interval has passed; 10 % of the interval absorbs arrival jitter. */
    private static boolean isDue(long now, long last, LogFileLineInterval interval) {
        // An interval of 0 or less means every message is due. With 1000 ms, a line is due 900 ms
        // after the last one. With 250 ms, integer division gives 25, so it is due after 225 ms.
        return interval.interval_millis <= 0 || now - last >= interval.interval_millis - interval.interval_millis / 10;
    }

    private void onNMEA(NMEAMessage msg) {
        synchronized (lock) {
            // While paused, NMEA sentences are dropped entirely, not buffered.
            if (closed || paused)
                return;
            try {
                if (nmea_writer != null) {
                    // Example: talker "GP" and sentence "GGA" give the kind "GPGGA". Each kind is
                    // limited separately, so a frequent kind cannot suppress a rare one.
                    final String kind = msg.getTalker() + msg.getSentence();
                    final long now = System.currentTimeMillis();
                    final Long last = nmea_last_written.get(kind);
                    if (last == null || isDue(now, last, config.getNMEAFileMinIntervalMillis())) {
                        // The .nmea file always gets the checksum and a CRLF ending.
                        nmea_writer.write(msg.toString(true) + "\r\n");
                        nmea_last_written.put(kind, now);
                    }
                }
                // The text log writes every sentence, without rate limiting. Whether it includes
                // the checksum follows the configuration.
                if (text_writer != null)
                    text_writer.write(msg.toString(config.getTextRecordingEnableChecksum()) + "\r\n");
            } catch (IOException e) {
                logWriteError(e);
            }
        }
    }

    private void logWriteError(IOException e) {
        // Only the first write error of this object is logged. Later failures, from any file, pass
        // silently so that a full disk does not flood the log.
        if (!write_error_logged) {
            write_error_logged = true;
            Logger.error(logtag, "Could not write to recording " + recording.getRecordingFolderPath() + "! " + e);
        }
    }

    public GPSWorkerRecording getRecording() {
        return recording;
    }

    /** While paused, nothing is written to the files. */
    public void setPaused(boolean paused) {
        // This does not stop the data updates. It only suppresses writes in update, onNMEA and
        // RawTap.
        this.paused = paused;
    }

    @Override
    public void close() throws Exception {
        synchronized (lock) {
            // Callbacks arriving from now on see closed and return, while the sources are detached
            // below without the lock held.
            closed = true;
        }
        if (raw_tap != null) {
            multiplexer.removeOutput(raw_tap);
            raw_tap = null;
        }
        // Clearing the lists and nulling raw_tap means a second close() detaches and stops nothing
        // more.
        for (AutoCloseable registration : registrations)
            registration.close();
        registrations.clear();
        for (ManagedTcpSaver saver : tcp_savers)
            saver.stop();
        tcp_savers.clear();
        synchronized (lock) {
            // The nested finally blocks make sure every writer and the raw stream get their
            // close() call even if an earlier one throws. The first exception then propagates.
            try {
                if (gps_writer != null)
                    gps_writer.close();
            } finally {
                try {
                    if (dat_writer != null)
                        dat_writer.close();
                } finally {
                    try {
                        if (nmea_writer != null)
                            nmea_writer.close();
                    } finally {
                        try {
                            if (text_writer != null)
                                text_writer.close();
                        } finally {
                            try {
                                if (raw_stream != null)
                                    raw_stream.close();
                            } finally {
                                gps_writer = null;
                                dat_writer = null;
                                nmea_writer = null;
                                text_writer = null;
                                raw_stream = null;
                            }
                        }
                    }
                }
            }
        }
    }

    /** Copies the receiver bytes to the raw file; a failing file never disturbs the reading. */
    private final class RawTap extends OutputStream {
        @Override
        public void write(int b) {
            // Single bytes go through the array overload, so the same checks and locking apply.
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) {
            synchronized (lock) {
                // Bytes are dropped while paused or after close.
                if (closed || paused || raw_stream == null)
                    return;
                try {
                    raw_stream.write(buffer, offset, length);
                } catch (IOException e) {
                    logWriteError(e);
                }
            }
        }
    }
}
