/*
 * Holds the state shared by worker events: a non-null title, a finished flag that starts false,
 * and a response timeout. Subclasses supply the event type and the actions. The constructor
 * validates the timeout through getType. That call runs before the subclass constructor body, so
 * getType must not rely on subclass fields.
 */
package nl.zendefen.mms.events;

import java.util.Objects;

import nl.zendefen.mms.core.IActionParameters;
import nl.zendefen.mms.core.IWorkerEvent;
import nl.zendefen.mms.core.protocol.enums.EventType;

/**
 * A base class for all implementations of IWorkerEvent.
 */
public abstract class EventBase implements IWorkerEvent {
    private final String title;
    private boolean is_finished;
    private long responseTimeoutMillis;

    public EventBase(String title, long responseTimeoutMillis){
        this.title = Objects.requireNonNull(title);
        //this also validates the timeout value
        setResponseTimeoutMillis(responseTimeoutMillis);
    }

    public void setResponseTimeoutMillis(long responseTimeoutMillis) {
        // A negative timeout such as -1 is rejected only for awaitable event types; non-awaitable
        // events may store it.
        if(getType().isAwaitable() && responseTimeoutMillis < 0)
            throw new IllegalArgumentException(
                    "If the event is an awaitable event, then the timeout must be equal to or greater than zero!");
        this.responseTimeoutMillis = responseTimeoutMillis;
    }

    @Override
    public abstract IActionParameters[] getActions();

    @Override
    public boolean getIsFinished() {
        return is_finished;
    }

    @Override
    public long getResponseTimeoutMillis() {
        return responseTimeoutMillis;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public abstract EventType getType();

    /**
     * Nothing in this class sets the flag itself; it stays false until a caller sets it.
     */
    public void setIsFinished(boolean finished){ is_finished = finished; }
}
