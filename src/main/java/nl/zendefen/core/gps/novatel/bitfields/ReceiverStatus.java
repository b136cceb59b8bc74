/*
 * Decodes a 32-bit receiver status word, held in a long, into one boolean per hardware, antenna,
 * interference, INS, clock and tracking condition. It also extracts a two-bit version code that is
 * mapped through the nested Version enum. The field is final and every getter tests it afresh, so
 * the answers never change for one instance. toString walks all getters in bit order. A set bit
 * reads true everywhere except isPrimaryAntennaPowered and isNormalTracking, which invert their
 * bits.
 */
package nl.zendefen.core.gps.novatel.bitfields;

public class ReceiverStatus {
	public static final int BITOFFSET_ERROR = 0;
	public static final int BITOFFSET_TEMPERATURE_STATUS = 1;
	public static final int BITOFFSET_VOLTAGE_SUPPLY_STATUS = 2;
	
	public static final int BITOFFSET_PRIMARY_ANTENNA_POWER_STATUS = 3;
	public static final int BITOFFSET_LNA_FAILURE = 4;
	
	public static final int BITOFFSET_PRIMARY_ANTENNA_OPEN_CIRCUIT = 5;
	public static final int BITOFFSET_PRIMARY_ANTENNA_SHORT_CIRCUIT = 6;
	
	public static final int BITOFFSET_CPU_OVERLOAD = 7;
	public static final int BITOFFSET_COM_PORT_TRANSMIT_BUFFER_OVERRUN = 8;
	
	public static final int BITOFFSET_SPOOFING_DETECTION_STATUS = 9;
	
	/**
	 * Offset 10 is skipped, so no getter reads that bit.
	 */
	public static final int BITOFFSET_LINK_OVERRUN = 11;
	public static final int BITOFFSET_INPUT_OVERRUN = 12;
	public static final int BITOFFSET_AUX_TRANSMIT_OVERRUN = 13;
	
	/**
	 * Bits 14 and 15 are adjacent but independent: value 0x0000C000 makes both isAntennaOutOfRange
	 * and detectedJammer true.
	 */
	public static final int BITOFFSET_ANTENNA_GAIN_STATE = 14;
	public static final int BITOFFSET_JAMMER_DETECTED = 15;
	
	/**
	 * Value 0x00030000 sets bits 16 and 17, so isINSReset and hasIMUCommunicationFailure both read
	 * true.
	 */
	public static final int BITOFFSET_INS_RESET = 16;
	public static final int BITOFFSET_IMU_COMMUNICATION_FAILURE = 17;
	
	public static final int BITOFFSET_GPS_ALMANAC_FLAG_UTC_UNKNOWN = 18;
	public static final int BITOFFSET_POSITION_STATUS = 19;
	public static final int BITOFFSET_POSITION_FIXED = 20;
	
	public static final int BITOFFSET_CLOCK_STEERING = 21; // enabled if not set
	public static final int BITOFFSET_CLOCK_MODEL = 22;
	public static final int BITOFFSET_EXTERNAL_OSCILLATOR_LOCKED = 23;
	
	public static final int BITOFFSET_SOFTWARE_RESOURCE = 24;
	public static final int BITOFFSET_VERSION_BITS = 25;
	public static final int BITCOUNT_VERSION_BITS = 26;
	
	public static final int BITOFFSET_TRACKING_MODE = 27;
	public static final int BITOFFSET_DIGITAL_FILTERING_ENABLE = 28;
	
	public static final int BITOFFSET_AUXILIARY_3_STATUS_EVENT = 29;
	public static final int BITOFFSET_AUXILIARY_2_STATUS_EVENT = 30;
	public static final int BITOFFSET_AUXILIARY_1_STATUS_EVENT = 31;
	
	/**
	 * The getters only test bits 0 to 31. Any bits above 31, such as those from widening a
	 * negative int, have no effect.
	 */
	public final long value;
	
