/*
 * Great-circle distance between two WGS84 positions by the haversine formula on a sphere of the
 * Earth's mean radius.
 */
package nl.zendefen.core.gps.math;

import nl.zendefen.core.gps.WGS84;
import nl.zendefen.core.math.AngleUnit;

public final class Haversine {
	public static final double EARTH_MEAN_RADIUS_M = 6371008.8;

	private Haversine() {
	}

	public static double calculateDistanceM(WGS84 a, WGS84 b) {
		a = a.convertTo(AngleUnit.RADIANS);
		b = b.convertTo(AngleUnit.RADIANS);
		double sinLat = Math.sin((b.latitude - a.latitude) / 2);
		double sinLon = Math.sin((b.longitude - a.longitude) / 2);
		double h = sinLat * sinLat + Math.cos(a.latitude) * Math.cos(b.latitude) * sinLon * sinLon;
		return 2 * EARTH_MEAN_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
