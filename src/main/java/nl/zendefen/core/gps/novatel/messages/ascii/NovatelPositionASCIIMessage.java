/*
 * Shared reader for the NovAtel position logs BESTPOS, PSRPOS, RTKPOS and PPPPOS, whose data
 * fields follow one published layout: solution status, position type, latitude, longitude,
 * height above MSL, undulation, datum, the three standard deviations, station id, ages,
 * satellite counts, extended solution status and the two signal masks (hex).
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import nl.zendefen.core.gps.novatel.enums.PositionType;

public abstract class NovatelPositionASCIIMessage extends NovatelASCIIMessage {
    
    public static final int OFFSET_POSITION_TYPE = 1;
    public static final int OFFSET_LATITUDE = 2;
    public static final int OFFSET_LONGITUDE = 3;
    public static final int OFFSET_HEIGHT_MSL = 4;
    public static final int OFFSET_UNDULATION = 5;
    public static final int OFFSET_LATITUDE_STDDEV = 7;
    public static final int OFFSET_HEIGHT_STDDEV = 9;
    public static final int OFFSET_SATELLITES_IN_SOLUTION = 14;
    
    protected NovatelPositionASCIIMessage(NovatelASCIIMessage source) {
        super(source);
    }
    
    protected double getDouble(int field) {
        return Double.parseDouble(getField(field));
    }
    
    public PositionType getPositionType() { return PositionType.valueOf(getField(OFFSET_POSITION_TYPE)); }
    public double getLatitudeDegrees() { return getDouble(OFFSET_LATITUDE); }
    public double getLongitudeDegrees() { return getDouble(OFFSET_LONGITUDE); }
    public double getHeightMSLMetres() { return getDouble(OFFSET_HEIGHT_MSL); }
    public double getUndulation() { return getDouble(OFFSET_UNDULATION); }
    public double getLatitudeStdDev() { return getDouble(OFFSET_LATITUDE_STDDEV); }
    public double getHeightStdDev() { return getDouble(OFFSET_HEIGHT_STDDEV); }
    public int getNumberOfSatellitesInSolution() { return Integer.parseInt(getField(OFFSET_SATELLITES_IN_SOLUTION)); }
}
