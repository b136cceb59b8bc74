/*
 * Shared reader for the NovAtel position logs BESTPOS, PSRPOS, RTKPOS and PPPPOS, whose data
 * fields follow one published layout: solution status, position type, latitude, longitude,
 * height above MSL, undulation, datum, the three standard deviations, station id, ages,
 * satellite counts, extended solution status and the two signal masks (hex). PPPPOS leaves the
 * Galileo/BeiDou mask field reserved.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import nl.zendefen.core.gps.novatel.bitfields.ExtendedSolutionStatus;
import nl.zendefen.core.gps.novatel.bitfields.GPSGLONASSSignalMask;
import nl.zendefen.core.gps.novatel.bitfields.GalileoBeiDouSignalMask;
import nl.zendefen.core.gps.novatel.enums.PositionType;
import nl.zendefen.core.utils.Hex;

public abstract class NovatelPositionASCIIMessage extends NovatelASCIIMessage {
    
    public static final int OFFSET_SOLUTION_STATUS = 0;
    public static final int OFFSET_POSITION_TYPE = 1;
    public static final int OFFSET_LATITUDE = 2;
    public static final int OFFSET_LONGITUDE = 3;
    public static final int OFFSET_HEIGHT_MSL = 4;
    public static final int OFFSET_UNDULATION = 5;
    public static final int OFFSET_DATUM = 6;
    public static final int OFFSET_LATITUDE_STDDEV = 7;
    public static final int OFFSET_LONGITUDE_STDDEV = 8;
    public static final int OFFSET_HEIGHT_STDDEV = 9;
    public static final int OFFSET_STATION_ID = 10;
    public static final int OFFSET_DIFFERENTIAL_AGE = 11;
    public static final int OFFSET_SOLUTION_AGE = 12;
    public static final int OFFSET_SATELLITES_TRACKED = 13;
    public static final int OFFSET_SATELLITES_IN_SOLUTION = 14;
    public static final int OFFSET_EXTENDED_SOLUTION_STATUS = 18;
    public static final int OFFSET_GALILEO_BEIDOU_SIGNAL_MASK = 19;
    public static final int OFFSET_GPS_GLONASS_SIGNAL_MASK = 20;
    
    protected NovatelPositionASCIIMessage(NovatelASCIIMessage source) {
        super(source);
    }
    
    protected double getDouble(int field) {
        return Double.parseDouble(getField(field));
    }
    
    protected byte getHexByte(int field) {
        return (byte) Hex.decodeHexInt(getField(field));
    }
    
    public String getSolutionStatus() { return getField(OFFSET_SOLUTION_STATUS); }
    public PositionType getPositionType() { return PositionType.valueOf(getField(OFFSET_POSITION_TYPE)); }
    public double getLatitudeDegrees() { return getDouble(OFFSET_LATITUDE); }
    public double getLongitudeDegrees() { return getDouble(OFFSET_LONGITUDE); }
    public double getHeightMSLMetres() { return getDouble(OFFSET_HEIGHT_MSL); }
    public double getUndulation() { return getDouble(OFFSET_UNDULATION); }
    public double getLatitudeStdDev() { return getDouble(OFFSET_LATITUDE_STDDEV); }
    public double getLongitudeStdDev() { return getDouble(OFFSET_LONGITUDE_STDDEV); }
    public double getHeightStdDev() { return getDouble(OFFSET_HEIGHT_STDDEV); }
    public int getNumberOfSatellitesTracked() { return Integer.parseInt(getField(OFFSET_SATELLITES_TRACKED)); }
    public int getNumberOfSatellitesInSolution() { return Integer.parseInt(getField(OFFSET_SATELLITES_IN_SOLUTION)); }
    public ExtendedSolutionStatus getExtendedSolutionStatus() { return new ExtendedSolutionStatus(getHexByte(OFFSET_EXTENDED_SOLUTION_STATUS)); }
    public GalileoBeiDouSignalMask getGalileoBeiDouSignalMask() { return new GalileoBeiDouSignalMask(getHexByte(OFFSET_GALILEO_BEIDOU_SIGNAL_MASK)); }
    public GPSGLONASSSignalMask getGPSGLONASSSignalMask() { return new GPSGLONASSSignalMask(getHexByte(OFFSET_GPS_GLONASS_SIGNAL_MASK)); }
}
