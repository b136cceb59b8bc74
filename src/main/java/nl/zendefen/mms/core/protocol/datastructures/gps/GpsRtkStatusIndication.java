/*
 * Wraps a string-keyed map describing GPS and RTK status: validity flags, fix kind, RTK source,
 * position, a display override and a worker id. Every accessor reads or writes that one map. The
 * nested GpsPosition and RtkStatusOverride views wrap sub-maps inside it, so writes through them
 * land in the parent's data. getBackingDataStore hands out the same map, so the wrapper and any
 * other holder of the map stay in step.
 */
package nl.zendefen.mms.core.protocol.datastructures.gps;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.gps.WGS84;
import nl.zendefen.core.math.AngleUnit;

public class GpsRtkStatusIndication {

    public static final String FIX_NONE      = "NONE";
    public static final String FIX_GPS       = "GPS";
    public static final String FIX_RTK_FIXED = "RTK_FIXED";
    public static final String FIX_RTK_FLOAT = "RTK_FLOAT";
    public static final String FIX_DGPS      = "DGPS";
    public static final String FIX_PPP      = "PPP";

    private static final String KEY_GPS_VALID = "gps", KEY_RTK_VALID = "rtk", KEY_POSITION = "position", KEY_RTK_TYPE="type", KEY_FIX = "fix";
    private static final String KEY_OVERRIDES = "overrides", KEY_WORKER_ID = "worker_id";

    /**
     * Taken as passed to the constructor without copying, so changes made through another
     * reference to the map show up here.
     */
    private Map<String, Object> data;

    /**
     * Returns the stored object's toString, so a value that is not a String still comes back as
     * text. An absent key gives null.
     */
    public String getFix() {
        Object fix = this.data.get(KEY_FIX);
        return fix == null ? null : fix.toString();
    }

    /**
     * null removes the key rather than storing a null value, so getFix then returns null.
     */
    public void setFix(String fix) {
        if(fix == null)
            this.data.remove(KEY_FIX);
        else
            this.data.put(KEY_FIX, fix);
    }

    public GpsRtkStatusIndication(Map<String, Object> data){
        Objects.requireNonNull(data);

        this.data=data;
    }

    /**
     * Starts from an empty map that holds only the worker id. All flags then read as false and the
     * RTK type as NONE until they are set.
     */
    public GpsRtkStatusIndication(String workerId){
        Objects.requireNonNull(workerId);
        this.data = new HashMap<>();
        this.setWorkerId(workerId);
    }


    /**
     * View over the sub-map stored under "overrides", holding background color, text color and
     * status text. The three-argument constructor builds its own fresh map.
     */
    public static class RtkStatusOverride {

        private static final String KEY_BACKGROUND_COLOR = "bg_color", KEY_TEXT_COLOR = "text_color", KEY_STATUS = "status";

        private Map<String, Object> data;


        public RtkStatusOverride(Map<String, Object> data){
            Objects.requireNonNull(data);

            this.data = data;
        }

        public RtkStatusOverride(String backgroundColor,
                                 String textColor,
                                 String status){

            this(new HashMap<>());
            this.setTextColor(textColor);
            this.setBackgroundColor(backgroundColor);
            this.setStatus(status);
        }

        /**
         * The containsKey check returns null for a missing key. A key stored with a null value
         * also yields null.
         */
        public String getBackgroundColor() {
            if(!this.data.containsKey(KEY_BACKGROUND_COLOR))
                return null;

            return (String)this.data.get(KEY_BACKGROUND_COLOR);
        }

        public void setBackgroundColor(String backgroundColor) {
            this.data.put(KEY_BACKGROUND_COLOR, backgroundColor);
        }

        public String getTextColor() {
            if(!this.data.containsKey(KEY_TEXT_COLOR))
                return null;

            return (String)this.data.get(KEY_TEXT_COLOR);
        }

        public void setTextColor(String textColor) {
            this.data.put(KEY_TEXT_COLOR, textColor);
        }

        public String getStatus() {
            if(!this.data.containsKey(KEY_STATUS))
                return null;

            return (String)this.data.get(KEY_STATUS);
        }

        public void setStatus(String status) {
            this.data.put(KEY_STATUS, status);
        }
    }

    public enum RTKType{
        NONE("NONE"), TERRASTAR("TSTAR"), LBAND("LBAND"), MQTT("MQTT"), NTRIP("NTRIP"), SBAS("SBAS");

        public final String value;

        RTKType(String s) {
            this.value = s;
        }

        /**
         * Compares against the short value strings, not the constant names, ignoring case: "tstar"
         * gives TERRASTAR, while "TERRASTAR" matches nothing and throws.
         */
        public static RTKType fromString(String str){
            Objects.requireNonNull(str);

            for(RTKType v : RTKType.values()){
                if(v.value.equalsIgnoreCase(str))
                    return v;
            }

            throw new IllegalArgumentException("Bad RTKType string value!");
        }

    }

    /**
     * A missing or empty string counts as NONE. Any other string not known to RTKType propagates
     * fromString's IllegalArgumentException.
     */
    public RTKType getRTKType(){
        String str = (String)this.data.get(KEY_RTK_TYPE);
        if(str == null || str.isEmpty())
            return RTKType.NONE;

        return RTKType.fromString(str);
    }

