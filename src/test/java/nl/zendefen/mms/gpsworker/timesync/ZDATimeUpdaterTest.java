/*
 * Test of the ZDA time sync: a ZDA off the clock sets the system time until a ZDA validates it,
 * and the hub's "zdasync" action restarts the synchronization.
 */
package nl.zendefen.mms.gpsworker.timesync;

import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.freePort;
import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.nmea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.API;
import nl.zendefen.core.collections.MapWrapper;
import nl.zendefen.core.platform.IAppApi;
import nl.zendefen.core.platform.IPlatform;
import nl.zendefen.core.platform.ISystemTimeApi;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;
import nl.zendefen.mms.gpsworker.worker.implementations.UdpGPSWorkerTest;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZDATimeUpdaterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each setSystemTime call as {epoch seconds, nanoseconds}, as the assertions below read its
	 * two arguments.
	 */
	private final List<long[]> clockSets = new CopyOnWriteArrayList<>();
	private Object previousPlatform;

	/** The platform's system time API records what the time sync asks for. */
	private void installPlatform() throws Exception {
		// Records setSystemTime calls; every other call on the time API returns null.
		ISystemTimeApi time = (ISystemTimeApi) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ISystemTimeApi.class },
				(p, m, a) -> {
					if (m.getName().equals("setSystemTime"))
						clockSets.add(new long[] { (Long) a[0], (Long) a[1] });
					return null;
				});
		IAppApi apps = (IAppApi) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IAppApi.class }, (p, m, a) -> null);
		// The platform answers getSystemTimeApi and getAppApi with the proxies above and null for
		// everything else.
		IPlatform platform = (IPlatform) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IPlatform.class },
				(p, m, a) -> m.getName().equals("getSystemTimeApi") ? time : m.getName().equals("getAppApi") ? apps : null);
		// API.platform is a private static field, so it is read and written through reflection
		// with a null instance.
		Field field = API.class.getDeclaredField("platform");
		field.setAccessible(true);
		previousPlatform = field.get(null);
		field.set(null, platform);
	}

	@After
	public void restorePlatform() throws Exception {
		Field field = API.class.getDeclaredField("platform");
		field.setAccessible(true);
		field.set(null, previousPlatform);
	}

	/**
	 * Builds a ZDA sentence as hhmmss.00, day, month, four-digit year, then zero zone fields, with
	 * its checksum. The trailing CRLF is trimmed before the sentence is pushed.
	 */
	private static String zda(ZonedDateTime t) {
		return nmea(String.format("GPZDA,%02d%02d%02d.00,%02d,%02d,%04d,00,00",
				t.getHour(), t.getMinute(), t.getSecond(), t.getDayOfMonth(), t.getMonthValue(), t.getYear())).trim();
	}

	@Test
	public void zdaOffTheClockSetsSystemTimeUntilValidatedAndZdasyncRestarts() throws Exception {
		installPlatform();
		// One required sync, so a single matching ZDA is enough to validate the clock.
		GPSWorkerBase worker = UdpGPSWorkerTest.createUdpWorker(tmp.getRoot(), freePort(),
				"\"nmea_systimesync_enable\": true, \"nmea_systimesync_min_syncs\": 1");
		try {
			// a ZDA an hour ahead: the clock is set to it
			ZonedDateTime ahead = ZonedDateTime.now(ZoneOffset.UTC).plusHours(1).withNano(0);
			worker.pushNMEAData(zda(ahead));
			assertEquals(1, clockSets.size());
			assertEquals(ahead.toEpochSecond(), clockSets.get(0)[0]);
			// The second value lies in [0, 1e9), so it is read as nanoseconds within that second.
			assertTrue(clockSets.get(0)[1] >= 0 && clockSets.get(0)[1] < 1_000_000_000L);

			// a ZDA on the second that matches the clock validates it (one validation is enough here)
			boolean validated = false;
			// Up to 20 tries, since a sentence built at one second may still be handled after the
			// clock has moved on.
			for (int i = 0; i < 20 && !validated; i++) {
				// Waits, in 0.2 ms sleeps, until the clock is in the first 3 ms of a second, so
				// the sentence built from now still matches the clock when it is handled.
				while (System.currentTimeMillis() % 1000 > 3)
					Thread.sleep(0, 200_000);
				int before = clockSets.size();
				worker.pushNMEAData(zda(ZonedDateTime.now(ZoneOffset.UTC).withNano(0)));
				// No new clock set means the worker found the ZDA matching the clock.
				validated = clockSets.size() == before;
			}
			assertTrue(validated);
			int sets = clockSets.size();
			// An off-clock ZDA after validation must not set the clock again.
			worker.pushNMEAData(zda(ahead));
			assertEquals("in sync: later ZDAs are only watched", sets, clockSets.size());

			// the hub's zdasync action restarts the synchronization
			worker.getActions().getByKey("zdasync").execute(new MapWrapper<>());
			worker.pushNMEAData(zda(ahead));
			// Exactly one more set: after the restart the off-clock ZDA sets the clock again.
			assertEquals(sets + 1, clockSets.size());
		} finally {
			// deinit runs even when an assertion fails, so the worker's UDP port and threads are
			// released.
			worker.deinit();
		}
	}
}
