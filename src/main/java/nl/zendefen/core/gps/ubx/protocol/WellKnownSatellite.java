/*
 * A fixed table links u-blox GNSS and signal identifier pairs to NMEA system and signal identifier
 * ranges, with one immutable instance per named signal. The constants are gathered in a private
 * array in declaration order. The two finder methods scan that array linearly and return an entry
 * only when exactly one fits, so ambiguous lookups yield null. getSatellites hands out a copy of
 * the array.
 */
package nl.zendefen.core.gps.ubx.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A class to convert between UBX and NMEA identifiers of GNSS satellites
 */
public class WellKnownSatellite {
    /**
     * These constants must stay above the satellites array: static initializers run in textual
     * order, so moving them below it would leave null entries in the array.
     */
    public static final WellKnownSatellite GPS_L1_CA      = new WellKnownSatellite("GPS L1C/A",    0, 0, 1, 1);
    public static final WellKnownSatellite GPS_L2_CL      = new WellKnownSatellite("GPS L2 CL",    0, 3, 1, 6);
    public static final WellKnownSatellite GPS_L2_CM      = new WellKnownSatellite("GPS L2 CM",    0, 4, 1, 5);

    /**
     * E1 C and E1 B share the NMEA pair (3, 7), so findSatelliteByNMEA(3, 7) finds two entries and
     * returns null; the same holds for E5 BL and E5 BQ with (3, 2).
     */
    public static final WellKnownSatellite GALILEO_E1_C   = new WellKnownSatellite("Galileo E1 C", 2, 0, 3, 7);
    public static final WellKnownSatellite GALILEO_E1_B   = new WellKnownSatellite("Galileo E1 B", 2, 1, 3, 7);
    public static final WellKnownSatellite GALILEO_E5_BL  = new WellKnownSatellite("Galileo E5 BL",2, 5, 3, 2);
    public static final WellKnownSatellite GALILEO_E5_BQ  = new WellKnownSatellite("Galileo E5 BQ",2,6, 3,  2);

    /**
     * All four BeiDou entries use the NMEA system range 400 to 499 and pair up on the signal range
     * (100 to 199 or 300 to 399). Any NMEA query inside these ranges therefore matches two entries
     * and returns null. Their u-blox pairs are distinct, so findSatelliteByUbxId still resolves
     * them.
     */
    public static final WellKnownSatellite BEIDOU_B1L_D1 = new WellKnownSatellite("BeiDou B1l D1", 3,0, 400,499, 100, 199);
    public static final WellKnownSatellite BEIDOU_B1L_D2 = new WellKnownSatellite("BeiDou B1l D2", 3,1, 400,499, 100, 199);
    public static final WellKnownSatellite BEIDOU_B2L_D1 = new WellKnownSatellite("BeiDou B2l D1", 3,2, 400,499, 300, 399);
    public static final WellKnownSatellite BEIDOU_B2L_D2 = new WellKnownSatellite("BeiDou B2l D2", 3,3, 400,499, 300, 399);

    /**
     * All three QZSS entries use -1 for every NMEA bound, so only the query (-1, -1) reaches them;
     * it matches all three and returns null.
     */
    public static final WellKnownSatellite QZSS_L1_CA     = new WellKnownSatellite("QZSS L1C/A",   5,0, -1,-1);
    public static final WellKnownSatellite QZSS_L2_CM     = new WellKnownSatellite("QZSS L2 CM",   5,4, -1,-1);
    public static final WellKnownSatellite QZSS_L2_CL     = new WellKnownSatellite("QZSS L2 CL",   5,5, -1,-1);

    public static final WellKnownSatellite GLONASS_L1_OF  = new WellKnownSatellite("GLONASS L1 OF",6,0, 2,  1);
    public static final WellKnownSatellite GLONASS_L2_OF  = new WellKnownSatellite("GLONASS L2 OF",6,2, 2,  3);

