/*
 * Test that an attached u-blox USB receiver becomes a serial GPS worker that reads NMEA through
 * the USB serial port and publishes its fix.
 */
package nl.zendefen.multicam.mms;

import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.GGA;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.RMC;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.shutdown;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.start;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import nl.zendefen.core.io.usb.WellKnownUSBDevice;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.multicam.telemetry.TelemetryRegistry;
import nl.zendefen.multicam.workers.serial.AndroidSerialGpsWorker;
import nl.zendefen.multicam.workers.serial.SerialConfig;

/**
 * Runs under Robolectric, whose UsbManager and UsbDeviceConnection shadows hold the attached
 * device and the bytes it delivers; the worker's fix is read back from TelemetryRegistry under the
 * same worker id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SerialGpsWorkerFactoryTest {

	/** A u-blox 9 receiver as USB CDC-ACM device: a communication and a data interface. */
	public static UsbDevice ubloxDevice() {
		// Interface 0 has class COMM with subclass 2 and protocol 1, which in USB CDC terms is the
		// abstract control model, and it carries a single interrupt endpoint.
		UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
		// Address 0x83 has the direction bit set, so this is an IN endpoint; 8 is its packet size
		// and 16 its polling interval.
		control.setEndpoints(new Parcelable[] { new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16) });
		UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		// The data interface gets one bulk IN endpoint (0x81) and one bulk OUT endpoint (0x01),
		// each with 64-byte packets, for the serial port to read and write.
		data.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0, 50);
		configuration.setInterfaces(new Parcelable[] { control, data });
		// These vendor and product ids are passed to WellKnownUSBDevice.findByVidPid below; if
		// that lookup found nothing, reading smd_internal_identifier would throw.
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1546, 0x01a9, 0, 0, 0, "u-blox AG", "u-blox GNSS receiver", "1.00",
				new UsbConfiguration[] { configuration }, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						// Reports the same serial "0001" that the builder was given.
						return "0001";
					}
				});
	}

	@Test
	public void attachedUbloxBecomesSerialWorkerThatReadsNmeaThroughTheUsbPort() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		UsbDevice device = ubloxDevice();
		// The second argument grants permission for the device, so the factory can open it without
		// a permission request.
		shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);

		// the config the app creates for a new known device
		WellKnownUSBDevice known = WellKnownUSBDevice.findByVidPid(device.getVendorId(), device.getProductId());
		// workerId is both the worker's id and the key under which TelemetryRegistry keeps its
		// fixes, which are read back below.
		String workerId = "serial" + known.smd_internal_identifier;
		SerialConfig config = new SerialConfig();
		config.setPreferredVendorId(device.getVendorId());
		config.setUbloxDefaults();
		IWorker worker = new SerialGpsWorkerFactory(context, workerId, config, device).createWorker();
		assertTrue(worker instanceof AndroidSerialGpsWorker);

		// The private connection field is read before start, so createWorker must already have set
		// it; the test pushes NMEA bytes through its shadow.
		UsbDeviceConnection connection = ReflectionHelpers.getField(worker, "connection");
		// GGA and RMC are concatenated into one stream and encoded as US-ASCII.
		byte[] nmea = (GGA + RMC).getBytes(StandardCharsets.US_ASCII);
		Thread thread = start(worker);
		// The finally block stops the worker thread even when waitFor or an assertion fails.
		try {
			waitFor("a fix published from the serial port", () -> {
				// The bytes are written again on every poll, so the port keeps receiving data
				// until the worker has read and parsed a full pair of sentences.
				shadowOf(connection).writeIncomingData(nmea);
				// A latitude of exactly zero counts as no fix yet.
				return TelemetryRegistry.getInstance().source(workerId).latestFix().latDeg != 0;
			});
			// Tolerances of 1e-4 and 1e-5 degrees let the parsed coordinates differ from these
			// values in their last digits.
			assertEquals(48.1173, TelemetryRegistry.getInstance().source(workerId).latestFix().latDeg, 1e-4);
			assertEquals(11.516667, TelemetryRegistry.getInstance().source(workerId).latestFix().lonDeg, 1e-5);
		} finally {
			shutdown(worker, thread);
		}
	}
}
