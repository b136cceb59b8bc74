/*
 * Observable that its owner drives directly: every notifyObservers call is delivered to all
 * registered observers.
 */
package nl.zendefen.core.framework.observable;

public class SimpleObservable<T> extends ObservableBase<T>
{
	public void notifyObservers(T msg)
	{
		notifyObserversInternal(msg);
	}
}
