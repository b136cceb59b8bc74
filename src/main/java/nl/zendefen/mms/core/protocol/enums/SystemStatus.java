/*
 * Health of a worker as reported in its telemetry. Each level carries the integer sent to the hub
 * under system_status; a higher value is worse, which Telemetry.escalateStatus relies on.
 */
package nl.zendefen.mms.core.protocol.enums;

public enum SystemStatus {
	FullyFunctional	(0),
	Warning			(1),
	Faulty			(2),
	Critical		(3);

	public final int value;

	private SystemStatus(int value) {
		this.value = value;
	}

	/**
	 * Maps a wire value back to its level; an unknown value throws IllegalArgumentException.
	 */
	public static SystemStatus fromInt(int value) {
		for(SystemStatus s : values())
			if(s.value == value)
				return s;
		throw new IllegalArgumentException("Illegal SystemStatus value " + value + "!");
	}
}
