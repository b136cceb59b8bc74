/*
 * Source of messages that observers subscribe to. registerObserverCloseable returns a handle
 * whose close unsubscribes the observer again.
 */
package nl.zendefen.core.framework.observable;

public interface IObservable<T>
{
	void registerObserver(IObserver<T> observer);

	AutoCloseable registerObserverCloseable(IObserver<T> observer);
}
