/*
 * The GPS reference time status a NovAtel receiver puts in every log header: how well the
 * receiver knows GPS time. ASCII headers carry the name, binary headers the decimal value.
 */
package nl.zendefen.core.gps.novatel.enums;

public enum TimeStatus {
	UNKNOWN(20, "UNKNOWN"),
	APPROXIMATE(60, "APPROXIMATE"),
	COARSEADJUSTING(80, "COARSEADJUSTING"),
	COARSE(100, "COARSE"),
	COARSESTEERING(120, "COARSESTEERING"),
	FREEWHEELING(130, "FREEWHEELING"),
	FINEADJUSTING(140, "FINEADJUSTING"),
	FINE(160, "FINE"),
	FINEBACKUPSTEERING(170, "FINEBACKUPSTEERING"),
	FINESTEERING(180, "FINESTEERING"),
	SATTIME(200, "SATTIME");

	public final short value;
	public final String ascii;

	TimeStatus(int value, String ascii) {
		this.value = (short) value;
		this.ascii = ascii;
	}

	/** Looks up the name of an ASCII header; an unknown name is a malformed header. */
	public static TimeStatus fromASCII(String ascii) {
		for (TimeStatus s : values())
			if (s.ascii.equals(ascii))
				return s;
		throw new IllegalArgumentException("Unknown NovAtel time status '" + ascii + "'!");
	}

	/** Looks up the value of a binary header; values outside the table give UNKNOWN. */
	public static TimeStatus fromDecimal(short value) {
		for (TimeStatus s : values())
			if (s.value == value)
				return s;
		return UNKNOWN;
	}
}
