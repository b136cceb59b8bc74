/*
 * The hub's /ptz "stop" command: the token of the node to stop. The other move commands extend it
 * with their position and speed.
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

import java.util.Map;
import java.util.Objects;

public class MoveStopParameters {

	public static final String KEY_NODE_TOKEN = "node_token", KEY_POSITION = "position",
			KEY_TRANSLATION = "translation", KEY_SPEED = "speed";

	protected final Map<String, Object> data;

	protected MoveStopParameters(Map<String, Object> data) {
		this.data = Objects.requireNonNull(data);
	}

	public static MoveStopParameters fromMap(Map<String, Object> data) {
		return new MoveStopParameters(data);
	}

	public String getNodeToken() {
		return (String) data.get(KEY_NODE_TOKEN);
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> part(String key) {
		return (Map<String, Object>) data.get(key);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + data;
	}
}
