/*
 * The hub's /ptz "move_absolute" command: node token, target position and speed.
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

import java.util.Map;

public class MoveAbsoluteParameters extends MoveContinuousParameters {

	private final PTZPosition position;

	private MoveAbsoluteParameters(Map<String, Object> data) {
		super(data);
		position = PTZPosition.fromMap(part(KEY_POSITION));
	}

	public static MoveAbsoluteParameters fromMap(Map<String, Object> data) {
		return new MoveAbsoluteParameters(data);
	}

	public PTZPosition getPosition() {
		return position;
	}
}
