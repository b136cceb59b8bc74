/*
 * Reads one final signal-mask byte in which each of the eight bits marks one Galileo or BeiDou
 * signal as used. Every getter tests one bit, and toString lists all eight results in bit order.
 */
package nl.zendefen.core.gps.novatel.bitfields;

public class GalileoBeiDouSignalMask {
	public static final int BITOFFSET_GALILEO_E1 = 0;
	public static final int BITOFFSET_GALILEO_E5A = 1;
	public static final int BITOFFSET_GALILEO_E5B = 2;
	public static final int BITOFFSET_GALILEO_ALTBOC = 3;
	public static final int BITOFFSET_BEIDOU_B1 = 4;
	public static final int BITOFFSET_BEIDOU_B2 = 5;
	public static final int BITOFFSET_BEIDOU_B3 = 6;
	public static final int BITOFFSET_BEIDOU_E6 = 7;
	
	private final byte value;
	
	public GalileoBeiDouSignalMask(byte value) {
		this.value = value;
	}
	
	public boolean getGalileoE1Used() {
		// The byte is promoted to int with sign extension, which only touches bits 8 and up. Masks
		// on bits 0 to 7 therefore see the original bits.
		return (value & (1 << BITOFFSET_GALILEO_E1)) != 0;
	}
	
	public boolean getGalileoE5AUsed() {
		return (value & (1 << BITOFFSET_GALILEO_E5A)) != 0;
	}
	
	public boolean getGalileoE5BUsed() {
		return (value & (1 << BITOFFSET_GALILEO_E5B)) != 0;
	}
	
	public boolean getGalileoALTBOCUsed() {
		return (value & (1 << BITOFFSET_GALILEO_ALTBOC)) != 0;
	}
	
	public boolean getBeiDouB1Used() {
		return (value & (1 << BITOFFSET_BEIDOU_B1)) != 0;
	}
	
	public boolean getBeiDouB2Used() {
		return (value & (1 << BITOFFSET_BEIDOU_B2)) != 0;
	}
	
	public boolean getBeiDouB3Used() {
		return (value & (1 << BITOFFSET_BEIDOU_B3)) != 0;
	}
	
	public boolean getBeiDouE6Used() {
		// Bit 7 is the sign bit. A byte such as (byte)0x80 is negative, but its promoted form
		// still has bit 7 set, so this returns true.
		return (value & (1 << BITOFFSET_BEIDOU_E6)) != 0;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		// Example: value 0x31 gives true for Galileo E1, BeiDou B1 and BeiDou B2, and false for
		// the other five.
		str.append("Galileo E1: ");
		str.append(Boolean.toString(getGalileoE1Used()));
		str.append("\nGalileo E5A: ");
		str.append(Boolean.toString(getGalileoE5AUsed()));
		str.append("\nGalileo E5B: ");
		str.append(Boolean.toString(getGalileoE5BUsed()));
		str.append("\nGalileo ALTBOC: ");
		str.append(Boolean.toString(getGalileoALTBOCUsed()));
		str.append("\nBeiDou B1: ");
		str.append(Boolean.toString(getBeiDouB1Used()));
		str.append("\nBeiDou B2: ");
		str.append(Boolean.toString(getBeiDouB2Used()));
		str.append("\nBeiDou B3: ");
		str.append(Boolean.toString(getBeiDouB3Used()));
		str.append("\nBeiDou E6: ");
		str.append(Boolean.toString(getBeiDouE6Used()));
		return str.toString();
	}
}
