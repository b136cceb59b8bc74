/*
 * SMDMessage holds an "SMD" sentence as strings in the inherited dataparts array. Each typed
 * getter and setter converts at an index taken from the SMDMessageLayout supplied at construction.
 * Getters parse on every call, so an empty or malformed field throws NumberFormatException when it
 * is read, not when the message is built. Trailing optional fields are written through setOrAdd,
 * which grows the array first; the plain setters assign directly and throw
 * ArrayIndexOutOfBoundsException if their offset is past the array's end. Date and time live in
 * separate year, month, day and time-string fields that getDateTime recombines. The ZDA block can
 * be copied in bulk from a ZDAMessage, a field array or a raw sentence.
 */
package nl.zendefen.core.nmea.messages.custom;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.nmea.messages.ZDAMessage;
import nl.zendefen.core.timing.UtcTime;

public class SMDMessage extends NMEAMessage {
    /**
     * Passed to the base constructor as the sentence identifier for every instance.
     */
    public static final String SENTENCE = "SMD";
    /**
     * Enforced by the constructor and used by makeEmpty as the size of a blank message; fields at
     * higher offsets are optional and added on demand.
     */
    public static final int DATAPARTS_MIN_COUNT = 27;

    /**
     * Only assigned in the constructor, where it is checked to be non-null. Every accessor
     * resolves its index through it, so two messages with different layouts read different
     * positions for the same getter.
     */
    private SMDMessageLayout layout = null;

    /**
     * Asks ensureFieldCount for dataPartNo + 1 entries so that index dataPartNo is valid, then
     * writes into the returned array. For example, offset 30 requests 31 fields. This lets an
     * optional field be set on a 27-field message without an out-of-bounds write.
     */
    private void setOrAdd(final int dataPartNo, final String value) {
        final String[] s = ensureFieldCount(dataPartNo + 1);
        s[dataPartNo] = value;
    }

    /**
     * The base constructor runs first, as Java requires. After it, a null layout fails with
     * NullPointerException before the length check, and fewer than 27 parts is rejected with
     * IllegalArgumentException.
     */
    public SMDMessage(final SMDMessageLayout layout, final String talkerId, final String[] dataParts) {
        super(talkerId, SENTENCE, dataParts);
        this.layout = Objects.requireNonNull(layout);
        if (dataParts.length < DATAPARTS_MIN_COUNT) {
            throw new IllegalArgumentException("SMD sentences must consist of at least " + DATAPARTS_MIN_COUNT + " fields!");
        }
    }

    /**
     * Uses an empty talker id.
     */
    public SMDMessage(final SMDMessageLayout layout, final String[] dataParts) {
        this(layout, "", dataParts);
    }

    /**
     * Empty strings rather than nulls fill the fields. Numeric getters on a blank message throw
     * NumberFormatException until their setter is called, while getTimeSecondsOfDay returns 0.0
     * for the empty time field.
     */
    public static SMDMessage makeEmpty(SMDMessageLayout layout) {
        String[] dp = new String[DATAPARTS_MIN_COUNT];
        Arrays.fill(dp, "");
        return new SMDMessage(layout, dp);
    }

    public static SMDMessage makeEmpty() {
        //Construct with default layout
        return makeEmpty(new SMDMessageLayout());
    }

    /**
     * Retrieves the ordinal number of the event associated with this message.
     *
     * @return The ordinal number of the event.
     */
    public long getEventNumber() {
        return Long.parseLong(this.dataparts[layout.FIELDOFFSET_EVENTNR]); //String to long handles '+' and '-' signs
    }

    /**
     * Sets the ordinal number of the event associated with this message.
     *
     * @param eventNumber Ordinal number of the event that is associated with this message.
     */
    public void setEventNumber(final long eventNumber) {
        this.dataparts[layout.FIELDOFFSET_EVENTNR] = Long.toString(eventNumber);
    }

    /**
     * Event ids and times are stored as plain decimal longs with no range check. An empty field
     * makes the getter throw, as with every numeric getter here.
     */
    public long getEvent1Id() {
        return Long.parseLong(this.dataparts[layout.FIELDOFFSET_EVENT1ID]);
    }

