/*
 * A pan (x), tilt (y) and zoom position, each part optional; pan and tilt in degrees, zoom as a
 * fraction.
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

public interface IPTZPosition {

	public boolean hasX();

	public boolean hasY();

	public boolean hasZoom();

	public double getX();

	public double getY();

	public double getZoom();
}
