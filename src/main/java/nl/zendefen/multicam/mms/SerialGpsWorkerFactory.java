/*
 * Opens a serial port on one specific USB GPS receiver and wraps it in a worker. createWorker
 * confirms the device is still attached, then probes for a driver (the default prober first, then
 * a custom vendor/product table). It next requires USB permission, opens the connection and the
 * first port with the configured line settings, adjusts XSens decoder options, and hands the port
 * and connection to the worker. Missing permission sends at most one outstanding system request
 * across all factories and fails this attempt, so a later call has to succeed once access is
 * granted. The SerialConfig is changed in place by the constructor and by createWorker.
 */
package nl.zendefen.multicam.mms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.usb.WellKnownUSBDevice;
import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.IWorkerFactory;
import nl.zendefen.multicam.workers.serial.AndroidSerialGpsWorker;
import nl.zendefen.multicam.workers.serial.SerialConfig;

/**
 * Factory that creates {@link AndroidSerialGpsWorker} instances for USB-Serial GPS receivers
 * (u-blox, XSens, NovAtel). Each instance is bound to a single {@link UsbDevice}.
 */
public class SerialGpsWorkerFactory implements IWorkerFactory {
    private static final String LOG_TAG = "SerialGpsWorkerFactory";

    private final Context appContext;
    private final String workerId;
    private final SerialConfig config;
    private final UsbDevice boundDevice;

    /** Guard against re-entrant permission requests */
    private static final AtomicBoolean permissionRequestPending = new AtomicBoolean(false);

    /**
     * @param ctx          any context (application context is extracted)
     * @param workerId     unique worker identifier
     * @param config       pre-loaded serial configuration
     * @param boundDevice  the specific USB device to bind to (matched by device ID)
     */
    public SerialGpsWorkerFactory(final Context ctx, final String workerId,
                                  final SerialConfig config, final UsbDevice boundDevice) {
        this.appContext = ctx.getApplicationContext();
        this.workerId = workerId;
        this.config = config;
        this.boundDevice = boundDevice;

        // These setters modify the caller's SerialConfig object, which keeps this worker id
        // afterwards.
        config.setMMSWorkerId(workerId);
        config.setMMSDisplayName(workerId);
    }

    @Override
    public IWorker createWorker() throws Exception {
        final UsbManager manager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            throw new IllegalStateException("UsbManager not available");
        }

        // Verify the bound device is still attached
        UsbDevice found = null;
        // Devices are matched by device ID only. found serves purely as a presence check; probing
        // and opening below use boundDevice.
        for (final UsbDevice device : manager.getDeviceList().values()) {
            if (device.getDeviceId() == boundDevice.getDeviceId()) {
                found = device;
                break;
            }
        }
        if (found == null) {
            throw new IOException("Bound USB device " + describeDevice(boundDevice)
                    + " is no longer connected");
        }

        final String vidPid = describeDevice(boundDevice);
        Logger.info(LOG_TAG, "[" + workerId + "] Opening bound device: " + vidPid);

        // Probe to get the correct driver, falling back to the custom probe table
        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        // The custom table is consulted only when the default prober returns null.
        UsbSerialDriver driver = prober.probeDevice(boundDevice);
        if (driver == null) {
            prober = buildCustomProber();
            driver = prober.probeDevice(boundDevice);
        }
        if (driver == null) {
            throw new IOException("No serial driver found for bound device " + vidPid);
        }

