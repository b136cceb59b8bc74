/*
 * NovAtel message (log and command) identifiers as carried in the binary header. Only the
 * messages this code deals with are listed; every other number maps to UNKNOWN, so looking an
 * id up never throws (NovAtelBinaryFrame prints it in toString).
 */
package nl.zendefen.core.gps.novatel.enums;

public enum MessageID {
	UNKNOWN(-1),
	LOG(1),
	INTERFACEMODE(3),
	COM(4),
	RESET(18),
	SAVECONFIG(19),
	UNLOGALL(38),
	UNLOG(36),
	VERSION(37),
	BESTPOS(42),
	RANGE(43),
	PSRPOS(47),
	TRACKSTAT(83),
	RXSTATUS(93),
	BESTVEL(99),
	PSRVEL(100),
	TIME(101),
	RTKPOS(141),
	GPGGA(218),
	GPGSA(221),
	GPGST(222),
	GPRMC(225),
	GPVTG(226),
	GPZDA(227),
	INSATT(263),
	RAWIMU(268),
	RAWIMUS(325),
	INSPVAS(508),
	BESTUTM(726),
	PSRDOP2(1163),
	HEADING2(1335),
	IMURATECORRIMUS(1362),
	BESTGNSSPOS(1429),
	BESTGNSSVEL(1430),
	RAWIMUSX(1462),
	INSPVAX(1465),
	PPPPOS(1538),
	TERRASTARINFO(1719),
	TERRASTARSTATUS(1729),
	INSCONFIG(1945),
	INSSTDEV(2051),
	CORRIMUS(2264);

	public final int value;

	MessageID(int value) {
		this.value = value;
	}

	public static MessageID fromDecimal(int value) {
		for (MessageID id : values())
			if (id.value == value)
				return id;
		return UNKNOWN;
	}
}
