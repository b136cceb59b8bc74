/*
 * A WGS84 position (longitude, latitude) in degrees or radians; convertTo gives the same position
 * in the other unit.
 */
package nl.zendefen.core.gps;

import nl.zendefen.core.math.AngleUnit;

public class WGS84 {
    public final AngleUnit unit;
    public final double longitude;
    public final double latitude;

    public WGS84(AngleUnit unit, double longitude, double latitude) {
        this.unit = unit;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public WGS84 convertTo(AngleUnit target) {
        if (target == unit)
            return this;
        if (target == AngleUnit.RADIANS)
            return new WGS84(target, Math.toRadians(longitude), Math.toRadians(latitude));
        return new WGS84(target, Math.toDegrees(longitude), Math.toDegrees(latitude));
    }
}
