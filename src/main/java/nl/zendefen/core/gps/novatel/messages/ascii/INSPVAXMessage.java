/*
 * The NovAtel SPAN extended INS position/velocity/attitude log (INSPVAX) in ASCII form: INS
 * status, position type, latitude, longitude, height above MSL, undulation, north/east/up
 * velocity, roll, pitch, azimuth, the standard deviations of all of these, the extended solution
 * status (hex) and the seconds since the last update.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import nl.zendefen.core.gps.novatel.bitfields.ExtendedSolutionStatus;
import nl.zendefen.core.gps.novatel.enums.PositionType;
import nl.zendefen.core.utils.Hex;

public class INSPVAXMessage extends NovatelASCIIMessage {
    
    public static final int OFFSET_INS_STATUS = 0;
    public static final int OFFSET_POSITION_TYPE = 1;
    public static final int OFFSET_LATITUDE = 2;
    public static final int OFFSET_LONGITUDE = 3;
    public static final int OFFSET_HEIGHT_MSL = 4;
    public static final int OFFSET_UNDULATION = 5;
    public static final int OFFSET_VELOCITY_NORTH = 6;
    public static final int OFFSET_VELOCITY_EAST = 7;
    public static final int OFFSET_VELOCITY_UP = 8;
    public static final int OFFSET_ROLL = 9;
    public static final int OFFSET_PITCH = 10;
    public static final int OFFSET_AZIMUTH = 11;
    public static final int OFFSET_LATITUDE_STDDEV = 12;
    public static final int OFFSET_LONGITUDE_STDDEV = 13;
    public static final int OFFSET_HEIGHT_STDDEV = 14;
    public static final int OFFSET_VELOCITY_NORTH_STDDEV = 15;
    public static final int OFFSET_VELOCITY_EAST_STDDEV = 16;
    public static final int OFFSET_VELOCITY_UP_STDDEV = 17;
    public static final int OFFSET_ROLL_STDDEV = 18;
    public static final int OFFSET_PITCH_STDDEV = 19;
    public static final int OFFSET_AZIMUTH_STDDEV = 20;
    public static final int OFFSET_EXTENDED_SOLUTION_STATUS = 21;
    public static final int OFFSET_TIME_SINCE_UPDATE = 22;
    
    public INSPVAXMessage(NovatelASCIIMessage source) {
        super(source);
    }
    
    private double getDouble(int field) { return Double.parseDouble(getField(field)); }
    
    public String getINSStatus() { return getField(OFFSET_INS_STATUS); }
    public PositionType getPositionType() { return PositionType.valueOf(getField(OFFSET_POSITION_TYPE)); }
    public double getLatitudeDegrees() { return getDouble(OFFSET_LATITUDE); }
    public double getLongitudeDegrees() { return getDouble(OFFSET_LONGITUDE); }
    public double getHeightMSLMetres() { return getDouble(OFFSET_HEIGHT_MSL); }
    public double getUndulation() { return getDouble(OFFSET_UNDULATION); }
    public double getRoll() { return getDouble(OFFSET_ROLL); }
    public double getPitch() { return getDouble(OFFSET_PITCH); }
    public double getAzimuth() { return getDouble(OFFSET_AZIMUTH); }
    public ExtendedSolutionStatus getExtendedSolutionStatus() { return new ExtendedSolutionStatus((byte) Hex.decodeHexInt(getField(OFFSET_EXTENDED_SOLUTION_STATUS))); }
}
