/*
 * The fix quality indicator of an NMEA GGA sentence (field 6), with its numeric value.
 */
package nl.zendefen.core.nmea.enums;

public enum GPSQuality {
	NoFix(0),
	SinglePoint(1),
	PseudoRangeDifferential(2),
	PPS(3),
	RTKFixedAmbiguity(4),
	RTKFloatingAmbiguity(5),
	DeadReckoning(6),
	Manual(7),
	Simulation(8);

	public final int value;

	GPSQuality(int value) {
		this.value = value;
	}

	public static GPSQuality fromValue(int value) {
		for (GPSQuality q : values())
			if (q.value == value)
				return q;
		throw new IllegalArgumentException("Unknown GPS quality indicator " + value);
	}
}
