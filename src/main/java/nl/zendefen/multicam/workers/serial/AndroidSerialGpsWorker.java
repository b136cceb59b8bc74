/*
 * GPS worker for a receiver on a USB-serial port (u-blox, XSens, NovAtel), opened by
 * SerialGpsWorkerFactory. The port's reads and writes are the streams the GPS worker base parses
 * and sends commands through. Like the other app GPS workers it records into an AppGpsRecording
 * folder (SAF files when the storage provider is in SAF mode) and publishes every new fix to
 * TelemetryRegistry under its worker id. A failed read means the device is gone: the port is
 * closed and later connects fail until the worker is recreated. deinit closes port and connection.
 */
package nl.zendefen.multicam.workers.serial;

import android.hardware.usb.UsbDeviceConnection;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.GPSState;
import nl.zendefen.core.io.streams.decorators.InputStreamMultiplexer;
import nl.zendefen.mms.Recording;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerConfiguration;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerRecording;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerRecordingFiles;
import nl.zendefen.multicam.MultiCamApplication;
import nl.zendefen.multicam.mms.AppGpsRecording;
import nl.zendefen.multicam.mms.AppGpsRecordingFiles;
import nl.zendefen.multicam.storage.StorageProvider;
import nl.zendefen.multicam.telemetry.GpsFix;
import nl.zendefen.multicam.telemetry.TelemetryRegistry;

/**
 * Adapts one USB-serial port to the GPS worker base. PortInputStream and PortOutputStream turn the
 * port's packet reads and timed writes into streams, and the volatile portClosed flag, set once by
 * closePort, is checked by connectSensor, getGPSInputStream and the reader, so after one failed
 * read or interrupt the port stays unusable. Telemetry observers are registered again on each
 * graph build, and recording files go through SAF storage only when the provider is in SAF mode.
 */
public class AndroidSerialGpsWorker extends GPSWorkerBase {

    private static final String LOG_TAG = "AndroidSerialGpsWorker";
    /**
     * Passed to each port.write, so every outgoing chunk gets one second to complete.
     */
    private static final int WRITE_TIMEOUT_MS = 1000;

    private final SerialConfig serialConfig;
    private final String deviceLabel;
    private final UsbSerialPort port;
    private final UsbDeviceConnection connection;
    private final InputStream portInput = new PortInputStream();
    private final OutputStream portOutput = new PortOutputStream();
    private volatile boolean portClosed = false;

    private AutoCloseable telemetryObsRmc;
    private AutoCloseable telemetryObsNf;
    private AutoCloseable telemetryObsSf;

    public AndroidSerialGpsWorker(SerialConfig config, String deviceLabel, UsbSerialPort port, UsbDeviceConnection connection) {
        super(config);
        this.serialConfig = config;
        this.deviceLabel = deviceLabel;
        this.port = port;
        this.connection = connection;
        Logger.info(LOG_TAG, "Created serial GPS worker on " + deviceLabel + " at " + config.getBaudRate() + " baud, format " + config.getGPSFormat());
    }

    @Override
    protected boolean connectSensor() throws IOException {
        // The port was opened before construction, so connecting only checks that it is still
        // open; a closed port is reported as an IOException rather than a false return.
        if (portClosed) {
            throw new IOException("USB port of " + deviceLabel + " is closed");
        }
        return true;
    }

    @Override
    protected void interruptSensorInput() {
        // Interrupting closes the port, after which the reader's fill returns end of input at its
        // next check and getGPSInputStream hands out null.
        closePort();
    }

    /**
     * Reached from the reader on a read error, from interruptSensorInput and from deinit; the lock
     * and the flag make only the first call close anything. The connection is closed even when
     * port.close throws.
     */
    private synchronized void closePort() {
        if (portClosed) return;
        portClosed = true;
        try {
            port.close();
        } catch (IOException e) {
            Logger.debug(LOG_TAG, "Closing the port of " + deviceLabel + ": " + e.getMessage());
        }
        connection.close();
    }

    // ── Telemetry bridge ──

    @Override
    protected void buildProcessingGraph() {
        // Closing the previous observers first keeps repeated graph builds from stacking extra
        // sets of observers that would publish each fix more than once.
        closeTelemetryObservers();
        super.buildProcessingGraph();
        final String workerId = getId();
        final TelemetryRegistry registry = TelemetryRegistry.getInstance();
        telemetryObsRmc = data_sources.observable_src_rmc.registerObserverCloseable(msg -> publishCurrentFix(workerId, registry));
        telemetryObsNf = data_sources.observable_src_nf.registerObserverCloseable(msg -> publishCurrentFix(workerId, registry));
        telemetryObsSf = data_sources.observable_src_sf.registerObserverCloseable(msg -> publishCurrentFix(workerId, registry));
    }

