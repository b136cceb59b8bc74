/*
 * Receive/transmit modes of a NovAtel port (INTERFACEMODE command). The names are the keywords
 * the receiver expects; AUTO lets the receiver detect the incoming format.
 */
package nl.zendefen.core.gps.novatel.enums;

public enum SerialPortInterfaceMode {
	NONE,
	NOVATEL,
	RTCM,
	RTCA,
	CMR,
	RTCMNOCR,
	RTCMV3,
	NOVATELBINARY,
	GENERIC,
	IMU,
	AUTO
}
