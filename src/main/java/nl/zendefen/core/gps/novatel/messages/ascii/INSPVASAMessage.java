/*
 * The NovAtel SPAN short INS position/velocity/attitude log (INSPVAS) in abbreviated ASCII form:
 * GNSS week, seconds of week, latitude, longitude, ellipsoidal height, north/east/up velocity,
 * roll, pitch, azimuth and the INS status.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class INSPVASAMessage extends NovatelAbbreviatedASCIIMessage {
    
    public static final int OFFSET_WEEK = 0;
    public static final int OFFSET_SECONDS = 1;
    public static final int OFFSET_LATITUDE = 2;
    public static final int OFFSET_LONGITUDE = 3;
    public static final int OFFSET_HEIGHT = 4;
    public static final int OFFSET_VELOCITY_NORTH = 5;
    public static final int OFFSET_VELOCITY_EAST = 6;
    public static final int OFFSET_VELOCITY_UP = 7;
    public static final int OFFSET_ROLL = 8;
    public static final int OFFSET_PITCH = 9;
    public static final int OFFSET_AZIMUTH = 10;
    public static final int OFFSET_INS_STATUS = 11;
    
    public INSPVASAMessage(NovatelAbbreviatedASCIIMessage source) {
        super(source);
    }
    
    private double getDouble(int field) { return Double.parseDouble(getField(field)); }
    
    public double getLatitudeDegrees() { return getDouble(OFFSET_LATITUDE); }
    public double getLongitudeDegrees() { return getDouble(OFFSET_LONGITUDE); }
    public double getHeightEllipsoidMetres() { return getDouble(OFFSET_HEIGHT); }
    public double getRoll() { return getDouble(OFFSET_ROLL); }
    public double getPitch() { return getDouble(OFFSET_PITCH); }
    public double getAzimuth() { return getDouble(OFFSET_AZIMUTH); }
    public String getINSStatus() { return getField(OFFSET_INS_STATUS); }
}
