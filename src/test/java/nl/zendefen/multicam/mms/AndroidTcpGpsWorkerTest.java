/*
 * Test of the TCP GPS worker: an unreachable primary falls back, and a recording saves the
 * receiver's .gps/.raw/.nmea files and its extra ICOM port.
 */
package nl.zendefen.multicam.mms;

import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.GGA;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.RMC;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.content;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.freePort;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.loadConfig;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.shutdown;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.start;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.LoopbackReplayer;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;
import nl.zendefen.multicam.workers.tcpip.TcpIpConfig;

/** Runs under MultiCamApplication: the worker asks it for the storage provider when recording. */
@RunWith(RobolectricTestRunner.class)
public class AndroidTcpGpsWorkerTest {
	/**
	 * A fresh temporary folder per test holds the config file and the recordings.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unreachablePrimaryFallsBackAndTheReceiverIsRecordedWithItsIcomPort() throws Exception {
		// This port is given to the worker as the primary, but no replayer is opened on it.
		int deadPrimary = freePort();
		// try-with-resources closes both replayers even when an assertion fails. The receiver
		// replays a GGA and an RMC sentence; the ICOM endpoint replays one line of bytes.
		try (LoopbackReplayer receiver = new LoopbackReplayer(GGA + RMC); LoopbackReplayer icom = new LoopbackReplayer("ICOM5 bytes\r\n")) {
			File recordings = tmp.newFolder("recordings");
			// The fallback points at the receiver. The one extra ICOM endpoint carries suffix
			// "icom5", which the test expects in a file name ending "_icom5.gps". saveRaw true is
			// why a .raw file is expected later.
			TcpIpConfig config = loadConfig(tmp.getRoot(), "tcpgps", "{\"networkTransport\": \"SYSTEM_DEFAULT\","
					+ "\"primaryHost\": \"127.0.0.1\", \"primaryPort\": " + deadPrimary + ","
					+ "\"fallbackHost\": \"127.0.0.1\", \"fallbackPort\": " + receiver.getPort() + ","
					+ "\"extraIcomEndpoints\": [{\"host\": \"127.0.0.1\", \"port\": " + icom.getPort() + ", \"suffix\": \"icom5\"}],"
					+ "\"saveRaw\": true, \"nmea_systimesync_enable\": false}", TcpIpConfig.class);
			// Setting the root after loading the config sends every recorded file into the
			// temporary folder.
			config.setRecordingRoot(recordings.getPath());

			TcpGpsWorkerFactory factory = new TcpGpsWorkerFactory("tcpgps", config, null);
			GPSWorkerBase worker = (GPSWorkerBase) factory.createWorker();
			// The choice of the fallback is checked before the worker thread is started, so it
			// must already have been made while createWorker ran.
			assertEquals("the worker connects to the fallback", receiver.getPort(), (int) config.getEndpoint().getPort());
			Thread thread = start(worker);
			try {
				// Speed comes from RMC, the second sentence replayed, so waiting for it means both
				// sentences have been parsed.
				waitFor("a fix and speed from the fallback receiver", () -> worker.getNonFusedState().ground_speed_mps.isSet());
				assertTrue(worker.isSensorConnected());
				assertEquals(48.1173, worker.getNonFusedState().location_latitude_deg.getValue(), 1e-4);
				// Worked example: 22.4 knots × 0.514444 m/s per knot = 11.5236 m/s, which is
				// within 0.01 of 11.52.
				assertEquals("RMC's 22.4 knots", 11.52, worker.getNonFusedState().ground_speed_mps.getValue(), 0.01);

				// The label and timestamp together form the base name "run1_2024-01-02_03-04-05"
				// used for the recorded files.
				worker.startRecording(new RecordingParameters(Map.of(RecordingParameters.KEY_LABEL, "run1",
						RecordingParameters.KEY_TIMESTAMP, "2024-01-02_03-04-05")));
				// Reading a file that does not exist yet throws IOException; returning false keeps
				// waitFor polling instead of failing.
				waitFor("a .gps line and ICOM bytes", () -> {
					try {
						return content(recordings, "run1_2024-01-02_03-04-05.gps").contains("\r\n")
								&& content(recordings, "_icom5.gps").contains("ICOM5");
					} catch (IOException e) {
						return false;
					}
				});
				worker.stopRecording();
			} finally {
				// The worker thread is shut down even when an assertion fails, so it does not
				// outlive the test.
				shutdown(worker, thread);
			}
			// These contents are checked after shutdown, once writing has ended. The .gps line is
			// expected to start with longitude, then latitude, then 0.
			assertTrue(content(recordings, "run1_2024-01-02_03-04-05.gps").startsWith("11.5166667,48.1173000,0,"));
			assertTrue(content(recordings, ".raw").contains(RMC));
			assertTrue(content(recordings, ".nmea").contains(GGA));
		}
	}

	@Test
	public void theTimingManifestNamesTheFolderThatHoldsTheRecordedFiles() throws Exception {
		// Only a primary endpoint is configured here, with no fallback and no ICOM endpoint.
		try (LoopbackReplayer receiver = new LoopbackReplayer(GGA + RMC)) {
			File recordings = tmp.newFolder("recordings");
			TcpIpConfig config = loadConfig(tmp.getRoot(), "tcpgps", "{\"networkTransport\": \"SYSTEM_DEFAULT\","
					+ "\"primaryHost\": \"127.0.0.1\", \"primaryPort\": " + receiver.getPort() + ","
					+ "\"nmea_systimesync_enable\": false}", TcpIpConfig.class);
			config.setRecordingRoot(recordings.getPath());
			GPSWorkerBase worker = (GPSWorkerBase) new TcpGpsWorkerFactory("tcpgps", config, null).createWorker();
			Thread thread = start(worker);
			try {
				// Only the latitude is awaited, because a position is enough before recording
				// starts.
				waitFor("a fix from the receiver", () -> worker.getNonFusedState().location_latitude_deg.isSet());
				worker.startRecording(new RecordingParameters(Map.of(RecordingParameters.KEY_LABEL, "run1",
						RecordingParameters.KEY_TIMESTAMP, "2024-01-02_03-04-05")));
				waitFor("a .gps line", () -> {
					try {
						return content(recordings, "run1_2024-01-02_03-04-05.gps").contains("\r\n");
					} catch (IOException e) {
						return false;
					}
				});
				// The manifest is read while recording is still on. Its name ends with the worker
				// id, and its first data_paths entry must be the folder that actually holds the
				// .gps file.
				String manifest = content(recordings, "timing_manifest_tcpgps.json");
				String dataPath = JsonParser.parseString(manifest).getAsJsonObject().getAsJsonArray("data_paths").get(0).getAsString();
				assertTrue(dataPath, new File(dataPath, "run1_2024-01-02_03-04-05.gps").isFile());
				worker.stopRecording();
			} finally {
				shutdown(worker, thread);
			}
		}
	}
}
