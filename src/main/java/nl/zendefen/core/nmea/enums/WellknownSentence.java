/*
 * The NMEA sentence identifiers this library parses into their own message classes.
 */
package nl.zendefen.core.nmea.enums;

public enum WellknownSentence {
	GGA,
	RMC,
	ZDA,
	GSA,
	PRDID,
	PASHR,
	SMD,
	NF,
	SF,
	SMACC,
	XBERR,
	XBWRN,
	XBOUT
}
