/*
 * The hub's /ptz "move_relative" command: node token, offset (translation) and speed.
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

import java.util.Map;

/**
 * Reads a relative move from its payload map, parsing the translation offset once at construction
 * after the superclass has stored the map.
 */
public class MoveRelativeParameters extends MoveContinuousParameters {

	private final PTZPosition translation;

	private MoveRelativeParameters(Map<String, Object> data) {
		super(data);
		// A missing translation map gives a position with no part set, so each part reads 0.
		translation = PTZPosition.fromMap(part(KEY_TRANSLATION));
	}

	public static MoveRelativeParameters fromMap(Map<String, Object> data) {
		return new MoveRelativeParameters(data);
	}

	public PTZPosition getTranslation() {
		return translation;
	}
}
