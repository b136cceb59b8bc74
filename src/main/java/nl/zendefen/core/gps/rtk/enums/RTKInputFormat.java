/*
 * Format of the position data a correction service expects from the rover; value is its display
 * text.
 */
package nl.zendefen.core.gps.rtk.enums;

public enum RTKInputFormat {
	None("None"),
	NMEA_GPGGA("NMEA GPGGA");

	public final String value;

	RTKInputFormat(String value) {
		this.value = value;
	}
}
