/*
 * Reads an integer subscription mask in which single bits report each correction service and
 * secure Internet delivery. The field is final, each getter tests one bit, and the reserved ranges
 * have constants but no getter.
 */
package nl.zendefen.core.gps.novatel.bitfields;

public class TerraStarSubscriptionDetailsMask {
	/**
	 * Bits 0 to 8 and 15 to 30 have no getter, so their content never changes any result here.
	 */
	public static final int BITOFFSET_RESERVED = 0;
	public static final int BITCOUNT_RESERVED = 9;
	
	public static final int BITOFFSET_TERRASTAR_C_SERVICE = 9;
	public static final int BITOFFSET_TERRASTAR_L_SERVICE = 10;
	
	public static final int BITOFFSET_RTK_ASSIST_SERVICE = 11;
	public static final int BITOFFSET_RTK_ASSIST_PRO_SERVICE = 12;
	
	public static final int BITOFFSET_TERRASTAR_C_PRO_SERVICE = 13;
	public static final int BITOFFSET_TERRASTAR_X_REGIONAL_SERVICE = 14;
	
	public static final int BITOFFSET_RESERVED2 = 15;
	public static final int BITCOUNT_RESERVED2 = 16;
	public static final int BITOFFSET_SECURE_INTERNET_DELIVERY = 31;
	
	public final int value;
	
	public TerraStarSubscriptionDetailsMask(int value) {
		this.value = value;
	}
	
	/**
	 * Returns true iff the TerraStar-C service has a paid subscription.
	 */
	public boolean getHasTerraStarCService() {
		// Example: value 0x00000A00 sets bits 9 and 11, so the TerraStar-C and RTK Assist getters
		// read true and the others read false.
		return (value & (1 << BITOFFSET_TERRASTAR_C_SERVICE)) != 0;
	}
	
	/**
	 * Returns true iff the TerraStar-L service has a paid subscription.
	 */
	public boolean getHasTerraStarLService() {
		return (value & (1 << BITOFFSET_TERRASTAR_L_SERVICE)) != 0;
	}
	
	/**
	 * Returns true iff the RTK Assist service has a paid subscription.
	 */
	public boolean getHasRTKAssistService() {
		return (value & (1 << BITOFFSET_RTK_ASSIST_SERVICE)) != 0;
	}
	
	/**
	 * Returns true iff the RTK Assist Pro service has a paid subscription.
	 */
	public boolean getHasRTKAssistProService() {
		return (value & (1 << BITOFFSET_RTK_ASSIST_PRO_SERVICE)) != 0;
	}
	
	/**
	 * Returns true iff the TerraStar-C Pro service has a paid subscription.
	 */
	public boolean getHasTerraStarCProService() {
		return (value & (1 << BITOFFSET_TERRASTAR_C_PRO_SERVICE)) != 0;
	}
	
	/**
	 * Returns true iff the TerraStar-X (Regional) service has a paid subscription.
	 */
	public boolean getHasTerraStarXRegionalService() {
		return (value & (1 << BITOFFSET_TERRASTAR_X_REGIONAL_SERVICE)) != 0;
	}
	
	/**
	 * Returns true iff secure Internet delivery is enabled.
	 */
	public boolean getHasSecureInternetDelivery() {
		// 1 << 31 is Integer.MIN_VALUE. A negative value with bit 31 set ANDs to that nonzero
		// number, so this still returns true.
		return (value & (1 << BITOFFSET_SECURE_INTERNET_DELIVERY)) != 0;
	}
}
