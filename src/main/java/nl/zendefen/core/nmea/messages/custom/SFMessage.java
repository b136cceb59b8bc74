/*
 * Custom $SF sentence: the sensor-fused (GNSS + inertial) position. Fields, comma separated after
 * "$SF": 0 year, 1 month, 2 day, 3 hour, 4 minute, 5 second (UTC), 6 latitude [deg],
 * 7 longitude [deg], 8 altitude above the WGS84 ellipsoid [m].
 */
package nl.zendefen.core.nmea.messages.custom;

import nl.zendefen.core.nmea.messages.NMEAMessage;

public class SFMessage extends NMEAMessage {
    public static final String SENTENCE = "SF";

    public SFMessage(String talker, String[] parts) {
        super(talker, SENTENCE, parts);
    }

    public int getYear() {
        return Integer.parseInt(dataparts[0]);
    }

    public int getMonth() {
        return Integer.parseInt(dataparts[1]);
    }

    public int getDay() {
        return Integer.parseInt(dataparts[2]);
    }

    public int getHour() {
        return Integer.parseInt(dataparts[3]);
    }

    public int getMinute() {
        return Integer.parseInt(dataparts[4]);
    }

    public double getLatitudeDegrees() {
        return Double.parseDouble(dataparts[6]);
    }

    public double getLongitudeDegrees() {
        return Double.parseDouble(dataparts[7]);
    }

    public double getAltitudeWGS84() {
        return Double.parseDouble(dataparts[8]);
    }
}
