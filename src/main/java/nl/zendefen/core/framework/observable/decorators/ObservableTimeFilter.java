/*
 * Rate-limits a stream of messages. It is connected as an observer upstream, and it either passes
 * each incoming message on to its own observers or drops it, depending on how long ago the last
 * forwarded message went out. The only state is the timestamp of the last forwarded message and
 * the configured interval, and the setter can change the interval at any time.
 */
package nl.zendefen.core.framework.observable.decorators;

import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.core.framework.observable.ObservableBase;

/**
 * An observable class that accepts input from a (connected) IObserver and only
 * propagates events every N milliseconds.
 *
 * @param <T> The type of message that is sent.
 */
public class ObservableTimeFilter<T> extends ObservableBase<T> implements IObserver<T> {
  private long event_min_interval_millis; // minimum interval between two events, in milliseconds
  /**
   * Zero means nothing has been forwarded yet, so the first message always passes, because the
   * current clock value is far above zero.
   */
  private long last_event_millis = 0;     // timestamp of the last propagated event


  /**
   * Creates a new `ObservableTimeFilter` with the given minimum interval.
   *
   * @param event_min_interval_millis minimum interval between events to keep. > 0 to enable the interval filter, or 0 otherwise.
   */
  public ObservableTimeFilter(long event_min_interval_millis) {
    this.event_min_interval_millis = event_min_interval_millis;
  }

  /**
   * Creates a new `ObservableTimeFilter` filter, disabled by default (see `setMinimumIntervalMillis`)
   */
  public ObservableTimeFilter() {
    this.event_min_interval_millis = 0;
  }

  /**
   * Notifies all connected observers, if the time since the last event (if any) was at least the configured minimum interval.
   *
   * @param msg the message to propagate
   */
  @Override
  public void notify(T msg) {
    long now = System.currentTimeMillis();
    long timeSince = now - last_event_millis;
    // Filtering applies only after a first forward and only with a positive interval, so a zero or
    // negative interval lets everything through. With an interval of 100 and a forward at 1000, a
    // message at 1050 is dropped (50 < 100) and one at 1100 passes, since 100 is not less than
    // 100.
    if (last_event_millis > 0 && event_min_interval_millis > 0) {
      if (timeSince < event_min_interval_millis) {
        // min interval not yet over, skip this event.
        return;
      }
    }

    notifyObserversInternal(msg);
    // Updated only when a message is forwarded, so dropped messages never push the window forward.
    last_event_millis = now;
  }


  @Override
  public void notifyDone() {
    // Completion is passed on without any time check.
    notifyDoneInternal();
  }


  /**
   * @return the minimum interval in milliseconds
   */
  public long getMinimumIntervalMillis() {
    return event_min_interval_millis;
  }

  /**
   * Sets the minimum time in between events. When set, messages that arrive within this interval
   * after the last propagated event are dropped, until one gets through to the next listeners.
   *
   * @param event_min_interval_millis the minimum interval in milliseconds, or 0 to disable filtering
   */
  public void setMinimumIntervalMillis(long event_min_interval_millis) {
    this.event_min_interval_millis = event_min_interval_millis;
  }
}
