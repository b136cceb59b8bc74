/*
 * Hands one value between threads using a value field and a separate isSet flag, both guarded by a
 * private monitor. setValue and clearValue change the state under the monitor and wake all
 * waiters. The wait methods block on the same monitor for at most one wait and then check the
 * flag. Because the flag is separate from the value, setting null still counts as set.
 */
package nl.zendefen.core.utils;

/**
 * Simple wrapper object that can be used to asynchronously retrieve
 * an object from another simple thread.
 * Efficiency of this class can be optimized for various reasons but for now
 * this will suffice.
 * @param <T> Class variable
 */
public class ValueBox<T> {
  private T value;
  private boolean isSet = false;
  /**
   * A private lock object means outside code can neither synchronize on it nor call notify on it.
   */
  private final Object mon = new Object();

  /**
   * Sets the contained value.
   * @param item Object to set value to
   */
  public void setValue(T item) {
    synchronized (mon) {
      this.value = item;
      this.isSet = true;

      mon.notifyAll();
    }
  }

  /**
   * Clears the contained value, sets the isSet flag to false.
   * This causes any thread waiting for the event to be unblocked.
   */
  public void clearValue() {
    synchronized (mon) {
      isSet = false;
      value = null;

      // notify any waiter
      mon.notifyAll();
    }
  }

  /**
   * Waits until an object is available in this ValueBox container or until a timeout
   * is reached. Returns whether or not an event occured.
   * @param timeoutMillis Timeout in milliseconds, zero for no timeout
   * @throws InterruptedException when interrupted while waiting
   * @return True when event raised, false when timeout occurred
   */
  public boolean waitForEvent(long timeoutMillis) throws InterruptedException {
    synchronized (mon) {
      // Always waits, even if the value is already set, so it only returns before the timeout when
      // setValue or clearValue notifies. A wake caused by clearValue returns false. A timeout of
      // zero waits with no limit.
      mon.wait(timeoutMillis);

      return isSet;
    }
  }

  /**
   * Waits until an object is available in this ValueBox container or until a timeout
   * is reached.
   * If an object is available, it is returned by this method.
   * If isSet is already true, this method returns immediately with the current value.
   * @param timeoutMillis Timeout in milliseconds, zero for no timeout
   * @throws Exception when the object was not set within the timeout, or when interrupted
   * @return Contained object (on event)
   */
  public T waitForObject(long timeoutMillis) throws Exception {
    synchronized (mon) {
      // Waits only when not yet set, and only once. Any notify, including one from clearValue,
      // ends the wait and leads to the single re-check of the flag below.
      if( !isSet ) mon.wait(timeoutMillis);

      // NOT waitForEvent() here!!
      // this may contain null depending on configuration
      if( !isSet) throw new Exception("Object was not set within the specified timeout of " + timeoutMillis + " milliseconds!");

      // May be null when setValue was called with null.
      return value;
    }
  }

  /**
   * Waits until the isSet flag of this ValueBox container is set to false.
   * Throws an exception if the isSet flag was set rather than cleared.
   * @param timeoutMillis
   * @throws Exception when the value is still set after waiting, or when interrupted
   */
  public void waitForClear(long timeoutMillis) throws Exception {
    synchronized (mon) {
      // A notify from setValue also ends this wait, and the check below then throws.
      if( isSet ) mon.wait(timeoutMillis);

      // NOT waitForEvent() here!!
      // this may contain null depending on configuration
      if( isSet) throw new Exception("Object was set rather than cleared!");
    }
  }

  @Override
  public String toString() {
    // A value that was set to null prints as "null", which distinguishes it from "unset".
    return isSet ? String.valueOf(value) : "unset";
  }

  /**
   * Gets whether the ValueBox container is set.
   * @return True if the ValueBox has been set
   */
  public boolean getIsSet() {
    synchronized (mon) {
      return isSet;
    }
  }

  /**
   * Gets the value in the container.
   * @return Contained object
   */
  public T getValue() {
    synchronized (mon) {
      return value;
    }
  }
}
