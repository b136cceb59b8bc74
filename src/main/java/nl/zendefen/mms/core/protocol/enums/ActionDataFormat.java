/*
 * Format of the data an action takes from the hub. No action in this code takes data, so an
 * action's format is null and this enum has no constants yet.
 */
package nl.zendefen.mms.core.protocol.enums;

public enum ActionDataFormat {
}
