/*
 * NMEA talker identifiers of the satellite systems: GPS, GLONASS, Galileo, BeiDou, QZSS and
 * combined (multi-system) solutions.
 */
package nl.zendefen.core.nmea.enums;

public enum WellknownTalker {
	GP,
	GL,
	GA,
	GB,
	GQ,
	GN
}
