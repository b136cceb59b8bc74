/*
 * Polls a boolean line state on a background thread and notifies observers with a timestamped
 * value each time it changes. Subclasses supply readRingState; start launches the loop, and stop
 * clears the run flag and joins the thread unless called from that thread. Each change can be
 * filtered by the trigger condition and followed by a pause when the sleep condition matches. When
 * the loop ends, through stop or an error, notifyDoneInternal is always called.
 */
package nl.zendefen.core.serial;

import java.io.IOException;

import nl.zendefen.core.Logger;
import nl.zendefen.core.datastructures.TimedValue;
import nl.zendefen.core.framework.observable.ObservableBase;
import nl.zendefen.core.timing.TimeUnit;

public abstract class RingPinNotifierBase extends ObservableBase<TimedValue<Boolean>> {

    private static final String logtag = "RingPinNotifierBase";

    private Thread thread;

    private TimedValue<Boolean> last_state = null;



    private long sleep_time_millis = 800;

    /**
     * A null trigger_condition notifies on every change; the default false notifies only on
     * changes to false. A null sleep_condition never pauses.
     */
    private Boolean
            trigger_condition = false,
            sleep_condition = false;

    /**
     * 2_000_000 nanoseconds is 2 ms, taken off each change's timestamps.
     */
    private long time_subtract_nanos = 2_000_000;
    private volatile boolean should_run = false;


    public boolean isRunning() {
        // Copied to a local because stop can set the field to null between the null check and
        // isAlive.
        Thread current_thread = thread;
        return current_thread != null && current_thread.isAlive();
    }

    public void start() {
        if (isRunning()) {
            return;
        }

        should_run = true;

        thread = new Thread(this::threadBody,  logtag);
        thread.start();
    }

    public void stop() throws InterruptedException {
        if (!isRunning()) {
            return;
        }

        should_run = false;

        if (thread != null) {
            // Joining from the polling thread itself would wait on its own end forever.
            if (! Thread.currentThread().equals(thread)) {
                thread.join();
            } else {
                Logger.warning(logtag, "Not waiting for ring pin notifier thread to exit as we are on that same thread and otherwise " +
                        "it would deadlock");
            }
        }

        thread = null;
        // Clearing the baseline makes the next start take its first reading without notifying.
        last_state = null;
    }

    private void threadBody() {
        Logger.debug(logtag, "RingPinNotifier::threadBody start");

        try {
            boolean current_state;

            // There is no pause between reads while nothing changes, so pacing depends only on
            // readRingState.
            while (should_run) {
                // Read current state

                current_state = readRingState();

                // Check if last state is initialized

                if (last_state == null) {
                    // The first reading only sets the baseline; it equals itself, so it never
                    // counts as a change.
                    last_state = new TimedValue<>("ri");
                    last_state.set(current_state);
                }

                // We have a state change if the current state is different then the last state

                boolean has_state_change = current_state !=  last_state.getValue();

                // When we have a state change, update the timestamps with our best guess

                if (has_state_change) {
                    last_state.set(current_state);

                    // Moves the recorded time back by time_subtract_nanos as an estimate of when
                    // the change happened.
                    last_state.getTimestamps().addToAll(
                            -time_subtract_nanos, TimeUnit.NANOSECOND);

                    // Notify the observers if we do not have a trigger condition
                    //  else notify the observers if we have a trigger condition is met

                    Boolean trigger = trigger_condition;
                    // The Boolean is unboxed for the comparison. With trigger true, a change from
                    // false to true notifies and a change from true to false does not.
                    if (trigger == null || trigger == current_state)
                        notifyObserversInternal(last_state);

                    // If we have a sleep condition and that is met, then go to sleep now
                    // for sleep_time_millis

                    Boolean sleep = sleep_condition;
                    long sleep_millis = sleep_time_millis;
                    // A change that reverts during the pause is not seen, because only the reading
                    // after it is compared with last_state.
                    if (sleep != null &&
                            sleep == current_state &&
                            sleep_millis > 0) {
                        try {
                            Thread.sleep(sleep_millis);
                        } catch (InterruptedException e) {
                            // nothing to do here; we just do one sleep cycle
                        }
                    }
                }
            }
        } catch (UnsupportedOperationException e) {
            Logger.error(logtag, "Seems like polling the RING line for this device is not supported! Quitting");
            should_run = false;
        } catch (Exception e) {
            Logger.error(logtag, "Got fatal error in RingPinNotifier thread causing it to stop! " + e.toString());
        }

        notifyDoneInternal();

        Logger.debug(logtag, "RingPinNotifier::threadBody end");
    }



    /// GETTERS AND SETTERS -------------------------------------------------------------------------------------------

    public boolean getShouldRun() {
        return should_run;
    }

    public Boolean getSleepCondition() {
        return sleep_condition;
    }

    public long getSleepTimeMillis() {
        return sleep_time_millis;
    }

    public long getTimeSubtractionNanos() {
        return time_subtract_nanos;
    }

    public Boolean getTriggerCondition() {
        return trigger_condition;
    }

    protected abstract boolean readRingState() throws IOException;

    public void setSleepCondition(Boolean sleep_condition) {
        this.sleep_condition = sleep_condition;
    }

    public void setTimeSubtractionNanos(long time_subtract_nanos) {
        this.time_subtract_nanos = time_subtract_nanos;
    }

    public void setTriggerCondition(Boolean trigger_condition) {
        this.trigger_condition = trigger_condition;
    }

    /**
     * Any value of zero or less turns off the pause after a matching change.
     */
    public void setsleepTimeMillis(long sleep_time_millis) {
        this.sleep_time_millis = sleep_time_millis;
    }
}
