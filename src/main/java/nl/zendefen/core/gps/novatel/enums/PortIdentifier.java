/*
 * NovAtel port identifiers. A port belongs to a numbered sub-range of its kind (COM1..COM10,
 * ICOM1..ICOM7, ...); getIndexInSubRange gives that number (ICOM5 -> 5), which the TCP preset
 * uses to pick a network port per RTK channel.
 */
package nl.zendefen.core.gps.novatel.enums;

public enum PortIdentifier {
	NO_PORTS(0),
	COM1(1), COM2(2), COM3(3), COM4(4), COM5(5), COM6(6), COM7(7), COM8(8), COM9(9), COM10(10),
	THISPORT(0),
	FILE(0),
	XCOM1(1), XCOM2(2), XCOM3(3),
	USB1(1), USB2(2), USB3(3),
	AUX(0),
	ETH1(1),
	ICOM1(1), ICOM2(2), ICOM3(3), ICOM4(4), ICOM5(5), ICOM6(6), ICOM7(7),
	NCOM1(1), NCOM2(2), NCOM3(3),
	CCOM1(1), CCOM2(2), CCOM3(3), CCOM4(4), CCOM5(5), CCOM6(6);

	private final int index_in_subrange;

	PortIdentifier(int index_in_subrange) {
		this.index_in_subrange = index_in_subrange;
	}

	public int getIndexInSubRange() {
		return this.index_in_subrange;
	}
}
