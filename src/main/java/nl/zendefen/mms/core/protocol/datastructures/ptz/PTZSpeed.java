/*
 * A PTZ speed; clipXYFraction limits pan and tilt to -1..1 turns per second.
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

import java.util.Map;

public class PTZSpeed extends PTZVector implements IPTZSpeed {

	public PTZSpeed() {
	}

	static PTZSpeed fromMap(Map<String, Object> map) {
		PTZSpeed s = new PTZSpeed();
		s.fill(map);
		return s;
	}

	public void clipXYFraction() {
		if(hasX()) setX(Math.max(-1.0, Math.min(1.0, getX())));
		if(hasY()) setY(Math.max(-1.0, Math.min(1.0, getY())));
	}
}