    public void setEvent1Id(final long id) {
        this.dataparts[layout.FIELDOFFSET_EVENT1ID] = Long.toString(id);
    }

    public long getEvent1Time() {
        return Long.parseLong(this.dataparts[layout.FIELDOFFSET_EVENT1TIME]);
    }

    public void setEvent1Time(final long time) {
        this.dataparts[layout.FIELDOFFSET_EVENT1TIME] = Long.toString(time);
    }

    public long getEvent2Id() {
        return Long.parseLong(this.dataparts[layout.FIELDOFFSET_EVENT2ID]);
    }

    public void setEvent2Id(final long id) {
        this.dataparts[layout.FIELDOFFSET_EVENT2ID] = Long.toString(id);
    }

    public long getEvent2Time() {
        return Long.parseLong(this.dataparts[layout.FIELDOFFSET_EVENT2TIME]);
    }

    public void setEvent2Time(final long time) {
        this.dataparts[layout.FIELDOFFSET_EVENT2TIME] = Long.toString(time);
    }

    /**
     * Float.toString may use exponent notation for very small or large values, for example 1.0E-5,
     * and Float.parseFloat reads that back. A float keeps only about seven significant digits, so
     * coordinates lose precision beyond that.
     */
    public float getLatitude() {
        return Float.parseFloat(this.dataparts[layout.FIELDOFFSET_LATITUDE]);
    }

    public void setLatitude(final float latitude) {
        this.dataparts[layout.FIELDOFFSET_LATITUDE] = Float.toString(latitude);
    }

    public float getLongitude() {
        return Float.parseFloat(this.dataparts[layout.FIELDOFFSET_LONGITUDE]);
    }

    public void setLongitude(final float longitude) {
        this.dataparts[layout.FIELDOFFSET_LONGITUDE] = Float.toString(longitude);
    }

    public float getAltitude() {
        return Float.parseFloat(this.dataparts[layout.FIELDOFFSET_ALTITUDE]);
    }

    public void setAltitude(final float altitude) {
        this.dataparts[layout.FIELDOFFSET_ALTITUDE] = Float.toString(altitude);
    }

    /**
     * Retrieves whether the message has a year field defined.
     *
     * @return True if this message has a year field, false if not.
     */
    public boolean hasYear() {
        // getYear parses unconditionally, so this test lets callers avoid a parse exception on
        // messages without a usable year.
        return super.getHasField(layout.FIELDOFFSET_YEAR);
    }

    /**
     * Retrieves the year of this message.
     *
     * @return UTC Year.
     */
    public int getYear() {
        return Integer.parseInt(this.dataparts[layout.FIELDOFFSET_YEAR]);
    }

    /**
     * Sets the year of this message.
     *
     * @param year UTC Year.
     */
    public void setYear(final int year) {
        this.dataparts[layout.FIELDOFFSET_YEAR] = Integer.toString(year);
    }

    /**
     * Retrieves the month of this message.
     *
     * @return UTC Month.
     */
    public byte getMonth() {
        // Byte.parseByte accepts only -128 to 127. Neither the getter nor setMonth checks the
        // calendar range 1 to 12.
        return Byte.parseByte(this.dataparts[layout.FIELDOFFSET_MONTH]);
    }

    /**
     * Sets the month of this message.
     *
     * @param month UTC Month.
     */
    public void setMonth(final byte month) {
        this.dataparts[layout.FIELDOFFSET_MONTH] = Byte.toString(month);
    }

    /**
     * Retrieves the day of this message.
     *
     * @return UTC Day.
     */
    public byte getDay() {
        return Byte.parseByte(this.dataparts[layout.FIELDOFFSET_DAY]);
    }

    /**
     * Sets the day of this message.
     *
     * @param day UTC Day.
     */
    public void setDay(final byte day) {
        this.dataparts[layout.FIELDOFFSET_DAY] = Byte.toString(day);
    }

    public String getTimeString() {
        return this.dataparts[layout.FIELDOFFSET_TIME];
    }


    public void setTimeString(final String time) {
        this.dataparts[layout.FIELDOFFSET_TIME] = Objects.requireNonNull(time);
    }

