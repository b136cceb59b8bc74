/*
 * Base for named settings whose value is exchanged as a string; subclasses supply getStringValue
 * and setStringValueInternal. setStringValue compares the new string with the current one. Only on
 * a real change does it notify before-change observers, store the value, and then notify
 * after-change observers with the same old/new pair. Id and display name can be rewritten after
 * construction, as a property group does, while the description stays fixed. The read-only,
 * idle-only-change and group or cache exclusion flags are only stored and reported here.
 */
package nl.zendefen.mms.settings.base;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.mms.core.IProperty;

public abstract class PropertyBase implements IProperty {

    public static final String logtag = "PropertyBase";

    private boolean flag_read_only = false;
    private boolean flag_idle_change_only = false;
    private boolean flag_exclude_from_group = false;
    private boolean flag_exclude_from_cache = false;

    /**
     * Two separate observables let listeners act before the value is stored and after it;
     * setCallbacks feeds both.
     */
    private final SimpleObservable<PropertyChangeParams> observable_beforechange = new SimpleObservable<>();
    private final SimpleObservable<PropertyChangeParams> observable_afterchange = new SimpleObservable<>();

    private String id;
    private String display_name;
    private final String description;
    private String category;

    public interface Callbacks {

        void beforeChangeValue(String oldval, String newval);

        void valueChanged(String oldval, String newval);
    }


    // Constructor

    public PropertyBase(String id, String displayname, String description) {
        this.id = Objects.requireNonNull(id);
        this.display_name = Objects.requireNonNull(displayname);
        this.description = description;
    }

    // Public methods

    public void setCallbacks(Callbacks cb) {
        // Each call wraps cb in two new observers, one per observable, that pass the old and new
        // strings through. notifyDone is ignored.
        Objects.requireNonNull(cb);
        observable_beforechange.registerObserver(new IObserver<PropertyChangeParams>() {

            @Override
            public void notifyDone() {
            }

            @Override
            public void notify(PropertyChangeParams val) {
                cb.beforeChangeValue(val.oldValue, val.currentValue);
            }

        });
        observable_afterchange.registerObserver(new IObserver<PropertyChangeParams>() {

            @Override
            public void notifyDone() {
            }

            @Override
            public void notify(PropertyChangeParams val) {
                cb.valueChanged(val.oldValue, val.currentValue);
            }

        });
    }

    public void setId(String new_id) {
        this.id = Objects.requireNonNull(new_id);
    }

    public void setDisplayName(String new_display_name) {
        this.display_name = Objects.requireNonNull(new_display_name);
    }

    /**
     * Final, so every subclass goes through the compare-and-notify sequence and changes storage
     * only through setStringValueInternal.
     */
    @Override
    public final void setStringValue(final String new_value) {
        final String orig_value = getStringValue();
        // Null-aware equality: two nulls count as equal, and a null old value with a non-null new
        // value counts as a change. An equal value is only logged at debug level and nobody is
        // notified.
        if (orig_value != null ? orig_value.equals(new_value) : orig_value == new_value) {
            Logger.debug(logtag, "Not changing value of property " + getId() + " from " + (orig_value == null ? "<NULL>" : orig_value) + " to " + (new_value == null ? "<NULL>" : new_value));
            return;
        }
        // One args object is shared by both notifications, so before and after observers see
        // identical old and new strings. If setStringValueInternal throws, the after-change
        // observers are not notified.
        final PropertyChangeParams args = new PropertyChangeParams(orig_value, new_value);
        observable_beforechange.notifyObservers(args);
        setStringValueInternal(new_value);
        observable_afterchange.notifyObservers(args);
    }

    protected abstract void setStringValueInternal(String new_value);

    @Override
    public abstract IReadOnlyIndexedCollection<String, Object> getAdditionalParams();

    public IObservable<PropertyChangeParams> getAfterChangeObservable() {
        return observable_afterchange;
    }

    public IObservable<PropertyChangeParams> getBeforeChangeObservable() {
        return observable_beforechange;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return display_name;
    }

    public boolean getExcludeFromCache() {
        return flag_exclude_from_cache;
    }

    public boolean getExcludeFromGroup() {
        return flag_exclude_from_group;
    }

    public String getId() {
        return id;
    }

    public boolean getIdleOnlyChange() {
        return flag_idle_change_only;
    }

    public boolean getIsReadOnly() {
        return flag_read_only;
    }

    public abstract String getStringValue();


    public void setCategory(String s) {
        category = s;
    }

    public void setExcludeFromCache(boolean flag) {
        flag_exclude_from_cache = flag;
    }

    public void setExcludeFromGroup(boolean exclude) {
        flag_exclude_from_group = exclude;
    }

    public void setIdleOnlyChange(boolean flag) {
        flag_idle_change_only = flag;
    }

    public void setIsReadOnly(boolean flag) {
        flag_read_only = flag;
    }

    /**
     * Immutable pair of strings. currentValue is the requested new value, the same string
     * setStringValueInternal received.
     */
    public static class PropertyChangeParams {

        public final String oldValue;
        public final String currentValue;

        public PropertyChangeParams(String oldval, String newval) {
            this.oldValue = oldval;
            this.currentValue = newval;
        }

    }

}
