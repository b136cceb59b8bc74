/*
 * A PTZ position; normalizeDegrees wraps pan and tilt into 0..360.
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

import java.util.Map;

/**
 * fromMap builds a position from a payload map, and clone copies set and unset parts alike.
 */
public class PTZPosition extends PTZVector implements IPTZPosition {

	public PTZPosition() {
	}

	static PTZPosition fromMap(Map<String, Object> map) {
		PTZPosition p = new PTZPosition();
		p.fill(map);
		return p;
	}

	/**
	 * Java's % keeps the dividend's sign, so -30 stays -30 and is shifted to 330, while 370
	 * becomes 10.
	 */
	private static double wrap(double deg) {
		double d = deg % 360.0;
		return d < 0 ? d + 360.0 : d;
	}

	public void normalizeDegrees() {
		if(hasX()) setX(wrap(getX()));
		if(hasY()) setY(wrap(getY()));
	}

	@Override
	public PTZPosition clone() {
		PTZPosition p = new PTZPosition();
		copyTo(p);
		return p;
	}
}
