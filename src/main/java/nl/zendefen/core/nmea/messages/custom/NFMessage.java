/*
 * Custom $NF sentence: the receiver's non-fused (GNSS only) solution, as produced from u-blox
 * NAV-PVT or XSens GnssPvtData. Fields, comma separated after "$NF":
 *   0 GPS time of week [ms], 1 year, 2 month, 3 day, 4 hour, 5 minute, 6 second (UTC),
 *   7 fix type (FixType value), 8 number of satellites, 9 latitude [deg], 10 longitude [deg],
 *   11 height above ellipsoid [m], 12 height above mean sea level [m],
 *   13 heading of motion [deg], 14 position DOP, 15 horizontal DOP, 16 vertical DOP.
 */
package nl.zendefen.core.nmea.messages.custom;

import nl.zendefen.core.nmea.messages.NMEAMessage;

public class NFMessage extends NMEAMessage {
    public static final String SENTENCE = "NF";

    /** GNSS fix type, numbered as u-blox NAV-PVT and XSens GnssPvtData number it. */
    public enum FixType {
        NoFix(0),
        DeadReckoningOnly(1),
        Fix2D(2),
        Fix3D(3),
        GNSSAndDeadReckoning(4),
        TimeOnly(5);

        public final int value;

        FixType(int value) {
            this.value = value;
        }
    }

    public NFMessage(String talker, String[] parts) {
        super(talker, SENTENCE, parts);
    }

    private int intField(int i) {
        return Integer.parseInt(dataparts[i]);
    }

    private double doubleField(int i) {
        return Double.parseDouble(dataparts[i]);
    }

    public long getTimeOfWeekMillis() {
        return Long.parseLong(dataparts[0]);
    }

    public int getYear() {
        return intField(1);
    }

    public int getMonth() {
        return intField(2);
    }

    public int getDay() {
        return intField(3);
    }

    public int getHour() {
        return intField(4);
    }

    public int getMinute() {
        return intField(5);
    }

    public int getSecond() {
        return intField(6);
    }

    public FixType getFixType() {
        int value = intField(7);
        for (FixType t : FixType.values())
            if (t.value == value)
                return t;
        throw new IllegalArgumentException("Unknown fix type " + value);
    }

    public int getNumberOfSatellites() {
        return intField(8);
    }

    public double getLatitudeDegrees() {
        return doubleField(9);
    }

    public double getLongitudeDegrees() {
        return doubleField(10);
    }

    public double getHeightAboveEllipsoidMeters() {
        return doubleField(11);
    }

    public double getHeightAboveMSLMeters() {
        return doubleField(12);
    }

    public double getHeadingOfMotionDegrees() {
        return doubleField(13);
    }

    public float getDillutionOfPrecisionPosition() {
        return Float.parseFloat(dataparts[14]);
    }

    public float getDillutionOfPrecisionHorizontal() {
        return Float.parseFloat(dataparts[15]);
    }

    public float getDillutionOfPrecisionVertical() {
        return Float.parseFloat(dataparts[16]);
    }
}
