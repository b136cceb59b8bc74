/*
 * Shared state of PTZ positions and speeds: optional x, y and zoom parts read from a payload map
 * (keys x, y, zoom; numbers or numeric strings). A part that is not set reads as 0.
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

import java.util.Map;

abstract class PTZVector {

	public static final String KEY_X = "x", KEY_Y = "y", KEY_ZOOM = "zoom";

	private Double x, y, zoom;

	public boolean hasX() { return x != null; }

	public boolean hasY() { return y != null; }

	public boolean hasZoom() { return zoom != null; }

	public double getX() { return x == null ? 0.0 : x; }

	public double getY() { return y == null ? 0.0 : y; }

	public double getZoom() { return zoom == null ? 0.0 : zoom; }

	public void setX(double x) { this.x = x; }

	public void setY(double y) { this.y = y; }

	public void setZoom(double zoom) { this.zoom = zoom; }

	private static Double number(Object o) {
		if(o instanceof Number) return ((Number) o).doubleValue();
		return o == null ? null : Double.valueOf(o.toString());
	}

	/**
	 * Copies the parts present in the map (a null map leaves everything unset).
	 */
	protected void fill(Map<String, Object> map) {
		if(map == null) return;
		x = number(map.get(KEY_X));
		y = number(map.get(KEY_Y));
		zoom = number(map.get(KEY_ZOOM));
	}

	protected void copyTo(PTZVector other) {
		other.x = x;
		other.y = y;
		other.zoom = zoom;
	}

	@Override
	public String toString() {
		return "(x=" + x + ", y=" + y + ", zoom=" + zoom + ")";
	}
}
