/*
 * Reads one signal-mask byte in which each set bit marks a GPS or GLONASS signal as used. Every
 * getter tests one bit of the stored byte, and toString lists all six results.
 */
package nl.zendefen.core.gps.novatel.bitfields;

public class GPSGLONASSSignalMask {
	public static final int BITOFFSET_GPS_L1 = 0; // set if used, clear if not used
	public static final int BITOFFSET_GPS_L2 = 1;
	public static final int BITOFFSET_GPS_L5 = 2;
	/**
	 * Bit 3 and bit 7 have no getter, so their state never changes any result here.
	 */
	public static final int BITOFFSET_RESERVED = 3;
	public static final int BITOFFSET_GLONASS_L1 = 4;
	public static final int BITOFFSET_GLONASS_L2 = 5;
	public static final int BITOFFSET_GLONASS_L3 = 6;
	// remaining bits reserved
	
	private byte value;
	
	/**
	 * Nothing changes the byte after construction, so a mask reports the same flags for its whole
	 * life.
	 */
	public GPSGLONASSSignalMask(byte value) {
		this.value = value;
	}
	
	public boolean getGPSL1Used() {
		// Example: value 0x11 sets bits 0 and 4, so GPS L1 and GLONASS L1 read true and the other
		// four read false.
		return (value & (1 << BITOFFSET_GPS_L1)) != 0;
	}
	
	public boolean getGPSL2Used() {
		return (value & (1 << BITOFFSET_GPS_L2)) != 0;
	}
	
	public boolean getGPSL5Used() {
		return (value & (1 << BITOFFSET_GPS_L5)) != 0;
	}
	
	public boolean getGLONASSL1Used() {
		return (value & (1 << BITOFFSET_GLONASS_L1)) != 0;
	}
	
	public boolean getGLONASSL2Used() {
		return (value & (1 << BITOFFSET_GLONASS_L2)) != 0;
	}
	
	public boolean getGLONASSL3Used() {
		return (value & (1 << BITOFFSET_GLONASS_L3)) != 0;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("GPS L1: ");
		str.append(Boolean.toString(getGPSL1Used()));
		str.append("\nGPS L2: ");
		str.append(Boolean.toString(getGPSL2Used()));
		str.append("\nGPS L5: ");
		str.append(Boolean.toString(getGPSL5Used()));
		str.append("\nGLONASS L1: ");
		str.append(Boolean.toString(getGLONASSL1Used()));
		str.append("\nGLONASS L2: ");
		str.append(Boolean.toString(getGLONASSL2Used()));
		str.append("\nGLONASS L3: ");
		str.append(Boolean.toString(getGLONASSL3Used()));
		return str.toString();
	}
}