    /**
     * Validates each component, then writes the time string as HH:MM:SS.mmm. For example, hour 7,
     * minute 5, sec 3.25 gives msec 3250 and "07:05:03.250".
     */
    public void setTime(final byte hour,final byte min, final float sec) {
        if (hour < 0 || hour > 23) {
            throw new IllegalArgumentException("Hour component out of range!");
        }
        if (min < 0 || min > 59) {
            throw new IllegalArgumentException("Minute component out of range!");
        }
        if (sec < 0.0 || sec >= 60.0) {
            throw new IllegalArgumentException("Second component out of range!");
        }
        //Calculate integer milliseconds part
        int msec = Math.round(sec * 1000.0f);
        // For example, sec 59.9996 becomes 59999.6 ms, which rounds to 60000 and would print as
        // second 60. The clamp keeps it at "59.999".
        msec = Math.min(59999,msec);//Rounding may yield 60000; clamp to 59999
        // Locale.ENGLISH fixes ASCII digits and a '.' separator regardless of the JVM default
        // locale.
        String s = String.format(Locale.ENGLISH,"%02d:%02d:%02d.%03d",hour,min,msec / 1000,msec % 1000);
        setTimeString(s);
    }

    /**
     * Accepts two or three colon-separated parts; a single part is read as hours only. For
     * example, "12:30:15.500" gives 43200 + 1800 + 15.5 = 45015.5.
     */
    public double getTimeSecondsOfDay() {
        //SMD time-format = HH:MM:SS.DDD / HH:MM:SS / HH:MM
        final String tm = getTimeString();
        if (tm == null || tm.isEmpty()) {
            return 0.0;
        }
        // A string with more than three parts throws. A non-numeric or out-of-byte-range hour or
        // minute throws NumberFormatException from Byte.parseByte.
        final String[] parts = tm.split(":");
        if (parts.length > 3) {
            throw new IllegalArgumentException("Time string must consist of no more than three parts!");
        }
        double value = (float)Byte.parseByte(parts[0]) * 3600.0; //Hours component
        if (parts.length > 1) {
            value += (float)Byte.parseByte(parts[1]) * 60.0;
        }
        if (parts.length > 2) {
            value += Double.parseDouble(parts[2]);
        }
        return value;
    }

    /**
     * The deprecated Date.UTC builds midnight of that date in UTC. The seconds of day are then
     * added as milliseconds.
     */
    public Date getDateTime() {
        //Date expects years since 1900 and a zero-based month
        @SuppressWarnings("deprecation")
        final Date d = new Date(Date.UTC(getYear()-1900,getMonth()-1,getDay(),0,0,0));
        double sod = getTimeSecondsOfDay();
        // The long cast drops any fraction of a millisecond; 45015.5 s adds exactly 45015500 ms.
        d.setTime(d.getTime()+(long)(sod*1000.0));
        return d;
    }

    public void setDateTime(final Date dateTime) {
        Objects.requireNonNull(dateTime);
        // The date fields come from UtcTime.fields, and the fractional seconds come from the
        // millisecond remainder of the epoch time.
        UtcTime.Fields tm = UtcTime.fields(dateTime);

        // Year, month and day are written before setTime validates the time. If setTime throws,
        // the date fields are already changed.
        setYear(tm.getYear());
        setMonth((byte)tm.getMonthValue());
        setDay((byte)tm.getDayOfMonth());
        // For example, second 15 with an epoch time ending in 250 ms gives 15.25, stored as
        // "..:15.250".
        float fsec = tm.getSecond() + ((float)(dateTime.getTime() % 1000L) * 0.001f);
        setTime((byte)tm.getHour(),(byte)tm.getMinute(),fsec);
    }

    /**
     * Attitude, height, shutter, HDOP, speed, course and heading follow the same float-as-string
     * pattern with direct array writes.
     */
    public float getRoll() {
        return Float.parseFloat(this.dataparts[layout.FIELDOFFSET_ROLL]);
    }

    public void setRoll(final float roll) {
        this.dataparts[layout.FIELDOFFSET_ROLL] = Float.toString(roll);
    }

    public float getPitch() {
        return Float.parseFloat(this.dataparts[layout.FIELDOFFSET_PITCH]);
    }

