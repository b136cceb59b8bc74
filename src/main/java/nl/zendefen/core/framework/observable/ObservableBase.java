/*
 * Keeps the observers of an observable in a copy-on-write list, so they may subscribe and
 * unsubscribe from any thread while messages are delivered. Subclasses deliver through
 * notifyObserversInternal and notifyDoneInternal, synchronously on the calling thread.
 */
package nl.zendefen.core.framework.observable;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ObservableBase<T> implements IObservable<T>
{
	private final CopyOnWriteArrayList<IObserver<T>> observers = new CopyOnWriteArrayList<>();

	@Override
	public void registerObserver(IObserver<T> observer)
	{
		observers.add(Objects.requireNonNull(observer));
	}

	@Override
	public AutoCloseable registerObserverCloseable(IObserver<T> observer)
	{
		registerObserver(observer);
		return () -> observers.remove(observer);
	}

	public int getObserverCount()
	{
		return observers.size();
	}

	protected void notifyObserversInternal(T msg)
	{
		for(IObserver<T> observer : observers)
			observer.notify(msg);
	}

	protected void notifyDoneInternal()
	{
		for(IObserver<T> observer : observers)
			observer.notifyDone();
	}
}