    /**
     * Stores the short value, e.g. TERRASTAR as "TSTAR", so getRTKType can read it back. null is
     * stored as "NONE".
     */
    public void setRTKType(RTKType type){
        if(type == null)
            type = RTKType.NONE;

        this.data.put(KEY_RTK_TYPE, type.value);
    }

    /**
     * A missing key or a null value reads as false. A value that is not a Boolean throws
     * ClassCastException.
     */
    public boolean getHasRTK(){
        if(!this.data.containsKey(KEY_RTK_VALID))
            return false;

        Boolean hasRtk = (Boolean)this.data.get(KEY_RTK_VALID);
        if(hasRtk == null)
            return false;

        return hasRtk.booleanValue();
    }

    public void setHasRTK(boolean hasRTK){
        this.data.put(KEY_RTK_VALID, hasRTK);
    }

    public boolean getHasGPS(){
        if(!this.data.containsKey(KEY_GPS_VALID))
            return false;

        Boolean hasGPS = (Boolean)this.data.get(KEY_GPS_VALID);
        if(hasGPS == null)
            return false;

        return hasGPS.booleanValue();
    }

    public void setHasGPS(boolean hasGPS){
        this.data.put(KEY_GPS_VALID, hasGPS);
    }

    /**
     * Creates and stores an empty position map if none exists, so setters on the returned view
     * write into this indication's data. Each call returns a fresh view over the same sub-map.
     */
    public GpsPosition getPosition(){
        if(!this.data.containsKey(KEY_POSITION))
            this.data.put(KEY_POSITION, new HashMap<>());

        return new GpsPosition((Map<String, Object>)this.data.get(KEY_POSITION));
    }

    /**
     * Unlike getPosition, no map is created here: without the key this returns null.
     */
    public RtkStatusOverride getStatusOverride(){
        if(this.data.get(KEY_OVERRIDES) == null)
            return null;

        return new RtkStatusOverride((Map<String,Object>)this.data.get(KEY_OVERRIDES));
    }

    public void setStatusOverride(RtkStatusOverride override){

        // Stores the override's own map, not a copy, so later changes made on that override object
        // still show up here.
        Map<String, Object> backingData = override == null ? null : override.data;
        this.data.put(KEY_OVERRIDES, backingData);
    }

    public String getWorkerId(){
        if(!this.data.containsKey(KEY_WORKER_ID))
            return null;

        return (String)this.data.get(KEY_WORKER_ID);
    }

    public void setWorkerId(String workerId){
        this.data.put(KEY_WORKER_ID, workerId);
    }




    public static class GpsPosition{

        private static final String KEY_LATITUDE="latitude", KEY_LONGITUDE="longitude", KEY_HDOP = "dop_horizontal", KEY_VDOP = "dop_vertical", KEY_PDOP = "dop_positional";
        private Map<String, Object> data;

        public GpsPosition(Map<String, Object> data){
            Objects.requireNonNull(data);

            this.data=data;
        }

        /**
         * Getters cast straight to Double, so a missing key gives null and a value stored as
         * another number type throws ClassCastException.
         */
        public Double getLongitude(){
            return (Double)this.data.get(KEY_LONGITUDE);
        }

        public void setLongitude(double longitude){
            this.data.put(KEY_LONGITUDE, longitude);
        }

        public Double getLatitude(){
            return (Double)this.data.get(KEY_LATITUDE);
        }

        public void setLatitude(double latitude){
            this.data.put(KEY_LATITUDE, latitude);
        }

        public Double getHDOP(){
            return (Double)this.data.get(KEY_HDOP);
        }

        public void setHDOP(double hdop){
            this.data.put(KEY_HDOP, hdop);
        }

        public Double getVDOP(){
            return (Double)this.data.get(KEY_VDOP);
        }

        public void setVDOP(double vdop){
            this.data.put(KEY_VDOP, vdop);
        }

        public Double getPDOP(){
            return (Double)this.data.get(KEY_PDOP);
        }

        public void setPDOP(double pdop){
            this.data.put(KEY_PDOP, pdop);
        }

        /**
         * Empty when either coordinate is missing. The DOP values are not considered.
         */
        public boolean isEmpty(){
            Double lon = this.getLongitude(), lat = this.getLatitude();
            return lon == null || lat == null;
        }

        /**
         * Unboxes both coordinates, so this throws NullPointerException whenever isEmpty is true.
         * Longitude is passed before latitude, both in degrees.
         */
        public WGS84 toWGS84(){
            return new WGS84(AngleUnit.DEGREES, this.getLongitude(), this.getLatitude());
        }

    }

    /**
     * Maps an integer quality code to a fix constant. Codes 2 and 9 both give DGPS. Unlisted codes
     * fall to the default: 3 or 6 give GPS, while negatives such as -1 give NONE. FIX_PPP is never
     * returned here.
     */
    public static String fixFromNmeaQuality(int nmeaQuality){
        return switch (nmeaQuality) {
            case 0 -> FIX_NONE;
            case 1 -> FIX_GPS;
            case 2, 9 -> FIX_DGPS;
            case 4 -> FIX_RTK_FIXED;
            case 5 -> FIX_RTK_FLOAT;
            default -> nmeaQuality > 0 ? FIX_GPS : FIX_NONE;
        };
    }

    public Map<String, Object> getBackingDataStore() {
        return data;
    }


}
