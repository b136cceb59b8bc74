/*
 * A pan (x), tilt (y) and zoom speed, each part optional; pan and tilt in turns per second, zoom
 * as a fraction per second, all within -1..1.
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

public interface IPTZSpeed {

	public boolean hasX();

	public boolean hasY();

	public boolean hasZoom();

	public double getX();

	public double getY();

	public double getZoom();
}
