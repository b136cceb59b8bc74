/*
 * An awaitable user event whose actions are the constants of an enum: the user answers by choosing
 * one, and subclasses say how each constant is shown. getType uses no fields, because EventBase's
 * constructor calls it before this class's fields are set.
 */
package nl.zendefen.mms.events.enums;

import java.util.Objects;

import nl.zendefen.mms.core.IActionParameters;
import nl.zendefen.mms.core.protocol.enums.EventType;
import nl.zendefen.mms.events.EventBase;

public abstract class EnumEventBase<E extends Enum<E>> extends EventBase {

    private final Class<E> cls;

    public EnumEventBase(String title, Class<E> cls, long responseTimeoutMillis) {
        super(title, responseTimeoutMillis);
        this.cls = Objects.requireNonNull(cls);
    }

    protected abstract IActionParameters getParametersForMember(E member);

    @Override
    public IActionParameters[] getActions() {
        E[] members = cls.getEnumConstants();
        IActionParameters[] actions = new IActionParameters[members.length];
        for(int i = 0; i < members.length; i++)
            actions[i] = getParametersForMember(members[i]);
        return actions;
    }

    @Override
    public EventType getType() {
        return EventType.Prompt;
    }
}
