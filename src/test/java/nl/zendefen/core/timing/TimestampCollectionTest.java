/*
 * Tests of the timing classes: timestamps across clocks, the long window's rate and pruning,
 * unit conversions.
 */
package nl.zendefen.core.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.datastructures.TimedValue;
import nl.zendefen.core.statistics.window.LongWindow;
import nl.zendefen.core.timing.clocks.BootTime;
import nl.zendefen.core.timing.clocks.Clock;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TimestampCollectionTest {

	@Test
	public void timestampsAcrossClocksKeyedByIdInInsertionOrder() {
		TimestampCollection a = new TimestampCollection();
		Timestamp millis = Clock.systemMillis().getNow();
		a.setTimestamp(millis);
		a.setTimestamp(new BootTime().getNow());
		a.setTimestamp(new Timestamp(Clock.systemMillis(), TimeUnit.MILLISECOND, 5));
		assertEquals(2, a.getCount());
		// a fresh clock instance finds the timestamp of its id; replacing keeps the position
		assertEquals(5, a.getTimestamp(Clock.systemMillis()).getValue());
		assertEquals("SYSTEM_MILLIS", a.getTimestamps()[0].getClock().getId());
		assertNull(a.getTimestamp(Clock.systemNanos()));

		TimestampCollection b = new TimestampCollection();
		b.setTimestamp(Clock.systemNanos().getNow());
		b.setTimestamp(new BootTime().getNow());
		Map<String, Timestamp> common = a.getClockIntersection(b);
		assertEquals(java.util.Set.of("BOOT_NANOS"), common.keySet());
		assertSame(a.getTimestamp(new BootTime()), common.get("BOOT_NANOS"));

		long boot = a.getTimestamp(new BootTime()).getValue();
		a.addToAll(-2, TimeUnit.MILLISECOND);
		assertEquals(boot - 2_000_000, a.getTimestamp(new BootTime()).getValue());
		assertEquals(3, a.getTimestamps()[0].getValue());
	}

	@Test
	public void longWindowReportsSumPerSecondOverItsSpanAndPrunesByAge() {
		LongWindow w = new LongWindow(-1, 10_000_000);
		assertEquals(0, w.getWindowTimeAveragePerSec(false), 0);
		TimedValue<Long> first = new TimedValue<>("a");
		first.set(100L);
		first.getTimestamps().addToAll(-2, TimeUnit.SECOND);
		assertEquals(2, first.getTimestamps().getAge(TimeUnit.SECOND));
		TimedValue<Long> second = new TimedValue<>("b");
		second.set(300L);
		w.registerMeasurement(first);
		w.registerMeasurement(second);
		// 400 units over (just over) 2 s
		assertEquals(200, w.getWindowTimeAveragePerSec(true), 1);
		// with a 1 s age limit the first one is pruned, leaving no span
		w.setMaxMeasurementAgeMicros(1_000_000);
		assertEquals(0, w.getWindowTimeAveragePerSec(true), 0);
	}

	@Test
	public void unitConversionRules() {
		assertEquals(1, TimeUnit.convert(TimeUnit.MILLISECOND, TimeUnit.SECOND, 1999));
		assertEquals(1_500_000, TimeUnit.convert(TimeUnit.MILLISECOND, TimeUnit.MICROSECOND, 1_500));
		assertEquals(-2, TimeUnit.convert(TimeUnit.NANOSECOND, TimeUnit.MICROSECOND, -2_999));
		assertEquals("00:01:02.5", new TimeDelta(62_500, TimeUnit.MILLISECOND).toUserfriendlyString());
	}
}
