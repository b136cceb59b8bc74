/*
 * Each trajectory type carries a string value, which fromString uses to parse the type back from
 * text.
 */
package nl.zendefen.mms.gpsworker.worker.enums;

import java.util.Objects;

/**
 * Type of trajectory to generate and use for geo-referencing.
 */
public enum TrajectorySource {

    None("None"),
    SensorFused("SensorFused"), // INS/GNSS fusion
    NonFused("NonFused"); // INS or pure GNSS only

    public final String value;

    TrajectorySource(final String i) {
        this.value = Objects.requireNonNull(i);
    }

    /**
     * A null value maps to None rather than throwing. Matching ignores case, so "sensorfused"
     * gives SensorFused, and unknown text throws.
     */
    public static TrajectorySource fromString(final String value) {
        if (value == null)
            return None;

        for (var val : TrajectorySource.values()) {
            if (val.value.equalsIgnoreCase(value)) {
                return val;
            }
        }

        throw new IllegalArgumentException("Illegal TrajectorySource enumerant!");
    }
}
