/*
 * NovAtel position (or velocity) type as printed in position logs, with the NMEA GGA quality
 * value closest to it (nmea_equivalent), used where a log's fix type is written in NMEA terms.
 */
package nl.zendefen.core.gps.novatel.enums;

public enum PositionType {
	NONE(0, 0),
	FIXEDPOS(1, 7),
	FIXEDHEIGHT(2, 7),
	DOPPLER_VELOCITY(8, 1),
	SINGLE(16, 1),
	PSRDIFF(17, 2),
	WAAS(18, 2),
	PROPAGATED(19, 6),
	L1_FLOAT(32, 5),
	NARROW_FLOAT(34, 5),
	L1_INT(48, 4),
	WIDE_INT(49, 4),
	NARROW_INT(50, 4),
	RTK_DIRECT_INS(51, 4),
	INS_SBAS(52, 2),
	INS_PSRSP(53, 1),
	INS_PSRDIFF(54, 2),
	INS_RTKFLOAT(55, 5),
	INS_RTKFIXED(56, 4),
	PPP_CONVERGING(68, 2),
	PPP(69, 5),
	OPERATIONAL(70, 5),
	WARNING(71, 5),
	OUT_OF_BOUNDS(72, 5),
	INS_PPP_CONVERGING(73, 2),
	INS_PPP(74, 5),
	PPP_BASIC_CONVERGING(77, 2),
	PPP_BASIC(78, 5),
	INS_PPP_BASIC_CONVERGING(79, 2),
	INS_PPP_BASIC(80, 5);

	public final int value;
	public final int nmea_equivalent;

	PositionType(int value, int nmea_equivalent) {
		this.value = value;
		this.nmea_equivalent = nmea_equivalent;
	}
}
