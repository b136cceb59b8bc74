/*
 * Test that Logger lines reach logcat and the listeners on the calling thread.
 */
package nl.zendefen.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoggerTest {

	@Test
	public void linesReachLogcatAndListenersOnTheCallingThread() {
		List<String> seen = new ArrayList<>();
		Thread caller = Thread.currentThread();
		Logger.LogListener listener = (level, tag, msg, trace) -> {
			// Keeps only calls made on the test thread, so lines logged at the same time from
			// other threads cannot break the exact list check below.
			if (Thread.currentThread() == caller)
				seen.add(level.name() + "/" + tag + "/" + msg);
		};
		Logger.addListener(listener);
		Logger.warning("T", "hello");
		Logger.removeListener(listener);
		// Removing null must not throw.
		Logger.removeListener(null);
		// Logged after the listener was removed, so its absence from seen shows the removal took
		// effect.
		Logger.info("T", "after");
		assertEquals(List.of("Warning/T/hello"), seen);
		// The warning is the first line logcat holds for tag T.
		assertEquals("hello", ShadowLog.getLogsForTag("T").get(0).msg);
	}
}
