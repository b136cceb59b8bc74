/*
 * Field positions of the custom $SMD sentence read by SMDMessage, one index per value, in the order
 * SMDMessage declares its accessors. The 27 leading fields are the ones every SMD sentence carries
 * (SMDMessage.DATAPARTS_MIN_COUNT); the rest are optional trailing fields, the six ZDA fields
 * consecutive.
 */
package nl.zendefen.core.nmea.messages.custom;

public class SMDMessageLayout {
    public int FIELDOFFSET_EVENTNR = 0;
    public int FIELDOFFSET_EVENT1ID = 1;
    public int FIELDOFFSET_EVENT1TIME = 2;
    public int FIELDOFFSET_EVENT2ID = 3;
    public int FIELDOFFSET_EVENT2TIME = 4;
    public int FIELDOFFSET_LATITUDE = 5;
    public int FIELDOFFSET_LONGITUDE = 6;
    public int FIELDOFFSET_ALTITUDE = 7;
    public int FIELDOFFSET_YEAR = 8;
    public int FIELDOFFSET_MONTH = 9;
    public int FIELDOFFSET_DAY = 10;
    public int FIELDOFFSET_TIME = 11;
    public int FIELDOFFSET_ROLL = 12;
    public int FIELDOFFSET_PITCH = 13;
    public int FIELDOFFSET_YAW = 14;
    public int FIELDOFFSET_HEIGHT = 15;
    public int FIELDOFFSET_SHUTTER = 16;
    public int FIELDOFFSET_HDOP = 17;
    public int FIELDOFFSET_NUMBER_OF_SATELLITES = 18;
    public int FIELDOFFSET_SPEED = 19;
    public int FIELDOFFSET_COURSE = 20;
    public int FIELDOFFSET_HEADING = 21;
    public int FIELDOFFSET_LAST_PPS_CLOCK = 22;
    public int FIELDOFFSET_FIXQUALITY = 23;
    public int FIELDOFFSET_GPS_AGE = 24;
    public int FIELDOFFSET_ACCELERATION_X = 25;
    public int FIELDOFFSET_ACCELERATION_Y = 26;
    public int FIELDOFFSET_ACCELERATION_Z = 27;
    public int FIELDOFFSET_FRAME_PTS = 28;
    public int FIELDOFFSET_FRAME_PTS_MS = 29;
    public int FIELDOFFSET_HARDWARE_CLOCK = 30;
    public int FIELDOFFSET_EXTERNAL_SENSOR_ID = 31;
    public int FIELDOFFSET_ZDA_UTC = 32;
    public int FIELDOFFSET_ZDA_DAY = 33;
    public int FIELDOFFSET_ZDA_MONTH = 34;
    public int FIELDOFFSET_ZDA_YEAR = 35;
    public int FIELDOFFSET_ZDA_LOCALTIMEOFFSET_HOURS = 36;
    public int FIELDOFFSET_ZDA_LOCALTIMEOFFSET_MINUTES = 37;
    public int FIELDOFFSET_CPU_TEMPERATURE = 38;
}
