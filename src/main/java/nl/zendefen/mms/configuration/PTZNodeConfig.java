/*
 * Holds PTZ node settings: a default movement speed and an initial position, plus a display name
 * and a node token that stay null until set. It extends SerializableBase like the other
 * configuration classes.
 */
package nl.zendefen.mms.configuration;

import nl.zendefen.core.utils.json.SerializableBase;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZSpeed;

/**
 * PTZ configuration specific for the PTZ Node implementation.
 */
public class PTZNodeConfig extends SerializableBase {
	
	//Configuration data
	
	/**
	 * The default speed of the camera.
	 */
	private final PTZSpeed 		defaultSpeed	= new PTZSpeed();
	private final PTZPosition	initialPosition	= new PTZPosition();
	
	//Properties and getters/setters
	private String display_name;
	private String node_token;
	
	/**
	 * The position and speed fields are final and their getters return the held instances, so
	 * callers change them in place rather than replacing them.
	 */
	public PTZPosition getInitialPosition() {
		return initialPosition;
	}
	
	/**
	 * Get configured default PTZ movement speed
	 * 
	 * @return Speed
	 */
	public PTZSpeed getDefaultSpeed() {
		return defaultSpeed;
	}
	
	
	/**
	 * Get PTZ node display name
	 */
	public String getDisplayName() {
		return display_name;
	}
	
	/**
	 * Get configured node token
	 * 
	 * @return Node Token
	 */
	public String getNodeToken() {
		return node_token;
	}

	/**
	 * Set new PTZ node display name
	 */
	public void setDisplayName(String name) {
		display_name = name;
	}


	/**
	 * Set PTZ node Token
	 * 
	 * @param new_token
	 */
	public void setNodeToken(String new_token) {
		node_token = new_token;
	}
}
