/*
 * Constants of GPS time keeping.
 */
package nl.zendefen.core.gps;

import java.util.Date;

import nl.zendefen.core.timing.UtcTime;

public final class Constants {
    /** Start of GPS time, 1980-01-06T00:00:00Z. */
    public static final Date GPS_EPOCH = new Date(UtcTime.GPS_EPOCH_UNIX_MILLIS);

    private Constants() {
    }
}