    public void setPitch(final float pitch) {
        this.dataparts[layout.FIELDOFFSET_PITCH] = Float.toString(pitch);
    }

    public float getYaw() {
        return Float.parseFloat(this.dataparts[layout.FIELDOFFSET_YAW]);
    }

    public void setYaw(final float yaw) {
        this.dataparts[layout.FIELDOFFSET_YAW] = Float.toString(yaw);
    }

    public float getHeight() {
        return Float.parseFloat(this.dataparts[layout.FIELDOFFSET_HEIGHT]);
    }

    public void setHeight(final float height) {
        this.dataparts[layout.FIELDOFFSET_HEIGHT] = Float.toString(height);
    }

    public float getShutter() {
        return Float.parseFloat(this.dataparts[layout.FIELDOFFSET_SHUTTER]);
    }

    public void setShutter(final float shutterTime) {
        this.dataparts[layout.FIELDOFFSET_SHUTTER] = Float.toString(shutterTime);
    }

    public float getHDOP() {
        return Float.parseFloat(this.dataparts[layout.FIELDOFFSET_HDOP]);
    }

    public void setHDOP(final float hdop) {
        this.dataparts[layout.FIELDOFFSET_HDOP] = Float.toString(hdop);
    }

    public int getNumSatellites() {
        return Integer.parseInt(this.dataparts[layout.FIELDOFFSET_NUMBER_OF_SATELLITES]);
    }

    public void setNumSatellites(final int numSatellites) {
        this.dataparts[layout.FIELDOFFSET_NUMBER_OF_SATELLITES] = Integer.toString(numSatellites);
    }

    public float getSpeed() {
        return Float.parseFloat(this.dataparts[layout.FIELDOFFSET_SPEED]);
    }

    public void setSpeed(final float speed) {
        this.dataparts[layout.FIELDOFFSET_SPEED] = Float.toString(speed);
    }

    public float getCourse() {
        return Float.parseFloat(this.dataparts[layout.FIELDOFFSET_COURSE]);
    }

    public void setCourse(final float course) {
        this.dataparts[layout.FIELDOFFSET_COURSE] = Float.toString(course);
    }

    public float getHeading() {
        return Float.parseFloat(this.dataparts[layout.FIELDOFFSET_HEADING]);
    }

    public void setHeading(final float heading) {
        this.dataparts[layout.FIELDOFFSET_HEADING] = Float.toString(heading);
    }

    /**
     * The optional trailing fields pair a has-test with their getter. Without it, a getter reads
     * past the end of a short array and throws ArrayIndexOutOfBoundsException.
     */
    public boolean hasLastPPSClock() {
        return getHasField(layout.FIELDOFFSET_LAST_PPS_CLOCK);
    }

    public long getLastPPSClock() {
        return Long.parseLong(this.dataparts[layout.FIELDOFFSET_LAST_PPS_CLOCK]);
    }

    /**
     * Uses setOrAdd so setting this field extends a message that does not yet contain it.
     */
    public void setLastPPSClock(final long lastPPSClockMillis) {
        setOrAdd(layout.FIELDOFFSET_LAST_PPS_CLOCK, Long.toString(lastPPSClockMillis));
    }

    /**
     * There is no matching has-test for fix quality or GPS age, so callers must know the field
     * exists before reading.
     */
    public int getFixQuality() {
        return Integer.parseInt(this.dataparts[layout.FIELDOFFSET_FIXQUALITY]);
    }

    public void setFixQuality(final int fixQuality) {
        setOrAdd(layout.FIELDOFFSET_FIXQUALITY, Integer.toString(fixQuality));
    }

    public long getGPSAge() {
        return Long.parseLong(this.dataparts[layout.FIELDOFFSET_GPS_AGE]);
    }

    public void setGPSAge(final long gpsAge) {
        setOrAdd(layout.FIELDOFFSET_GPS_AGE, Long.toString(gpsAge));
    }

    public boolean hasAccelerationX() {
        return getHasField(layout.FIELDOFFSET_ACCELERATION_X);
    }

    public double getAccelerationX() {
        return Double.parseDouble(this.dataparts[layout.FIELDOFFSET_ACCELERATION_X]);
    }

