/*
 * Builds a batch of properties from a subclass and stamps each one with the group's id prefix,
 * display-name suffix and category. It registers them in at most one property set at a time.
 * Properties are created lazily on the first getProperties or addTo, or again when addTo is asked
 * to recreate them. removeProperties or close detaches them, so the group can then join a
 * different set. Optional callbacks are told of each created property and of registration and
 * unregistration.
 */
package nl.zendefen.mms.propertygroups;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.AutoKeyMapWrapper;
import nl.zendefen.core.collections.iterables.StreamIterable;
import nl.zendefen.mms.core.IProperty;
import nl.zendefen.mms.settings.base.PropertyBase;

public abstract class PropertyGroupBase implements AutoCloseable {
    private static final String logtag = "PropertyGroupBase";

    private final String prop_id_prefix;
    private final String prop_name_suffix;
    private final String prop_category;

    /**
     * The properties currently owned by the group. An empty list is what triggers lazy creation.
     */
    protected final List<PropertyBase> properties = new ArrayList<>();

    /**
     * The set the properties were added to, or null while they are unregistered. It stops the
     * group from joining two sets at once.
     */
    private AutoKeyMapWrapper<String, IProperty> propset;

    private final Callbacks callbacks;

    public interface Callbacks {

        public void propertyCreated(IProperty prop);

        public void propertiesRegistered();

        public void propertiesUnregistered();

    }

    public PropertyGroupBase(String prop_id_prefix, String prop_name_suffix, String prop_category, Callbacks callbacks) {
        this.prop_id_prefix = Objects.requireNonNull(prop_id_prefix);
        this.prop_name_suffix = Objects.requireNonNull(prop_name_suffix);
        this.prop_category = prop_category;
        this.callbacks = callbacks;
    }

    /**
     * The prefix check uses startsWith, so with prefix "gps" the id "port" becomes "gps_port"
     * while "gpsrate" is left alone. The name "Port" with suffix "UDP" becomes "Port (UDP)". A
     * category is filled in only when the property has none; a different existing category is kept
     * and a warning is logged.
     */
    private void adjustProperty(PropertyBase prop) {
        String new_id = prop.getId();
        if (!new_id.startsWith(prop_id_prefix)) {
            new_id = prop_id_prefix + "_" + new_id;
            prop.setId(new_id);
        }

        String new_name = prop.getDisplayName();
        if (!new_name.contains(prop_name_suffix)) {
            new_name = String.format(Locale.ROOT, "%s (%s)", new_name, prop_name_suffix);
            prop.setDisplayName(new_name);
        }

        if (this.prop_category != null) {
            String cat = prop.getCategory();
            if (cat == null || cat.isEmpty()) {
                prop.setCategory(this.prop_category);
            } else if (!cat.equals(this.prop_category)) {
                Logger.warning(logtag, "Not overriding category of property " + prop.getDisplayName() + " as it already has a category set!");
            }
        }
    }

    protected void createProperties(boolean force) {
        // Without force, an already filled list is kept. Otherwise clear drops the old objects
        // before the subclass builds new ones.
        if (!force && !properties.isEmpty()) {
            return;
        }
        properties.clear();
        for (PropertyBase pb : createPropertiesInternal()) {
            adjustProperty(pb);
            properties.add(pb);
            if (callbacks != null) {
                callbacks.propertyCreated(pb);
            }
        }
    }

    /**
     * Returns the properties managed by this instance, creating them if necessary.
     *
     * @see #createPropertiesInternal()
     */
    public Iterable<IProperty> getProperties() {
        if (properties.isEmpty()) {
            createProperties(false);
        }
        // The identity map only widens the element type from PropertyBase to IProperty.
        return new StreamIterable<>(properties.stream().map(prop -> prop));
    }

    public void addTo(AutoKeyMapWrapper<String, IProperty> propset) {
        addTo(propset, false);
    }

    public void addTo(AutoKeyMapWrapper<String, IProperty> propset, boolean recreate) {
        Objects.requireNonNull(propset);
        // Adding to the same set twice does nothing. Adding to a different set while still
        // registered throws, so removeProperties must be called first.
        if (propset == this.propset) {
            return;
        } else if (this.propset != null) {
            throw new IllegalStateException("Properties already belong to another property set!");
        }
        this.propset = propset;
        // Creation is forced here, so recreate replaces the whole list before adding. Without
        // recreate, properties already built by getProperties are reused.
        if (recreate || properties.isEmpty()) {
            createProperties(true);
        }
        for (IProperty prop : properties) {
            this.propset.add(prop);
        }
        if (callbacks != null) {
            callbacks.propertiesRegistered();
        }
    }

    public void removeProperties() {
        if (propset == null) {
            return;
        }
        for (IProperty prop : properties) {
            propset.remove(prop);
        }
        // Clearing the reference after removal lets a later addTo accept any set. When no set is
        // held, the method returns early without invoking callbacks.
        propset = null;
        if (callbacks != null) {
            callbacks.propertiesUnregistered();
        }
    }

    @Override
    public void close() {
        removeProperties();
    }

    protected abstract PropertyBase[] createPropertiesInternal();

    public String getCategory() {
        return prop_category;
    }

    public String getIdPrefix() {
        return prop_id_prefix;
    }

    public String getNameSuffix() {
        return prop_name_suffix;
    }

}
