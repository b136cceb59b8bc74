/*
 * Test of the observables: observers notified until their handle is closed, the time filter
 * passing the first value of its interval.
 */
package nl.zendefen.core.framework.observable;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.framework.observable.decorators.ObservableTimeFilter;
import nl.zendefen.core.framework.observable.observers.ValueBoxObserver;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ObservableTest {

	@Test
	public void observersNotifiedUntilTheirHandleIsClosed() throws Exception {
		SimpleObservable<String> source = new SimpleObservable<>();
		List<String> seen = new ArrayList<>();
		AutoCloseable handle = source.registerObserverCloseable(seen::add);
		ObservableTimeFilter<String> filter = new ObservableTimeFilter<>(60_000);
		source.registerObserver(filter);
		ValueBoxObserver<String> box = new ValueBoxObserver<>();
		filter.registerObserver(box);

		source.notifyObservers("a");
		source.notifyObservers("b");
		assertEquals(List.of("a", "b"), seen);
		// the time filter forwards only the first within its interval
		assertEquals("a", box.takeValue());

		handle.close();
		source.notifyObservers("c");
		assertEquals(List.of("a", "b"), seen);
		assertEquals(1, source.getObserverCount());
	}
}
