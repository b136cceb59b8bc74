/*
 * Tests of the collections: the auto-key map keys values by their own id; sliceOrSource.
 */
package nl.zendefen.core.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CollectionsTest {
	interface Named {
		String getId();
	}

	@Test
	public void autoKeyMapKeysValuesByTheirOwnId() {
		AutoKeyMapWrapper<String, Named> map = new AutoKeyMapWrapper<>();
		// anonymous (non-public) classes, as DeviceBase's actions are
		Named a = new Named() { public String getId() { return "a"; } };
		Named b = () -> "b";
		assertTrue(map.add(a));
		assertTrue(map.add(b));
		assertSame(a, map.getByKey("a"));
		assertEquals(List.of("a", "b"), List.copyOf((java.util.Collection<String>) map.getKeys()));
		assertTrue(map.remove(a));
		assertEquals(1, map.getSize());
		assertSame(b, map.iterator().next());
	}

	@Test
	public void sliceOrSourceRules() {
		Object[] src = { 1, 2, 3 };
		assertSame(src, Utils.sliceOrSource(Object.class, src, 0, 3));
		assertArrayEquals(new Object[] { 2, 3 }, Utils.sliceOrSource(Object.class, src, 1, 2));
	}
}
