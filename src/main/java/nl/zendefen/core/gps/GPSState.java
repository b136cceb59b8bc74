/*
 * The latest GNSS solution of a receiver, one traced value per quantity so readers see whether and
 * when each was set and by which source.
 */
package nl.zendefen.core.gps;

import java.util.Date;

import nl.zendefen.core.datastructures.TracedValue;

public class GPSState {
    public final TracedValue<Double> location_latitude_deg = new TracedValue<>("location_latitude_deg");
    public final TracedValue<Double> location_longitude_deg = new TracedValue<>("location_longitude_deg");
    public final TracedValue<Double> location_altitude_msl = new TracedValue<>("location_altitude_msl");
    public final TracedValue<Double> ground_speed_mps = new TracedValue<>("ground_speed_mps");
    public final TracedValue<Double> dop_horizontal = new TracedValue<>("dop_horizontal");
    public final TracedValue<Integer> fix_quality = new TracedValue<>("fix_quality");
    public final TracedValue<Integer> satellite_count = new TracedValue<>("satellite_count");
    public final TracedValue<Date> datetime = new TracedValue<>("datetime");
}
