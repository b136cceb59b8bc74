/*
 * The latest orientation from an inertial sensor in degrees, one traced value per angle.
 */
package nl.zendefen.core.imu;

import nl.zendefen.core.datastructures.TracedValue;

public class ImuState {
	public final TracedValue<Double> rotation_yaw = new TracedValue<>("rotation_yaw");
	public final TracedValue<Double> rotation_pitch = new TracedValue<>("rotation_pitch");
	public final TracedValue<Double> rotation_roll = new TracedValue<>("rotation_roll");
}
