/*
 * Holds the distance trigger settings that are serialized through SerializableBase: a master
 * enable flag, a minimum trigger distance that defaults to 5 meters, and a list of output
 * configurations. Each output configuration names a trigger type, an emitted data type and a
 * target. A new instance starts with one disabled MMS_TRIGGERBOX output that emits SMD data, so a
 * fresh object never has an empty trigger list.
 */
package nl.zendefen.mms.gpsworker.worker.base.distancetrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.io.ioal.OutputOptions;
import nl.zendefen.core.utils.json.SerializableBase;

public class DistanceTriggerConfig extends SerializableBase {

    public enum DistanceTriggerType {
        UDP,
        MMS_TRIGGERBOX;

        /**
         * UDP maps to the IOAL Udp output type, while MMS_TRIGGERBOX has no IOAL counterpart and
         * yields null, so callers must handle a null result. The trailing return is required
         * because the compiler does not treat the enum switch as covering every path.
         */
        public OutputOptions.OutputType mapToIOALType() {
            switch (this) {
                case UDP:
                    return OutputOptions.OutputType.Udp;
                case MMS_TRIGGERBOX:
                    return null;
            }
            return null;
        }
    }

    public enum DistanceTriggerDataType {
        SMD,
        NONE
    }

    public static class DistanceTriggerOutputConfig extends SerializableBase {
        private Boolean enable = false;
        private DistanceTriggerType type;
        private DistanceTriggerDataType datatype;
        private String target;

        public boolean getEnabled() {
            return enable;
        }

        public void setEnabled(boolean enabled) {
            enable = enabled;
        }

        /**
         * Rejects null with a NullPointerException; the data type setter has no such check, so
         * getDataType can still return null.
         */
        public void setType(DistanceTriggerType type) {
            this.type = Objects.requireNonNull(type);
        }

        public DistanceTriggerDataType getDataType() {
            return datatype;
        }

        public String getTarget() {
            return target;
        }

        public DistanceTriggerType getType() {
            return type;
        }

        public void setDataType(DistanceTriggerDataType type) {
            this.datatype = type;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }

    private Boolean enable = false;
    private Double dist_min_meters = 5.0;
    private ArrayList<DistanceTriggerOutputConfig> triggers = new ArrayList<>();

    public DistanceTriggerConfig() {
        DistanceTriggerOutputConfig dtconfig = new DistanceTriggerOutputConfig();
        dtconfig.setEnabled(false);
        dtconfig.setDataType(DistanceTriggerDataType.SMD);
        dtconfig.setType(DistanceTriggerType.MMS_TRIGGERBOX);
        triggers.add(dtconfig);
    }

    public boolean getEnableDistanceTrigger() {
        return enable;
    }

    public void setEnableDistanceTrigger(boolean enable) {
        this.enable = enable;
    }

    public double getMinimumTriggerDistanceMeters() {
        return dist_min_meters;
    }

    public void setMinimumTriggerDistanceMeters(double meters) {
        this.dist_min_meters = Double.valueOf(meters);
    }

    public List<DistanceTriggerOutputConfig> getTriggers() {
        // Replaces a null list with an empty one so callers can always iterate or add to it. The
        // live field is returned, so additions change this configuration directly.
        if (triggers == null) triggers = new ArrayList<>();
        return triggers;
    }

}
