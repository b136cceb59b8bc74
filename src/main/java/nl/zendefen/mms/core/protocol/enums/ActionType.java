/*
 * Kind of a user action a device or event offers to the hub.
 */
package nl.zendefen.mms.core.protocol.enums;

public enum ActionType {
	/** A plain action that is invoked without data. */
	Default
}
