/*
 * Decodes one status byte into single-bit flags and a three-bit correction code. The getters read
 * the stored byte on every call, and toString joins all of their results.
 */
package nl.zendefen.core.gps.novatel.bitfields;

public class ExtendedSolutionStatus {
	public static final int BITOFFSET_SOLUTION_VERIFIED = 0;
	public static final int BITOFFSET_PSEUDORANGE_LONO_CORRECTION = 1;
	/**
	 * Offset 1 with count 3 spans bits 1 to 3, and the mask (1 << 3) - 1 = 7 keeps just those
	 * three bits.
	 */
	public static final int BITCOUNT_PSEUDORANGE_LONO_CORRECTION = 3;
	
	public static final int BITOFFSET_RTK_ASSIST = 4;
	public static final int BITOFFSET_ANTENNA_WARNING = 5;
	
	public static final int BITOFFSET_TERRAIN_COMPENSATION = 7;
	
	private byte bits;
	
	public ExtendedSolutionStatus(byte bits) {
		this.bits = bits;
	}
	
	public PseudoRangeIonoCorrection getPseudoIonoCorrection() {
		// The byte's sign extension is removed by the mask, so the code is always 0..7. For
		// example, bits 0x0A shift to 5, which is NovAtelBlendedIono. A code of 6 or 7 matches no
		// constant, so fromByte throws, and toString passes that exception on.
		return PseudoRangeIonoCorrection.fromByte((byte)((bits >> BITOFFSET_PSEUDORANGE_LONO_CORRECTION) & ((1 << BITCOUNT_PSEUDORANGE_LONO_CORRECTION) - 1)));
	}
	
	/**
	 * Returns true if solution verification enabled.
	 */
	public boolean getSolutionVerified() {
		return (bits & (1 << BITOFFSET_SOLUTION_VERIFIED)) != 0;
	}
	
	/**
	 * Returns true if antenna warning.
	 */
	public boolean getHasAntennaWarning() {
		return (bits & (1 << BITOFFSET_ANTENNA_WARNING)) != 0;
	}
	
	/**
	 * Returns true if RTK assist flag set.
	 */
	public boolean getRTKAssistFlag() {
		return (bits & (1 << BITOFFSET_RTK_ASSIST)) != 0;
	}
	
	/**
	 * Returns true if velocity height (terrain) corrections used.
	 */
	public boolean getTerrainCompensationCorrectionsUsed() {
		// Bit 7 is the byte's sign bit. A negative byte promotes to 0xFFFFFF80, and its AND with
		// 0x80 is still nonzero, so this returns true.
		return (bits & (1 << BITOFFSET_TERRAIN_COMPENSATION)) != 0;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("Solution verified: ");
		str.append(Boolean.toString(getSolutionVerified()));
		str.append("\nPseudorange correction: ");
		str.append(getPseudoIonoCorrection().toString());
		str.append("\nRTK Assist: ");
		str.append(Boolean.toString(getRTKAssistFlag()));
		str.append("\nAntenna warning: ");
		str.append(Boolean.toString(getHasAntennaWarning()));
		str.append("\nTerrain compensation correction: ");
		str.append(Boolean.toString(getTerrainCompensationCorrectionsUsed()));
		return str.toString();
	}

	public enum PseudoRangeIonoCorrection {
		UnknownOrDefaultKlobuchar((byte)0), // no or unknown corrections, or Klobuchar defaults
		KlobucharBroadcast((byte)1),
		SBASBroadcast((byte)2),
		MultiFrequencyComputed((byte)3),
		PseudoRangeDifferental((byte)4),
		NovAtelBlendedIono((byte)5);
		
		public final byte value;
		
		PseudoRangeIonoCorrection(byte value) {
			this.value = value;
		}
		
		/**
		 * Linear search over the constants; a value with no match raises IllegalStateException
		 * rather than returning null.
		 */
		public static PseudoRangeIonoCorrection fromByte(byte _value) {
			for(PseudoRangeIonoCorrection corr : PseudoRangeIonoCorrection.values()) {
				if(corr.value == _value)
					return corr;
			}
			
			throw new IllegalStateException("Illegal pseudo range lono correction constant!");
		}
	}
}
