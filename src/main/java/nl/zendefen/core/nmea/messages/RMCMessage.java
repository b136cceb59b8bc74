/*
 * NMEA RMC sentence (recommended minimum): time hhmmss.ss, status, latitude with N/S, longitude
 * with E/W, speed over ground in knots, course, date ddmmyy. Two-digit years from 80 on are read as
 * 19xx, the others as 20xx.
 */
package nl.zendefen.core.nmea.messages;

import java.util.Date;

import nl.zendefen.core.timing.UtcTime;

public class RMCMessage extends NMEAMessage {
    public static final String SENTENCE = "RMC";

    public RMCMessage(String talker, String[] parts) {
        super(talker, SENTENCE, parts);
    }

    public double getLatitudeDegrees() {
        return GGAMessage.toDegrees(dataparts[2], dataparts[3]);
    }

    public double getLongitudeDegrees() {
        return GGAMessage.toDegrees(dataparts[4], dataparts[5]);
    }

    public double getSpeedOverGroundKnots() {
        return Double.parseDouble(dataparts[6]);
    }

    /** UTC time of the fix as nanoseconds since the Unix epoch. */
    public long getDateTimeNanos() {
        String date = dataparts[8];
        int yy = Integer.parseInt(date.substring(4, 6));
        Date midnight = UtcTime.of(yy >= 80 ? 1900 + yy : 2000 + yy, Integer.parseInt(date.substring(2, 4)),
                Integer.parseInt(date.substring(0, 2)), 0, 0, 0, 0);
        return midnight.getTime() * 1_000_000L + Math.round(ZDAMessage.toSecondsOfDay(dataparts[0]) * 1e9);
    }

    public Date getDateTimeMillisDate() {
        return new Date(getDateTimeNanos() / 1_000_000L);
    }
}
