/*
 * Receiver of the messages of an IObservable. notifyDone (end of the stream of messages) has an
 * empty default so an observer can be written as a lambda.
 */
package nl.zendefen.core.framework.observable;

public interface IObserver<T>
{
	void notify(T msg);

	default void notifyDone()
	{
	}
}