    /**
     * All fields are public and final; the min and max bounds are inclusive, since
     * findSatelliteByNMEA compares with >= and <=.
     */
    public final String  name;
    public final int ubloxGNSSId;
    public final int ubloxSignalId;
    public final int nmeaGNSSIdMin;
    public final int nmeaGNSSIdMax;
    public final int nmeaSignalIdMin;
    public final int nmeaSignalIdMax;

    private WellKnownSatellite(String name, int ubloxGNSSId, int ubloxSignalId, int nmeaGNSSIdMin, int nmeaGNSSIdMax,
                               int nmeaSignalIdMin, int nmeaSignalIdMax){
        this.name = Objects.requireNonNull(name);
        this.ubloxGNSSId = ubloxGNSSId;
        this.ubloxSignalId = ubloxSignalId;
        this.nmeaGNSSIdMin = nmeaGNSSIdMin;
        this.nmeaGNSSIdMax = nmeaGNSSIdMax;
        this.nmeaSignalIdMin = nmeaSignalIdMin;
        this.nmeaSignalIdMax = nmeaSignalIdMax;
    }

    /**
     * Turns each single NMEA value into a range with equal bounds, so GPS_L1_CA covers only system
     * 1, signal 1.
     */
    private WellKnownSatellite(String name, int ubloxGNSSId, int ubloxSignalId, int nmeaGNSSId, int nmeaSignalId){
        this(name, ubloxGNSSId, ubloxSignalId, nmeaGNSSId, nmeaGNSSId, nmeaSignalId, nmeaSignalId);
    }

    /** Ordered list of all known satellite configurations */
    private static final WellKnownSatellite[] satellites = {
            GPS_L1_CA,
            GPS_L2_CL,
            GPS_L2_CM,
            GALILEO_E1_C,
            GALILEO_E1_B,
            GALILEO_E5_BL,
            GALILEO_E5_BQ,
            BEIDOU_B1L_D1,
            BEIDOU_B1L_D2,
            BEIDOU_B2L_D1,
            BEIDOU_B2L_D2,
            QZSS_L1_CA,
            QZSS_L2_CM,
            QZSS_L2_CL,
            GLONASS_L1_OF,
            GLONASS_L2_OF,
    };

    /**
     * Retrieve a list of all defined system specifications
     */
    public static WellKnownSatellite[] getSatellites() {
        // The copy keeps callers from reordering or replacing entries in the shared table, while
        // the instances themselves are shared.
        return Arrays.copyOf(satellites, satellites.length);
    }

    /**
     * Returns the satellite configuration matching the given u-blox signal identifiers,
     * or null unless exactly one matches.
     */
    public static WellKnownSatellite findSatelliteByUbxId(int gnssId, int signalId) {
        // Every u-blox pair in the table is distinct, so any listed pair returns its entry and any
        // other pair, such as (1, 0), returns null.
        List<WellKnownSatellite> matching = new ArrayList<>();
        for(WellKnownSatellite sat: satellites){
            if(sat.ubloxGNSSId == gnssId && sat.ubloxSignalId == signalId){
                matching.add(sat);
            }
        }
        return matching.size() == 1 ? matching.get(0) : null;
    }

    /**
     * Returns the satellite configuration whose NMEA system and signal identifier ranges
     * contain the given values, or null unless exactly one matches.
     */
    public static WellKnownSatellite findSatelliteByNMEA(int gnssId, int signalId) {
        List<WellKnownSatellite> matching = new ArrayList<>();
        for(WellKnownSatellite sat: satellites){
            // An entry matches only if both values fall within its ranges. All matches are
            // collected so that more than one can be detected and answered with null.
            if((gnssId >= sat.nmeaGNSSIdMin) && (gnssId <= sat.nmeaGNSSIdMax) &&
               (signalId >= sat.nmeaSignalIdMin) && (signalId <= sat.nmeaSignalIdMax))
            {
                matching.add(sat);
            }
        }
        return matching.size() == 1 ? matching.get(0) : null;

    }


}