	public ReceiverStatus(long value) {
		this.value = value;
	}
	
	/**
	 * The mask 3L << 25 isolates bits 25 and 26 before shifting down, giving 0..3. Every such
	 * value has a Version constant, so fromByte never throws here. Example: 0x02000000 yields 1,
	 * StatusErrorBitsOEM7, and 0x06000000 yields 3, Reserved2.
	 */
	public Version getVersion() {
		// the version occupies two bits starting at BITOFFSET_VERSION_BITS
		return Version.fromByte((byte)((value & (3L << BITOFFSET_VERSION_BITS)) >> BITOFFSET_VERSION_BITS));
	}
	
	/**
	 * Returns true iff high-range tracking is used on all tracked signals. This
	 * is also known as OEM7 tracking.
	 */
	public boolean isHDRTracking() {
		// isNormalTracking and toString both derive from this one bit 27, so the two tracking
		// getters always disagree.
		return (value & (1L << BITOFFSET_TRACKING_MODE)) != 0;
	}
	
	/**
	 * Returns true iff normal tracking is used on all tracked signals. This is
	 * also known as OEM6 style tracking.
	 */
	public boolean isNormalTracking() {
		return !isHDRTracking();
	}
	
	/**
	 * Returns true iff digital filtering is enabled.
	 */
	public boolean isDigitalFilteringEnabled() {
		// Example: value 0x10000000 returns true here while bit 27 stays clear, so the tracking
		// mode still reads as normal.
		return (value & (1L << BITOFFSET_DIGITAL_FILTERING_ENABLE)) != 0;
	}
	
	/**
	 * Occurs upon AUX3 status change. Clearing is event dependent.
	 */
	public boolean getAux3StatusEventFlag() {
		// Bits 29 to 31 map to AUX3, AUX2 and AUX1 in descending order, so AUX1 is the highest
		// bit. Value 0x20000000 sets only AUX3.
		return (value & (1L << BITOFFSET_AUXILIARY_3_STATUS_EVENT)) != 0;
	}
	
	/**
	 * Occurs upon AUX2 status change. Clearing is event dependent.
	 */
	public boolean getAux2StatusEventFlag() {
		return (value & (1L << BITOFFSET_AUXILIARY_2_STATUS_EVENT)) != 0;
	}
	
	/**
	 * Occurs upon AUX1 status change. Clearing is event dependent.
	 */
	public boolean getAux1StatusEventFlag() {
		// Using 1L keeps the mask at 0x80000000. An int shift would widen to a negative long that
		// also matches bits 32 to 63.
		return (value & (1L << BITOFFSET_AUXILIARY_1_STATUS_EVENT)) != 0;
	}
	
	/**
	 * This field will be 0 during normal operation.
	 */
	public boolean getErrorFlag() {
		// Reads bit 0 only. Value 0 gives false here and for every other flag, except
		// isPrimaryAntennaPowered and isNormalTracking, which then give true.
		return (value & (1L << BITOFFSET_ERROR)) != 0;
	}
	
	public boolean hasTemperatureWarning() {
		return (value & (1L << BITOFFSET_TEMPERATURE_STATUS)) != 0;
	}
	
	/*
	 * 0 means receiver supply is normal operation.
	 */
	
	public boolean hasVoltageSupplyWarning() {
		return (value & (1L << BITOFFSET_VOLTAGE_SUPPLY_STATUS)) != 0;
	}
	
	/*
	 * 0 means primary antenna current is normal operation.
	 */
	
	public boolean isPrimaryAntennaPowered() {
		// Unlike the other getters, this returns true when the bit is clear. Value 0 reports the
		// antenna as powered, a set bit 3 reports it as unpowered, and toString prints this
		// inverted sense.
		return (value & (1L << BITOFFSET_PRIMARY_ANTENNA_POWER_STATUS)) == 0;
	}
	
	/*
	 * 0 means Internal LNA is normal operation.
	 */
	