    public void setAccelerationX(final double ax) {
        setOrAdd(layout.FIELDOFFSET_ACCELERATION_X, Double.toString(ax));
    }

    public boolean hasAccelerationY() {
        return getHasField(layout.FIELDOFFSET_ACCELERATION_Y);
    }

    public double getAccelerationY() {
        return Double.parseDouble(this.dataparts[layout.FIELDOFFSET_ACCELERATION_Y]);
    }

    public void setAccelerationY(final double ay) {
        setOrAdd(layout.FIELDOFFSET_ACCELERATION_Y, Double.toString(ay));
    }

    public boolean hasAccelerationZ() {
        return getHasField(layout.FIELDOFFSET_ACCELERATION_Z);
    }

    public double getAccelerationZ() {
        return Double.parseDouble(this.dataparts[layout.FIELDOFFSET_ACCELERATION_Z]);
    }

    public void setAccelerationZ(final double az) {
        setOrAdd(layout.FIELDOFFSET_ACCELERATION_Z, Double.toString(az));
    }

    public boolean hasFramePTS() {
        return getHasField(layout.FIELDOFFSET_FRAME_PTS);
    }

    public long getFramePTS() {
        return Long.parseLong(this.dataparts[layout.FIELDOFFSET_FRAME_PTS]);
    }

    /**
     * The unit is microseconds, as the parameter name states; setFramePTSMs stores a separate
     * millisecond value at its own offset.
     */
    public void setFramePTS(final long framePTSMicroseconds) {
        setOrAdd(layout.FIELDOFFSET_FRAME_PTS, Long.toString(framePTSMicroseconds));
    }

    public boolean hasFramePTSMs() {
        return getHasField(layout.FIELDOFFSET_FRAME_PTS_MS);
    }

    public long getFramePTSMs() {
        return Long.parseLong(this.dataparts[layout.FIELDOFFSET_FRAME_PTS_MS]);
    }

    public void setFramePTSMs(final long framePTSMilliseconds) {
        setOrAdd(layout.FIELDOFFSET_FRAME_PTS_MS, Long.toString(framePTSMilliseconds));
    }

    public boolean hasHardwareClock() {
        return getHasField(layout.FIELDOFFSET_HARDWARE_CLOCK);
    }

    public long getHardwareClock() {
        return Long.parseLong(this.dataparts[layout.FIELDOFFSET_HARDWARE_CLOCK]);
    }

    public void setHardwareClock(final long hardwareClockTicks) {
        setOrAdd(layout.FIELDOFFSET_HARDWARE_CLOCK, Long.toString(hardwareClockTicks));
    }

    /**
     * Returned as the raw string. The setter performs no null check, unlike setZDAUTCString, so a
     * null can be stored here.
     */
    public String getExternalSensorID() {
        return dataparts[layout.FIELDOFFSET_EXTERNAL_SENSOR_ID];
    }

    public void setExternalSensorID(final String externalSensorID) {
        setOrAdd(layout.FIELDOFFSET_EXTERNAL_SENSOR_ID, externalSensorID);
    }

    public String getZDAUTCString() {
        return dataparts[layout.FIELDOFFSET_ZDA_UTC];
    }

    public void setZDAUTCString(final String zdaUTCString) {
        // The null check runs before setOrAdd, so a rejected call leaves the array unchanged.
        setOrAdd(layout.FIELDOFFSET_ZDA_UTC, Objects.requireNonNull(zdaUTCString));
    }

    public byte getZDADay() {
        return Byte.parseByte(dataparts[layout.FIELDOFFSET_ZDA_DAY]);
    }

    public void setZDADay(final byte zdaD) {
        // Only the 1 to 31 bound is checked; it does not check whether the day exists in the
        // stored month.
        if (zdaD < 1 || zdaD > 31) {
            throw new IllegalArgumentException("ZDA day must be between 1 and 31 inclusive!");
        }
        setOrAdd(layout.FIELDOFFSET_ZDA_DAY, Byte.toString(zdaD));
    }

    public byte getZDAMonth() {
        return Byte.parseByte(dataparts[layout.FIELDOFFSET_ZDA_MONTH]);
    }

