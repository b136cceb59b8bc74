/*
 * The hub's /ptz "move_continuous" command: node token and speed (an empty speed when absent).
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

import java.util.Map;

public class MoveContinuousParameters extends MoveStopParameters {

	private final PTZSpeed speed;

	protected MoveContinuousParameters(Map<String, Object> data) {
		super(data);
		speed = PTZSpeed.fromMap(part(KEY_SPEED));
	}

	public static MoveContinuousParameters fromMap(Map<String, Object> data) {
		return new MoveContinuousParameters(data);
	}

	public PTZSpeed getSpeed() {
		return speed;
	}
}
