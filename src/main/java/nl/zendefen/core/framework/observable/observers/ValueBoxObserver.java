/*
 * Holds the latest message from an observable and overwrites earlier ones. notify, reset and
 * takeValue share one lock, and the isSet flag tells an empty box apart from one holding a null
 * message.
 */
package nl.zendefen.core.framework.observable.observers;

import nl.zendefen.core.framework.observable.IObserver;

/**
 * Simple mailbox like class to which one can submit a single value or message by
 * connecting it as a listener to any ObservableBase implementation.
 * <p>
 * The mailbox starts off empty and will overwrite the previous value each time a new value
 * is produced from the listening to Observer.
 *
 * @param <T> the type of the contained value
 */
public class ValueBoxObserver<T> implements IObserver<T> {
  private final Object lock = new Object();
  private T value;
  private boolean isSet = false;

  public ValueBoxObserver() {
  }

  /**
   * A box created with a value counts as set, even when that value is null.
   */
  public ValueBoxObserver(T value) {
    this.value = value;
    this.isSet = true;
  }

  /**
   * Returns the value contained in the box without removing it.
   *
   * @return the contained value
   */
  public T getValue() {
    return value;
  }

  /**
   * Returns the value contained in the box,
   * or null if nothing is in the box.
   *
   * @return the contained value, or null
   */
  public T takeValue() {
    synchronized (lock) {
      // An empty box yields null, and a stored null also yields null, so only getIsSet tells the
      // two apart.
      if (!isSet) {
        return null;
      }

      // Taking the value empties the box, just as reset does.
      T taken = value;
      value = null;
      isSet = false;
      return taken;
    }
  }

  /**
   * Removes any contents from the box without returning them.
   */
  public void reset() {
    synchronized (lock) {
      value = null;
      isSet = false;
    }
  }

  @Override
  public void notify(T value) {
    synchronized (lock) {
      // Replaces any previous value, so only the last message since the last reset is kept.
      this.value = value;
      this.isSet = true;
    }
  }

  @Override
  public void notifyDone() {
    // No action needed
  }

  /**
   * Returns true if the box is currently containing a value, false otherwise.
   *
   * @return whether a value is set
   */
  public boolean getIsSet() {
    return isSet;
  }
}
