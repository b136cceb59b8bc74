/*
 * Format of the RTK correction data sent to a receiver.
 */
package nl.zendefen.core.gps.rtk.enums;

public enum RTKFormat {
	None,
	RTCM3,
	SPARTN,
	VERIPOS
}