    private void publishCurrentFix(String workerId, TelemetryRegistry registry) {
        final GPSState fused = getSensorFusedState();
        // The fused state wins whenever it has a latitude; otherwise the non-fused state is
        // published, so fixes still go out before fusion yields a position.
        final GPSState state = fused.location_latitude_deg.isSet() ? fused : getNonFusedState();
        // Every RMC, non-fused or fused message publishes the whole current state, stamped with
        // the current System.nanoTime.
        registry.publish(workerId, GpsFix.from(state, imu_state, System.nanoTime()));
    }

    private void closeTelemetryObservers() {
        // A failure closing one observer is ignored so the others still close; the fields are then
        // nulled, so a later call finds nothing to close.
        for (AutoCloseable obs : new AutoCloseable[]{telemetryObsRmc, telemetryObsNf, telemetryObsSf}) {
            try {
                if (obs != null) obs.close();
            } catch (Exception ignored) {
            }
        }
        telemetryObsRmc = null;
        telemetryObsNf = null;
        telemetryObsSf = null;
    }

    // ── Recording ──

    @Override
    protected Recording createRecording(RecordingParameters params) throws IOException {
        return AppGpsRecording.create(params, serialConfig, getDeviceName(), null);
    }

    @Override
    protected GPSWorkerRecordingFiles createRecordingFiles(GPSWorkerConfiguration configuration, GPSWorkerRecording recording,
                                                           InputStreamMultiplexer multiplexer,
                                                           GPSWorkerBase.GPSWorkerDataSources dataSources) throws Exception {
        final StorageProvider storage = MultiCamApplication.getInstance().getStorageProvider();
        // With no storage provider, or one not in SAF mode, the base class writes the files
        // itself.
        if (storage != null && storage.isSafMode()) {
            return AppGpsRecordingFiles.create(configuration, recording, multiplexer, dataSources, storage);
        }
        return super.createRecordingFiles(configuration, recording, multiplexer, dataSources);
    }

    @Override
    protected void startRecordingInternal(Recording recording) throws Exception {
        super.startRecordingInternal(recording);
        AppGpsRecording.afterStart(recording, this);
    }

    // ── Streams ──

    @Override
    protected String getDeviceName() {
        return deviceLabel;
    }

    @Override
    protected InputStream getGPSInputStream() {
        // Once the port is closed this returns null instead of a stream that would only report end
        // of input.
        return portClosed ? null : portInput;
    }

    @Override
    protected OutputStream getGPSOutputStream() {
        return portOutput;
    }

    @Override
    public void deinit() {
        // The base shuts down first, then the telemetry observers, and the port and connection are
        // closed last.
        super.deinit();
        closeTelemetryObservers();
        closePort();
    }

    /** Reads the port packet by packet; a read error closes the port. */
    private final class PortInputStream extends InputStream {
        private final byte[] buffer = new byte[4096];
        private int position = 0;
        private int count = 0;

        private boolean fill() throws IOException {
            // Loops until the buffer holds unread bytes, so a port read that returns no bytes is
            // simply retried; position >= count means the last packet is used up.
            while (position >= count) {
                if (portClosed) return false;
                try {
                    count = port.read(buffer, 0);
                } catch (IOException e) {
                    // The port is closed before rethrowing, so the caller sees the error and later
                    // reads return -1.
                    closePort();
                    throw e;
                }
                position = 0;
            }
            return true;
        }

        @Override
        public int read() throws IOException {
            if (!fill()) return -1;
            return buffer[position++] & 0xFF;
        }

        @Override
        public int read(byte[] dest, int offset, int length) throws IOException {
            // Per the InputStream contract a zero-length read returns 0 without touching the port.
            if (length == 0) return 0;
            if (!fill()) return -1;
            // Copies only what is left of the current packet: with 10 unread bytes and length 64
            // it returns 10, and the next call reads a new packet.
            final int n = Math.min(length, count - position);
            System.arraycopy(buffer, position, dest, offset, n);
            position += n;
            return n;
        }
    }

    private final class PortOutputStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            // A single byte is sent through the array path, so it becomes its own USB write.
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] data, int offset, int length) throws IOException {
            // port.write takes a whole array, so the slice is copied out first: offset 4 and
            // length 3 sends data[4] to data[6].
            port.write(Arrays.copyOfRange(data, offset, offset + length), WRITE_TIMEOUT_MS);
        }
    }
}
