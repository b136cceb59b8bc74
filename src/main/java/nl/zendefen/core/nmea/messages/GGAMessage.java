/*
 * NMEA GGA sentence (fix data): time, latitude ddmm.mmmm with N/S, longitude dddmm.mmmm with E/W,
 * quality, satellites, HDOP, antenna altitude above mean sea level and geoid undulation. Getters
 * convert their field on each call. Also holds the coordinate conversion RMC shares.
 */
package nl.zendefen.core.nmea.messages;

import nl.zendefen.core.nmea.enums.GPSQuality;

public class GGAMessage extends NMEAMessage {
    public static final String SENTENCE = "GGA";

    public GGAMessage(String[] parts, String talker) {
        super(talker, SENTENCE, parts);
    }

    /** Converts NMEA (d)ddmm.mmmm plus hemisphere letter to signed decimal degrees. */
    static double toDegrees(String value, String hemisphere) {
        double v = Double.parseDouble(value);
        int degrees = (int) (v / 100);
        double result = degrees + (v - degrees * 100) / 60.0;
        return "S".equals(hemisphere) || "W".equals(hemisphere) ? -result : result;
    }

    public double getLatitudeDegrees() {
        return toDegrees(dataparts[1], dataparts[2]);
    }

    public double getLongitudeDegrees() {
        return toDegrees(dataparts[3], dataparts[4]);
    }

    public GPSQuality getGPSQuality() {
        return GPSQuality.fromValue(Integer.parseInt(dataparts[5]));
    }

    public int getNumberOfSatellites() {
        return Integer.parseInt(dataparts[6]);
    }

    public double getAntennaAltitudeMSL() {
        return Double.parseDouble(dataparts[8]);
    }

    /** Geoid separation in metres; an empty field (no separation known) gives 0. */
    public double getUndulation() {
        return dataparts[10].isEmpty() ? 0 : Double.parseDouble(dataparts[10]);
    }
}