	public boolean hasLNAFailure() {
		return (value & (1L << BITOFFSET_LNA_FAILURE)) != 0;
	}
	
	/**
	 * Returns true iff the OEM4 GPS antenna LNA voltage is low with respect to that set.
	 */
	public boolean isAntennaDisconnected() {
		return (value & (1L << BITOFFSET_PRIMARY_ANTENNA_OPEN_CIRCUIT)) != 0;
	}
	
	/**
	 * Returns true iff the OEM4 GPS antenna input voltage is high with respect to that set.
	 */
	public boolean isAntennaShorting() {
		return (value & (1L << BITOFFSET_PRIMARY_ANTENNA_SHORT_CIRCUIT)) != 0;
	}
	
	/*
	 * Refer to the ONCHIP message for same information.
	 * 0 means CPU is below full load (i.e. normal).
	 */
	
	public boolean isCPUOverloaded() {
		return (value & (1L << BITOFFSET_CPU_OVERLOAD)) != 0;
	}
	
	/**
	 * Returns true iff there was a transmission buffer overrun on the default COM port.
	 * For the overrun count, refer to aux[] entries in the BESTPOS log.
	 */
	public boolean hasCOMPortTransmitBufferOverrun() {
		return (value & (1L << BITOFFSET_COM_PORT_TRANSMIT_BUFFER_OVERRUN)) != 0;
	}
	
	/*
	 * A 1 indicates spoofing events have been detected.
	 */
	
	public boolean detectedSpoofing() {
		return (value & (1L << BITOFFSET_SPOOFING_DETECTION_STATUS)) != 0;
	}
	
	/**
	 * Returns true iff a link overrun was detected.
	 */
	public boolean detectedLinkOverrun() {
		return (value & (1L << BITOFFSET_LINK_OVERRUN)) != 0;
	}
	
	/**
	 * Example: value 0x00003800 sets bits 11 to 13, so the link, input and AUX transmit overrun
	 * getters all read true.
	 */
	public boolean detectedInputOverrun() {
		return (value & (1L << BITOFFSET_INPUT_OVERRUN)) != 0;
	}
	
	public boolean hasAUXPortTransmitBufferOverrun() {
		return (value & (1L << BITOFFSET_AUX_TRANSMIT_OVERRUN)) != 0;
	}
	
	/*
	 * An antenna gain outside the expected range can indicate spoofing,
	 * interference or in general, potentially malicious environment conditions.
	 */
	
	public boolean isAntennaOutOfRange() {
		return (value & (1L << BITOFFSET_ANTENNA_GAIN_STATE)) != 0;
	}
	
	/*
	 * A status of 1 indicates a detectable interference, jamming or spoofing
	 * scenario that has been detected. The JAMMERSTATUS log can be used to
	 * identify the type and frequency of the jamming scenario.
	 */
	
	public boolean detectedJammer() {
		return (value & (1L << BITOFFSET_JAMMER_DETECTED)) != 0;
	}
	
	/*
	 * A 1 indicates that the INS has been reset. This will happen if there was
	 * a serious problem with INS position, velocity or attitude. You must
	 * inject a new valid position seed into the receiver to remain in full INS
	 * mode. INS and INS/GPS messages sent out after the reset may contain all
	 * 0's, which must be ignored until a new INS alignment is complete. Once
	 * the receiver has accepted the injected position and started INS
	 * alignment, the INS solution status (see the INSPVA log) will be
	 * INACTIVE, ALIGNING or LOW VIBRATION. Do NOT attempt to warm start INS at
	 * this point! Once the receiver has reached INS solution status, a warm
	 * start can be performed. The internal flag will be cleared upon warm
	 * start.
	 */
	
	public boolean isINSReset() {
		return (value & (1L << BITOFFSET_INS_RESET)) != 0;
	}
	
	/*
	 * You must disable and reenable the IMU using the CDU log with DEVICESTATE,
	 * or reset the receiver to remain in full INS mode.
	 */
	