        // Request USB permission if needed
        if (!manager.hasPermission(boundDevice)) {
            // Only the caller that moves the flag from false to true sends the system request.
            if (permissionRequestPending.compareAndSet(false, true)) {
                final String intentAction = "nl.zendefen.multicam.USB_PERMISSION";
                // Clear the flag once the user answers (granted or denied) so later calls can ask again.
                final BroadcastReceiver answerReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        permissionRequestPending.set(false);
                        appContext.unregisterReceiver(this);
                    }
                };
                appContext.registerReceiver(answerReceiver, new IntentFilter(intentAction),
                        Context.RECEIVER_NOT_EXPORTED);
                final PendingIntent pi = PendingIntent.getBroadcast(
                        appContext, 0, new Intent(intentAction),
                        PendingIntent.FLAG_IMMUTABLE);
                manager.requestPermission(boundDevice, pi);
                Logger.info(LOG_TAG, "[" + workerId
                        + "] Requested USB permission for " + vidPid);
            } else {
                Logger.debug(LOG_TAG, "[" + workerId
                        + "] USB permission request already pending");
            }
            // The exception is thrown whether or not a request was just sent, so no worker exists
            // until permission is present.
            throw new IOException("No permission for USB device " + vidPid
                    + " \u2014 waiting for user to grant permission");
        }
        // The flag is cleared once permission exists, so a later loss of permission can trigger a
        // fresh request.
        permissionRequestPending.set(false);

        // Open connection + serial port
        final UsbDeviceConnection usbConn = manager.openDevice(boundDevice);
        if (usbConn == null) {
            throw new IOException("Failed to open USB device connection for " + vidPid);
        }

        // Only the first port is used; any further ports on the device are ignored.
        final List<UsbSerialPort> ports = driver.getPorts();
        if (ports.isEmpty()) {
            // The connection is closed here because the try/catch that releases resources below
            // hasn't been entered yet.
            usbConn.close();
            throw new IOException("No serial ports available on device " + vidPid);
        }
        // From here the port and connection are owned by the returned worker, or released by the
        // catch below on failure.
        final UsbSerialPort serialPort = ports.get(0);

        try {
            serialPort.open(usbConn);
            serialPort.setParameters(
                    config.getBaudRate(),
                    config.getDataBits(),
                    config.getStopBits(),
                    config.getParity()
            );

            // Set log appendix so log files are named per-worker instance
            config.setLogAppendix(workerId);

            // Apply XSens-specific overrides
            applyXSensOverrides();

            return new AndroidSerialGpsWorker(config, vidPid, serialPort, usbConn);
        } catch (Exception e) {
            // Release the port and connection on failure.
            try { serialPort.close(); } catch (IOException ignored) {}
            // The port closes before the connection. Any IOException from closing the port is
            // swallowed, so the original failure is what gets rethrown.
            usbConn.close();
            throw e;
        }
    }

    @Override
    public String getWorkerTypeName() {
        return "Serial GPS Worker";
    }

    /**
     * Applies XSens-specific overrides for serial operation:
     * <ul>
     *   <li>NMEA timesync is disabled, since XBUS does not produce NMEA ZDA.</li>
     *   <li>The async decoder is enabled.</li>
     *   <li>A chunk size below 256 bytes is raised to 512.</li>
     *   <li>readFullChunks is disabled.</li>
     * </ul>
     */
    private void applyXSensOverrides() {
        // Non-XSens formats keep their timesync setting unchanged; only XSens combined with
        // timesync enabled reaches the disable step.
        if (config.getGPSFormat().isXSens() && config.getEnableNMEASystemTimeSynchronization()) {
            Logger.warning(LOG_TAG, "[" + workerId + "] Disabling NMEA timesync for XBUS format"
                    + " — XBUS does not produce NMEA ZDA; timesync would deadlock the device");
            config.setEnableNMEASystemTimeSynchronization(false);
        }
        if (config.getGPSFormat().isXSens()) {
            // Force async decoder
            if (!config.getXSensDecoderUseBuffer()) {
                Logger.info(LOG_TAG, "[" + workerId + "] Enabling async XBUS decoder for serial"
                        + " — sync mode hits native buffer limit on large MTi frames");
                config.setXSensDecoderUseBuffer(true);
            }
            // Minimum chunk size
            if (config.getXSensDecoderChunkSize() < 256) {
                Logger.info(LOG_TAG, "[" + workerId + "] Increasing XBUS chunk size from "
                        + config.getXSensDecoderChunkSize() + " to 512");
                config.setXSensDecoderChunkSize(512);
            }
            // Disable readFullChunks for serial so reads don't block until the full
            // chunk buffer is filled.
            if (config.getXSensDecoderReadFullChunks()) {
                Logger.info(LOG_TAG, "[" + workerId + "] Disabling readFullChunks for serial"
                        + " XBUS — avoids blocking until full buffer is filled");
                config.setXSensDecoderReadFullChunks(false);
            }
            Logger.info(LOG_TAG, "[" + workerId + "] XBUS decoder config:"
                    + " async=" + config.getXSensDecoderUseBuffer()
                    + " chunkSize=" + config.getXSensDecoderChunkSize()
                    + " readFull=" + config.getXSensDecoderReadFullChunks()
                    + " validate=" + config.getXSensDecoderValidate());
        } else {
            Logger.info(LOG_TAG, "[" + workerId + "] GPS format is "
                    + config.getGPSFormat() + " (not XSens) — async XBUS override not applied");
        }
    }

    @Override
    public MMSConfiguration getMMSConfiguration() {
        // Returns the same object this factory mutates, so callers see the worker id, log appendix
        // and XSens overrides applied so far.
        return config;
    }

    private static String describeDevice(final UsbDevice device) {
        // IDs are printed as four-digit uppercase hex under Locale.US, so vendor 0x1A2B with
        // product 0xC3 gives "USB_1A2B_00C3". The same string is used both for logs and as the
        // worker's device label.
        return String.format(Locale.US, "USB_%04X_%04X",
                device.getVendorId(), device.getProductId());
    }

    /**
     * Builds a prober whose probe table holds the vendor/product IDs from
     * {@link WellKnownUSBDevice#getWellKnownGPSDevices()}: XSens and NovAtel
     * devices use the FTDI driver, u-blox devices the CDC-ACM driver.
     */
    public static UsbSerialProber buildCustomProber() {
        final ProbeTable table = new ProbeTable();
        // Well-known devices outside these three kinds get no entry, so the custom prober can't
        // match them.
        for (final WellKnownUSBDevice wkd : WellKnownUSBDevice.getWellKnownGPSDevices()) {
            if (wkd.isXSens()) {
                table.addProduct(wkd.vendorId, wkd.productId, FtdiSerialDriver.class);
            } else if (wkd.isUblox()) {
                table.addProduct(wkd.vendorId, wkd.productId, CdcAcmSerialDriver.class);
            } else if (wkd.isNovatel()) {
                table.addProduct(wkd.vendorId, wkd.productId, FtdiSerialDriver.class);
            }
        }
        return new UsbSerialProber(table);
    }

    /**
     * Returns the bound USB device this factory was created for.
     */
    public UsbDevice getBoundDevice() {
        return boundDevice;
    }
}
