/*
 * Test of the observables' time filter: it passes the first value of its interval.
 */
package nl.zendefen.core.framework.observable;

import static org.junit.Assert.assertEquals;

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
	public void timeFilterPassesTheFirstValueOfItsInterval() throws Exception {
		SimpleObservable<String> source = new SimpleObservable<>();
		ObservableTimeFilter<String> filter = new ObservableTimeFilter<>(60_000);
		source.registerObserver(filter);
		ValueBoxObserver<String> box = new ValueBoxObserver<>();
		filter.registerObserver(box);

		source.notifyObservers("a");
		source.notifyObservers("b");
		// the time filter forwards only the first within its interval
		assertEquals("a", box.takeValue());
	}
}
