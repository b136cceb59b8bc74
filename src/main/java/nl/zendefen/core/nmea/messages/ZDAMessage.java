/*
 * NMEA ZDA sentence (UTC time and date): exactly six fields hhmmss.ss, day, month, year, local zone
 * hours and local zone minutes. toDateTime gives the UTC instant; the zone fields only describe
 * the local zone. Also holds the hhmmss.ss conversion RMC shares.
 */
package nl.zendefen.core.nmea.messages;

import java.util.Date;

import nl.zendefen.core.nmea.exceptions.NMEAGeneralException;
import nl.zendefen.core.timing.UtcTime;

public class ZDAMessage extends NMEAMessage {
    public static final String SENTENCE = "ZDA";

    public ZDAMessage(String talker, String[] parts) throws NMEAGeneralException {
        super(talker, SENTENCE, parts);
        if (parts.length != 6)
            throw new NMEAGeneralException(toString(false), "ZDA sentences must have 6 fields, not " + parts.length + "!");
    }

    /** Converts hhmmss.sss to seconds since midnight. */
    static double toSecondsOfDay(String hhmmss) {
        return Integer.parseInt(hhmmss.substring(0, 2)) * 3600 + Integer.parseInt(hhmmss.substring(2, 4)) * 60
                + Double.parseDouble(hhmmss.substring(4));
    }

    public double getSecondsOfDay() {
        return toSecondsOfDay(dataparts[0]);
    }

    public Date toDateTime() {
        Date midnight = UtcTime.of(Integer.parseInt(dataparts[3]), Integer.parseInt(dataparts[2]),
                Integer.parseInt(dataparts[1]), 0, 0, 0, 0);
        return new Date(midnight.getTime() + Math.round(getSecondsOfDay() * 1000.0));
    }
}