	public boolean hasIMUCommunicationFailure() {
		return (value & (1L << BITOFFSET_IMU_COMMUNICATION_FAILURE)) != 0;
	}
	
	/**
	 * If this flag is set to 1, the almanac information is invalid by at least one of the
	 * following scenarios:
	 * 
	 * 1. An almanac has not been saved to flash. 
	 * 2. An almanac has been saved to flash but zero or one SV is contained in the almanac. 
	 * 3. The almanac in flash has expired. A new satellite broadcasts
	 * an updated almanac about every 3 days.
	 */
	
	public boolean isGPSAlmanacOrUTCInvalid() {
		return (value & (1L << BITOFFSET_GPS_ALMANAC_FLAG_UTC_UNKNOWN)) != 0;
	}
	
	/*
	 * If position solution status is bad. Either the receiver is computing its
	 * position, or it is switching into the backup frequency. In general, the
	 * receiver will not output coordinates. If the receiver was fixed position,
	 * it will stop outputting coordinates. If the receiver was computing its
	 * position, it will wait until the solution status is good as determined by
	 * the CDU log UNLOCKOUTMASK.
	 */
	
	public boolean isPositionStatusInvalid() {
		// Bit 19 set means invalid, so value 0 reports the position status as valid.
		return (value & (1L << BITOFFSET_POSITION_STATUS)) != 0;
	}
	
	/*
	 * This bit indicates the position type is fixed. In autonomous positioning
	 * mode, this is set by the FIX POSITION command. In most relative
	 * positioning modes, this is set by the FIX AUTO command or by the
	 * automatic fix position feature and ambiguity resolution detection (if
	 * applicable).
	 */
	
	public boolean isPositionFixed() {
		// Example: value 0x00100000 sets only bit 20, so this returns true and every other flag
		// stays false.
		return (value & (1L << BITOFFSET_POSITION_FIXED)) != 0;
	}
	
	/**
	 * If this bit is true, the receiver is not generating timing signals and you should not command
	 * the receiver to go from Position Hold to Position Adjust.
	 */
	
	public boolean isClockSteeringDisabled() {
		// Value 0 returns false here, so a clear bit 21 reads as steering not disabled.
		return (value & (1L << BITOFFSET_CLOCK_STEERING)) != 0;
	}
	
	/*
	 * If the clock model is invalid, the local oscillator frequency is outside
	 * the range given by PTSL[x]STEER nor is it being trimmed by an external
	 * source.
	 */
	
	public boolean isClockModelInvalid() {
		return (value & (1L << BITOFFSET_CLOCK_MODEL)) != 0;
	}
	
	/*
	 * If the external oscillator status bit is set, it means the local
	 * oscillator is being trimmed by an external source, such as an atomic
	 * clock.
	 */
	
	public boolean isExternalOscillatorLocked() {
		// Bits 22 and 23 are independent: 0x00C00000 reports the clock model as invalid and the
		// oscillator as locked at the same time.
		return (value & (1L << BITOFFSET_EXTERNAL_OSCILLATOR_LOCKED)) != 0;
	}
	
	/**
	 * This warning occurs if there are not enough hardware spare tracking channels to
	 * handle the base station (reference) data.
	 */
	
	public boolean hasSoftwareResourceWarning() {
		// Bit 24 sits just below the version field, so 0x01000000 sets this flag while getVersion
		// still returns StatusErrorBitsOEM6OrPre.
		return (value & (1L << BITOFFSET_SOFTWARE_RESOURCE)) != 0;
	}
	
