/*
 * The NovAtel time log (TIME) in ASCII form: receiver clock model status, clock offset and its
 * standard deviation, the GPS-to-UTC offset, the UTC date and time (milliseconds of the minute)
 * and the UTC status.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class TIMEAMessage extends NovatelASCIIMessage {
    
    public static final int OFFSET_CLOCK_STATUS = 0;
    public static final int OFFSET_OFFSET = 1;
    public static final int OFFSET_OFFSET_STDDEV = 2;
    public static final int OFFSET_UTC_OFFSET = 3;
    public static final int OFFSET_UTC_YEAR = 4;
    public static final int OFFSET_UTC_MONTH = 5;
    public static final int OFFSET_UTC_DAY = 6;
    public static final int OFFSET_UTC_HOUR = 7;
    public static final int OFFSET_UTC_MINUTE = 8;
    public static final int OFFSET_UTC_MILLISECONDS = 9;
    public static final int OFFSET_UTC_STATUS = 10;
    
    public TIMEAMessage(NovatelASCIIMessage source) {
        super(source);
    }
    
    private int getInt(int field) { return Integer.parseInt(getField(field)); }
    
    public String getClockStatus() { return getField(OFFSET_CLOCK_STATUS); }
    public double getUTCOffsetSeconds() { return Double.parseDouble(getField(OFFSET_UTC_OFFSET)); }
    public int getUTCYear() { return getInt(OFFSET_UTC_YEAR); }
    public int getUTCMonth() { return getInt(OFFSET_UTC_MONTH); }
    public int getUTCDay() { return getInt(OFFSET_UTC_DAY); }
    public int getUTCHour() { return getInt(OFFSET_UTC_HOUR); }
    public int getUTCMinute() { return getInt(OFFSET_UTC_MINUTE); }
    public int getUTCMilliseconds() { return getInt(OFFSET_UTC_MILLISECONDS); }
    public String getUTCStatus() { return getField(OFFSET_UTC_STATUS); }
}
