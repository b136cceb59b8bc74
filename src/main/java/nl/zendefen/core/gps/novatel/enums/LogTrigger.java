/*
 * The trigger of a NovAtel LOG command: once, on change, on every new solution or at a fixed
 * period. The names are the keywords the receiver expects.
 */
package nl.zendefen.core.gps.novatel.enums;

public enum LogTrigger {
	ONCE,
	ONCHANGED,
	ONNEW,
	ONTIME
}