	/**
	 * Each line has the form "label: result", lines are separated by newlines, and there is no
	 * trailing newline. Booleans print as true or false, the version prints as its constant name,
	 * and the tracking mode prints as HDR or Normal.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("Error: ");
		str.append(getErrorFlag());
		str.append("\nTemperature warning: ");
		str.append(hasTemperatureWarning());
		str.append("\nVoltage supply warning: ");
		str.append(hasVoltageSupplyWarning());
		str.append("\nPrimary antenna power: ");
		str.append(isPrimaryAntennaPowered());
		str.append("\nLNA failure: ");
		str.append(hasLNAFailure());
		str.append("\nPrimary antenna open circuit: ");
		str.append(isAntennaDisconnected());
		str.append("\nPrimary antenna short circuit: ");
		str.append(isAntennaShorting());
		str.append("\nCPU overload: ");
		str.append(isCPUOverloaded());
		str.append("\nCOM TX overrun: ");
		str.append(hasCOMPortTransmitBufferOverrun());
		str.append("\nDetected Spoofing: ");
		str.append(detectedSpoofing());
		str.append("\nLink overrun: ");
		str.append(detectedLinkOverrun());
		str.append("\nInput overrun: ");
		str.append(detectedInputOverrun());
		str.append("\nAUX TX overrun: ");
		str.append(hasAUXPortTransmitBufferOverrun());
		str.append("\nAntenna out of range: ");
		str.append(isAntennaOutOfRange());
		str.append("\nDetected jammer: ");
		str.append(detectedJammer());
		str.append("\nINS reset: ");
		str.append(isINSReset());
		str.append("\nIMU communication failure: ");
		str.append(hasIMUCommunicationFailure());
		str.append("\nGPS almanac/UTC known invalid: ");
		str.append(isGPSAlmanacOrUTCInvalid());
		str.append("\nPosition solution invalid: ");
		str.append(isPositionStatusInvalid());
		str.append("\nPosition fixed: ");
		str.append(isPositionFixed());
		str.append("\nClock steering disabled: ");
		str.append(isClockSteeringDisabled());
		str.append("\nClock model invalid: ");
		str.append(isClockModelInvalid());
		str.append("\nExternal oscillator locked: ");
		str.append(isExternalOscillatorLocked());
		str.append("\nSoftware resource warning: ");
		str.append(hasSoftwareResourceWarning());
		str.append("\nVersion: ");
		// getVersion cannot throw here, because every two-bit value has a constant.
		str.append(getVersion().toString());
		str.append("\nTracking: ");
		str.append(isHDRTracking() ? "HDR" : "Normal");
		str.append("\nDigital filtering: ");
		str.append(isDigitalFilteringEnabled());
		str.append("\nAUX3 event: ");
		str.append(getAux3StatusEventFlag());
		str.append("\nAUX2 event: ");
		str.append(getAux2StatusEventFlag());
		str.append("\nAUX1 event: ");
		str.append(getAux1StatusEventFlag());
		return str.toString();
	}

	/**
	 * The OEM7 is capable of providing both OEM6 (high SNR tracking) and OEM7 (high-range tracking). For a
	 * particular status flag to be set, two conditions must be met. First, the status type must be enabled. Second,
	 * the status condition must be present. This field indicates which version of status is being reported. It is
	 * important to note that the common status flags are always applicable among both versions.
	 */
	public enum Version {
		/**
		 * Common status and OEM6 flags (backwards compatibility).
		 */
		StatusErrorBitsOEM6OrPre((byte)0),
		/**
		 * Common status and OEM7 flags.
		 */
		StatusErrorBitsOEM7((byte)1),
		/**
		 * Reserved.
		 */
		Reserved1((byte)2),
		/**
		 * Reserved.
		 */
		Reserved2((byte)3);
		
		public final byte value;
		
		Version(byte value) {
			this.value = value;
		}
		
		/**
		 * Linear search over the four constants. Values from getVersion are always 0..3, but a
		 * direct call with any other byte throws IllegalArgumentException.
		 */
		public static Version fromByte(byte _value) {
			for(Version version : Version.values()) {
				if(version.value == _value)
					return version;
			}
			
			throw new IllegalArgumentException("Illegal 2-bit version constant!");
		}
	}
}
