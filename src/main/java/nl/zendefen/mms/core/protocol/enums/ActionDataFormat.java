/*
 * Format of the data an action takes from the hub.
 */
package nl.zendefen.mms.core.protocol.enums;

public enum ActionDataFormat {
}
