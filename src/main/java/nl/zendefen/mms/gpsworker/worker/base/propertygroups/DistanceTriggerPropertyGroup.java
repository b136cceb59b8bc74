/*
 * Presents one distance trigger output configuration as a property group named after its index.
 * Its four properties, for enable, trigger type, data type and target, read and write the
 * configuration's fields by reflection. The properties are built lazily on the first request for
 * them. Each property forwards its value changes to the group's callbacks together with the
 * property itself, so a listener can tell which field of which output was edited.
 */
package nl.zendefen.mms.gpsworker.worker.base.propertygroups;

import java.util.Objects;

import nl.zendefen.mms.gpsworker.worker.base.distancetrigger.DistanceTriggerConfig;
import nl.zendefen.mms.propertygroups.PropertyGroupBase;
import nl.zendefen.mms.settings.adapters.BooleanAdapter;
import nl.zendefen.mms.settings.adapters.EnumAdapter;
import nl.zendefen.mms.settings.adapters.PassthroughAdapter;
import nl.zendefen.mms.settings.base.PropertyBase;
import nl.zendefen.mms.settings.properties.ReflectionFieldProperty;

public class DistanceTriggerPropertyGroup extends PropertyGroupBase {

    public static final String CATEGORY = "Distance Trigger";

    private final DistanceTriggerConfig.DistanceTriggerOutputConfig config;
    private final Callbacks callbacks;

    private ReflectionFieldProperty<Boolean> prop_enable;
    private ReflectionFieldProperty<DistanceTriggerConfig.DistanceTriggerType> prop_type;
    private ReflectionFieldProperty<DistanceTriggerConfig.DistanceTriggerDataType> prop_dtype;
    private ReflectionFieldProperty<String> prop_target;

    public interface Callbacks extends PropertyGroupBase.Callbacks {

        /**
         * Called when a property was changed externally.
         *
         * @param prop The property
         * @param oldvalue The old value
         * @param newvalue The new value
         */
        void onPropChange(PropertyBase prop, String oldvalue, String newvalue);

    }

    /**
     * The index only shapes the group id and title; index 2 gives the id dsttrg2 and the title
     * Trigger 2.
     */
    public DistanceTriggerPropertyGroup(DistanceTriggerConfig.DistanceTriggerOutputConfig config, int index, Callbacks callbacks) {
        super(String.format("dsttrg%d", index), String.format("Trigger %d", index), CATEGORY, callbacks);
        this.config = Objects.requireNonNull(config);
        this.callbacks = Objects.requireNonNull(callbacks);
    }

    /**
     * Runs only through createPropertiesInternal. It assigns all four fields before calling
     * createPropertiesInternal itself, so that nested call finds prop_dtype set and returns the
     * array instead of running setup again.
     */
    private void setupProperties() {

        BooleanAdapter adapter_enable = BooleanAdapter.newEnDis();
        PassthroughAdapter adapter_target = PassthroughAdapter.get();
        EnumAdapter<DistanceTriggerConfig.DistanceTriggerType> adapter_type = new EnumAdapter<>(DistanceTriggerConfig.DistanceTriggerType.class);
        EnumAdapter<DistanceTriggerConfig.DistanceTriggerDataType> adapter_datatype = new EnumAdapter<>(DistanceTriggerConfig.DistanceTriggerDataType.class);

        try {

            // The field names passed here must match the private fields of
            // DistanceTriggerOutputConfig. Renaming one there surfaces as a NoSuchFieldException,
            // which is rethrown below as an unchecked RuntimeException.
            prop_enable = new ReflectionFieldProperty<>(
                    "triggerstate",
                    "Enable",
                    "Enables or disables this trigger output",
                    adapter_enable,
                    config,
                    "enable",
                    true);

            prop_type = new ReflectionFieldProperty<>(
                    "triggertype",
                    "Trigger type",
                    "Specifies what will be done when the distance trigger is fired",
                    adapter_type,
                    config,
                    "type",
                    true);

            prop_dtype = new ReflectionFieldProperty<>(
                    "triggerdata",
                    "Trigger data",
                    "Specifies what kind of data is emitted by this distance trigger",
                    adapter_datatype,
                    config,
                    "datatype",
                    true);

            prop_target = new ReflectionFieldProperty<>(
                    "triggertarget",
                    "Trigger target",
                    "Specifies where this distance trigger will be sent",
                    adapter_target,
                    config,
                    "target",
                    true);

            PropertyBase[] props = createPropertiesInternal();
            for (PropertyBase prop : props) {
                // Each property gets its own listener that captures that property, so onPropChange
                // reports which property changed along with its old and new string values. Nothing
                // is done before a change.
                prop.setCallbacks(new PropertyBase.Callbacks() {
                    @Override
                    public void valueChanged(String oldvalue, String newvalue) {
                        callbacks.onPropChange(prop, oldvalue, newvalue);
                    }

                    @Override
                    public void beforeChangeValue(String oldvalue, String newvalue) {
                    }
                });
            }

        } catch (NoSuchFieldException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected PropertyBase[] createPropertiesInternal() {
        // prop_dtype serves as the marker that setup has run, so setup happens once. Later calls
        // return the same property objects in a fresh array, ordered enable, type, target, data
        // type rather than in construction order.
        if (prop_dtype == null) setupProperties();
        return new PropertyBase[]{
            prop_enable,
            prop_type,
            prop_target,
            prop_dtype
        };
    }
}
