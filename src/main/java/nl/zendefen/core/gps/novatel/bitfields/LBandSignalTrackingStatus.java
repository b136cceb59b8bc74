/*
 * Decodes an integer tracking-status word. The low two bits form a tracking-state code that is
 * mapped through the nested enum. Single bits report timing lock, phase lock, DC offset and
 * gain-control unlocks, and an error.
 */
package nl.zendefen.core.gps.novatel.bitfields;

public class LBandSignalTrackingStatus {
	public static final int BITOFFSET_TRACKING_STATE = 0;
	public static final int BITCOUNT_TRACKING_STATE = 2;
	
	public static final int BITOFFSET_TIMING_LOCK = 6;
	public static final int BITOFFSET_PHASE_LOCKED = 7;
	
	/**
	 * Bits 2 to 5 and 10 to 14 have no getter, so they never affect any result here.
	 */
	public static final int BITOFFSET_DC_OFFSET_UNLOCKED = 8;
	public static final int BITOFFSET_AGC_UNLOCKED = 9;
	
	public static final int BITOFFSET_ERROR = 15;
	
	public final int value;
	
	public LBandSignalTrackingStatus(int value) {
		this.value = value;
	}
	
	public TrackingState getTrackingState() {
		// The mask (1 << 2) - 1 = 3 leaves 0..3, and every one of those values has a constant, so
		// fromByte cannot throw from here. Example: value 0x00C2 gives Tracking, with timing lock
		// and phase lock both true.
		return TrackingState.fromByte((byte)(value & ((1 << BITCOUNT_TRACKING_STATE) - 1)));
	}
	
	/**
	 * Returns true iff bit timing is locked.
	 */
	public boolean hasTimingLock() {
		return (value & (1 << BITOFFSET_TIMING_LOCK)) != 0;
	}
	
	/**
	 * Returns true iff carrier phase is locked.
	 */
	public boolean hasPhaseLock() {
		return (value & (1 << BITOFFSET_PHASE_LOCKED)) != 0;
	}
	
	/**
	 * Returns true iff a carrier DC offset unlock has been detected.
	 */
	public boolean hasDCOffsetWarning() {
		return (value & (1 << BITOFFSET_DC_OFFSET_UNLOCKED)) != 0;
	}
	
	/**
	 * Returns true iff an automatic gain control unlock has been detected.
	 */
	public boolean hasAGCWarning() {
		return (value & (1 << BITOFFSET_AGC_UNLOCKED)) != 0;
	}
	
	/**
	 * Returns true iff a state is invalid.
	 */
	public boolean hasError() {
		return (value & (1 << BITOFFSET_ERROR)) != 0;
	}

	public enum TrackingState {
		Searching((byte)0),
		PullIn((byte)1),
		Tracking((byte)2),
		Idle((byte)3);
		
		public final byte value;
		
		TrackingState(byte value) {
			this.value = value;
		}
		
		public static TrackingState fromByte(byte _value) {
			// Linear search; a value with no match raises IllegalArgumentException.
			for(TrackingState state : values()) {
				if(state.value == _value)
					return state;
			}
			
			throw new IllegalArgumentException("Illegal LBandSignalTrackingStatus TrackingState numeric enumerant!");
		}
	}
}
