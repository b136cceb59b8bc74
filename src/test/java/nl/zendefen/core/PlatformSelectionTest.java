/*
 * Test of the platform selection: on Android the Android platform is chosen and its clocks
 * registered.
 */
package nl.zendefen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nl.zendefen.android.platform.AndroidPlatform;
import nl.zendefen.android.timing.clocks.ElapsedRealTime;
import nl.zendefen.core.platform.IAppApi;
import nl.zendefen.core.timing.Timestamp;
import nl.zendefen.core.timing.clocks.BootTime;
import nl.zendefen.core.timing.clocks.Clock;

@RunWith(RobolectricTestRunner.class)
// The extra instrumented package (it holds no classes) gives this test a sandbox of its own, so
// Clock's one-time registry is filled here, with the host's state this test sets up.
@Config(application = android.app.Application.class, instrumentedPackages = "nl.zendefen.core.platformtest")
public class PlatformSelectionTest {
	private String vendorUrl;

	@Before
	public void lookLikeAndroid() {
		vendorUrl = System.getProperty("java.vendor.url");
		System.setProperty("java.vendor.url", "https://www.android.com/");
	}

	@After
	public void restore() {
		System.setProperty("java.vendor.url", vendorUrl);
	}

	@Test
	public void androidPlatformChosenAndItsClocksRegistered() throws Exception {
		AndroidPlatform.setContext(RuntimeEnvironment.getApplication());
		assertTrue(API.runningOnAndroid());
		assertTrue(API.getPlatform() instanceof AndroidPlatform);

		List<String> ids = new ArrayList<>();
		for (Clock c : Clock.getWellknownClocks())
			ids.add(c.getId());
		assertEquals(List.of("SYSTEM_MILLIS", "SYSTEM_NANOS", BootTime.ID, ElapsedRealTime.ID_NANOS, ElapsedRealTime.ID_MILLIS), ids);
		Timestamp[] now = Clock.getTimestamps().getTimestamps();
		assertEquals(5, now.length);
		assertEquals(ElapsedRealTime.ID_NANOS, now[3].getClock().getId());

		// the manifest's app versions come from the platform's app API
		IAppApi apps = API.getPlatform().getAppApi();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		assertTrue(((java.util.Collection<String>) apps.getInstalledZendeFenAppNames()).contains(pkg));
		assertNull(apps.getAppVersionCode("nl.zendefen.absent"));
	}
}