    public void setZDAMonth(final byte zdaM) {
        if (zdaM < 1 || zdaM > 12) {
            throw new IllegalArgumentException("ZDA Month must be between 1 and 12 inclusive!");
        }
        setOrAdd(layout.FIELDOFFSET_ZDA_MONTH, Byte.toString(zdaM));
    }

    public int getZDAYear() {
        return Integer.parseInt(dataparts[layout.FIELDOFFSET_ZDA_YEAR]);
    }

    /**
     * Year and the local offset fields are stored without any range check.
     */
    public void setZDAYear(final int zdaY) {
        setOrAdd(layout.FIELDOFFSET_ZDA_YEAR, Integer.toString(zdaY));
    }

    public byte getZDALocalOffsetHours() {
        return Byte.parseByte(dataparts[layout.FIELDOFFSET_ZDA_LOCALTIMEOFFSET_HOURS]);
    }

    public void setZDALocalOffsetHours(final byte localOffsetHours) {
        setOrAdd(layout.FIELDOFFSET_ZDA_LOCALTIMEOFFSET_HOURS, Byte.toString(localOffsetHours));
    }

    public byte getZDALocalOffsetMinutes() {
        return Byte.parseByte(dataparts[layout.FIELDOFFSET_ZDA_LOCALTIMEOFFSET_MINUTES]);
    }

    public void setZDALocalOffsetMinutes(final byte localOffsetMinutes) {
        setOrAdd(layout.FIELDOFFSET_ZDA_LOCALTIMEOFFSET_MINUTES, Byte.toString(localOffsetMinutes));
    }

    /**
     * Sets all 6 fields of the ZDA-related part of this message.
     * @param zdaFields Fields to use to populate ZDA part of this message.
     */
    public void setZDAFields(String[] zdaFields) {
        // Requires exactly six strings. They are passed as-is to overwriteFields from the layout's
        // ZDA UTC offset, so none of the range checks in setZDADay and setZDAMonth apply on this
        // path.
        Objects.requireNonNull(zdaFields);
        if (zdaFields.length != 6) {
            throw new IllegalArgumentException("Mismatch in ZDA field count!");
        }
        super.overwriteFields(layout.FIELDOFFSET_ZDA_UTC, Arrays.asList(zdaFields));
    }

    public void setZDAFields(final ZDAMessage zda) {
        // The ZDA message's data parts must number exactly six, or the array overload throws
        // IllegalArgumentException.
        setZDAFields(Objects.requireNonNull(zda).getDataPartsBacking());
    }

    /**
     * Copies ZDA-related data from the source sentence to this sentence.
     */
    public void setZDAFields(final String zdaSourceSentence) {
        Objects.requireNonNull(zdaSourceSentence);
        String[] dataFields;
        //Sentence may or may not start with '$' and the sentence header; if so, skip up to the first ','.
        if (zdaSourceSentence.startsWith("$")) {
            // Drops everything up to the first comma, so "$XXZDA,a,b,c,d,e,f" yields the six
            // fields a to f. The -1 limit keeps trailing empty fields, so "a,b,c,d,," still counts
            // as six.
            dataFields = zdaSourceSentence.substring(zdaSourceSentence.indexOf(',')+1).split("\\*",-1)[0].split(",",-1);
        } else {
            // Without a leading '$' the whole string is split as data. A header given without '$'
            // would therefore become a seventh field and be rejected.
            dataFields = zdaSourceSentence.split(",",-1);
        }
        setZDAFields(dataFields);
    }

    public void setCPUTemperatureCelsius(float tempCelsius) {
        // Uses setOrAdd, so a message that lacks this field is extended to include it.
        setOrAdd(layout.FIELDOFFSET_CPU_TEMPERATURE, Float.toString(tempCelsius));
    }

    public float getCPUTemperatureCelsius() {
        return Float.parseFloat(dataparts[layout.FIELDOFFSET_CPU_TEMPERATURE]);
    }

    /**
     * Returns the same layout instance the message uses, not a copy, so changes through it affect
     * this message's field offsets.
     */
    public SMDMessageLayout getLayout() {
        return layout;
    }
}
