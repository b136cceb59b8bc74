/*
 * Extends the string property with a typed value, held by the subclass, and an adapter. The
 * adapter converts between T and its string form and supplies extra parameters. A string write
 * flows from PropertyBase.setStringValue into setStringValueInternal, which parses with the
 * adapter and calls setValue. Observers therefore fire nested: base before-change, typed
 * before-change, store, typed after-change, base after-change. Typed observers have their own
 * observables and callback interface, kept apart from the string ones.
 */
package nl.zendefen.mms.settings.base;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.core.collections.MapWrapper;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.ISpecializedProperty;

public abstract class SpecializedPropertyBase<T> extends PropertyBase implements ISpecializedProperty<T> {

    public static final String logtag = "SpecializedPropertyBase";

    private final SimpleObservable<SpecializedPropertyChangeParams> observable_beforechange = new SimpleObservable<>();
    private final SimpleObservable<SpecializedPropertyChangeParams> observable_afterchange = new SimpleObservable<>();

    public interface Callbacks<T> {

        public void beforeValueChange(T oldval, T newval);

        public void valueChanged(T oldval, T newval);
    }

    /**
     * An inner, non-static class, so it can use the enclosing property's type parameter T.
     */
    public class SpecializedPropertyChangeParams {

        public final T oldValue;
        public final T currentValue;


        public SpecializedPropertyChangeParams(T oldval, T newval) {
            this.oldValue = oldval;
            this.currentValue = newval;
        }

    }

    private final IPropertyAdapter<T> adapter;


    public SpecializedPropertyBase(String id, String displayname, String description,
                                   IPropertyAdapter<T> adapter) {
        super(id, displayname, description);
        this.adapter = Objects.requireNonNull(adapter);
    }

    protected abstract T getValueInternal();

    protected abstract void setValueInternal(T value);


    @Override
    public IReadOnlyIndexedCollection<String, Object> getAdditionalParams() {
        // Wraps the adapter's map anew on each call; for example, a BooleanAdapter yields its
        // "params" label list.
        return new MapWrapper<>(adapter.getAdditionalParameters());
    }

    /**
     * Overloads the string-based setCallbacks rather than replacing it. Both kinds can be
     * registered, and both fire on one change.
     */
    public void setCallbacks(final Callbacks<T> callbacks) {
        Objects.requireNonNull(callbacks);
        observable_beforechange.registerObserver(new IObserver<SpecializedPropertyChangeParams>() {

            @Override
            public void notifyDone() {
            }

            @Override
            public void notify(SpecializedPropertyChangeParams val) {
                callbacks.beforeValueChange(val.oldValue, val.currentValue);
            }

        });
        observable_afterchange.registerObserver(new IObserver<SpecializedPropertyChangeParams>() {

            @Override
            public void notifyDone() {
            }

            @Override
            public void notify(SpecializedPropertyChangeParams val) {
                callbacks.valueChanged(val.oldValue, val.currentValue);
            }

        });
    }

    public T getValue() {
        return getValueInternal();
    }

    /**
     * Private, so the only way in is a string write whose typed value comes from the adapter.
     */
    private void setValue(final T new_value) {
        final T orig_value = getValue();
        String sorigval = (orig_value == null ? "NULL" : orig_value.toString());
        String snewval = (new_value == null ? "NULL" : new_value.toString());
        // Compares parsed values, so a string that differs only in form still stops here. With
        // labels "True"/"False" and a current value of true, writing "true" passes the string
        // check in PropertyBase because it differs from "True". It then parses to true, so only
        // the base observers fire and nothing is stored.
        if (Objects.equals(new_value, orig_value)) {
            Logger.debug(logtag, "Rejecting value change from " + sorigval + " to the same value for property " + getId());
            return;
        }
        final SpecializedPropertyChangeParams args = new SpecializedPropertyChangeParams(orig_value, new_value);
        // Typed before-change observers run before the debug logs and the store, matching the
        // string sequence that surrounds this call.
        observable_beforechange.notifyObservers(args);
        Logger.debug(logtag, "Changing value of property " + getId() + " from " + sorigval + " to " + snewval);
        setValueInternal(new_value);
        Logger.debug(logtag, "Changed value of property " + getId() + " from " + sorigval + " to " + snewval);
        observable_afterchange.notifyObservers(args);
    }

    /* PropertyBase override */

    @Override
    public String getStringValue() {
        // Reads through getValue and the adapter, so the string follows the adapter's labels. This
        // is the value PropertyBase compares new strings against.
        return adapter.valueToString(getValue());
    }

    @Override
    protected void setStringValueInternal(String new_value) {
        final T valueAsT = adapter.valueFromString(new_value);
        setValue(valueAsT);
    }

    public IObservable<SpecializedPropertyChangeParams> getAfterChangeSpecializedObservable() {
        return observable_afterchange;
    }

    public IObservable<SpecializedPropertyChangeParams> getBeforeChangeSpecializedObservable() {
        return observable_beforechange;
    }

}
