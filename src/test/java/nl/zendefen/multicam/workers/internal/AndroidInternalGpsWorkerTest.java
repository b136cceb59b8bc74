/*
 * Test of the phone's own GPS worker: fused locations become a TelemetryRegistry fix, telemetry
 * sent to the hub and recorded .gps lines with fix state and satellites.
 */
package nl.zendefen.multicam.workers.internal;

import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.callsTo;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.content;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.loadConfig;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.recordingHub;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.shutdown;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.start;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.multicam.mms.InternalGpsWorkerFactory;
import nl.zendefen.multicam.telemetry.GpsFix;
import nl.zendefen.multicam.telemetry.TelemetryRegistry;

/** Runs under MultiCamApplication: the worker asks it for the storage provider when recording. */
@RunWith(RobolectricTestRunner.class)
public class AndroidInternalGpsWorkerTest {
	/**
	 * The temporary folder holds both the worker config and the recording root, so the .gps file
	 * is read back from it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fusedLocationsBecomeRegistryFixAndHubTelemetry() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Grants both location permissions and enables the fused provider so that the shadow
		// LocationManager can deliver simulated fixes.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = app.getSystemService(LocationManager.class);
		shadowOf(locationManager).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);

		// The fused location source is on, while the IMU and NMEA system-time sync are off,
		// leaving only the location path under test.
		InternalGpsConfig config = loadConfig(tmp.getRoot(), "internalgps",
				"{\"useFusedLocation\": true, \"imuEnabled\": false, \"nmea_systimesync_enable\": false}", InternalGpsConfig.class);
		config.setRecordingRoot(tmp.getRoot().getPath());
		IWorker worker = new InternalGpsWorkerFactory(app, "internalgps", config).createWorker();
		List<Object[]> hubCalls = new CopyOnWriteArrayList<>();
		worker.setHub(recordingHub(hubCalls));
		worker.onRegistered();
		Thread thread = start(worker);
		try {
			Location location = new Location(LocationManager.FUSED_PROVIDER);
			location.setLatitude(52.0907);
			location.setLongitude(5.1214);
			location.setAltitude(12.5);
			location.setAccuracy(5f);
			location.setTime(System.currentTimeMillis());
			Bundle extras = new Bundle();
			extras.putInt("satellites", 9);
			location.setExtras(extras);
			// The location is simulated again on every poll, so a fix sent before the worker has
			// subscribed is followed by later ones.
			waitFor("a fix in the TelemetryRegistry", () -> {
				shadowOf(locationManager).simulateLocation(location);
				return TelemetryRegistry.getInstance().source("internalgps").latestFix().latDeg == 52.0907;
			});
			GpsFix fix = TelemetryRegistry.getInstance().source("internalgps").latestFix();
			// The coordinates are compared within 1e-5 degrees and the altitude within 0.05 m.
			assertEquals(52.0907, fix.latDeg, 1e-5);
			assertEquals(5.1214, fix.lonDeg, 1e-5);
			assertEquals(12.5, fix.altM, 0.05);
			// A fused location becomes fix quality 1.
			assertEquals(1, fix.fixQuality);

			// Each recorded hub call is an argument array, with the Telemetry at index 1.
			waitFor("telemetry with the position", () -> callsTo(hubCalls, "sendTelemetry").stream()
					.anyMatch(call -> ((Telemetry) call[1]).hasEntry("Position")));

			// the recorded .gps line carries the fix state and satellite count of the fused GGA
			worker.startRecording(new RecordingParameters(Map.of(RecordingParameters.KEY_LABEL, "run1",
					RecordingParameters.KEY_TIMESTAMP, "2024-01-02_03-04-05")));
			// Each poll sends a copy with a fresh elapsed-realtime stamp so it counts as a new
			// fix. The wait ends once the file holds a CRLF-terminated line.
			waitFor("a .gps line", () -> {
				Location next = new Location(location);
				next.setElapsedRealtimeNanos(System.nanoTime()); // later fixes, as the update interval passes
				shadowOf(locationManager).simulateLocation(next);
				try {
					return content(tmp.getRoot(), "run1_2024-01-02_03-04-05.gps").contains("\r\n");
				} catch (IOException e) {
					return false;
				}
			});
			worker.stopRecording();
			// The fields are split on commas. Fields 4 and 5 carry the fix state and the satellite
			// count, 9 from the "satellites" extra.
			String[] line = content(tmp.getRoot(), "run1_2024-01-02_03-04-05.gps").split(",");
			assertEquals("fix state, satellites", "1,9", line[4] + "," + line[5]);
		} finally {
			// The shutdown runs in finally so that the worker thread is stopped even when an
			// assertion fails.
			shutdown(worker, thread);
		}
	}
}
