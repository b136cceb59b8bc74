/*
 * Holds the latest position (latitude, longitude, altitude) and attitude (roll, pitch, heading) of
 * a GPS worker, fed by whichever message or state type arrives, and serialises it as a flat map
 * for broadcasting. Each update method overwrites only the fields its source carries and leaves
 * the rest at their last value, so the preview merges the most recent sources rather than being a
 * snapshot of one. All six values are zero until an update or setter touches them. The altitude
 * reference follows the last source that set it: mean sea level for GGA, BESTPOSA and GPSState,
 * WGS84 for SF, height above ellipsoid for NF.
 */
package nl.zendefen.mms.gpsworker.worker.base;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.gps.GPSState;
import nl.zendefen.core.gps.novatel.messages.ascii.BESTPOSAMessage;
import nl.zendefen.core.gps.novatel.messages.ascii.INSATTAMessage;
import nl.zendefen.core.imu.ImuState;
import nl.zendefen.core.nmea.messages.GGAMessage;
import nl.zendefen.core.nmea.messages.PRDIDMessage;
import nl.zendefen.core.nmea.messages.RMCMessage;
import nl.zendefen.core.nmea.messages.custom.NFMessage;
import nl.zendefen.core.nmea.messages.custom.SFMessage;
import nl.zendefen.core.utils.json.SerializableBase;

public class GPSWorkerPreview extends SerializableBase 
{
    private double latitude = 0.0;
    private double longitude = 0.0;
    private double altitude = 0;
    
    private double roll = 0.0;
    private double pitch = 0.0;
    private double heading = 0.0;
    
    public GPSWorkerPreview() 
    {
        
    }
    
    /* 
      ============================
               UPDATE
      ============================
    */
    
    // Update here with the information you want to broadcast with this preview
    
    public void updateFromPRDID(PRDIDMessage msg) {
        // Roll, pitch and yaw are all replaced; position is left untouched.
        Objects.requireNonNull(msg);
        
        this.roll = msg.getRoll();
        this.pitch = msg.getPitch();
        // Yaw is stored in heading, the same field that getYaw and the "heading" map key read.
        this.heading = msg.getYaw();
    }
    
    public void updateFromSF(SFMessage msg) {
        Objects.requireNonNull(msg);
        
        this.longitude = msg.getLongitudeDegrees();
        this.latitude = msg.getLatitudeDegrees();
        this.altitude = msg.getAltitudeWGS84();
    }
    
    public void updateFromNF(NFMessage msg) {
        Objects.requireNonNull(msg);
        
        this.longitude = msg.getLongitudeDegrees();
        this.latitude = msg.getLatitudeDegrees();
        this.altitude = msg.getHeightAboveEllipsoidMeters();
    }

    public void updateFromGGA(GGAMessage msg) {
        Objects.requireNonNull(msg);

        this.longitude = msg.getLongitudeDegrees();
        this.latitude = msg.getLatitudeDegrees();
        this.altitude = msg.getAntennaAltitudeMSL();
    }

    public void updateFromRMC(RMCMessage msg) {
        Objects.requireNonNull(msg);

        this.longitude = msg.getLongitudeDegrees();
        // RMC supplies no altitude here, so the altitude from an earlier update, or zero, stays in
        // place.
        this.latitude = msg.getLatitudeDegrees();
    }

    public void updateFromBESTPOSA(BESTPOSAMessage msg) {
        Objects.requireNonNull(msg);

        this.longitude = msg.getLongitudeDegrees();
        this.latitude = msg.getLatitudeDegrees();
        this.altitude = msg.getHeightMSLMetres();
    }

    public void updateFromINSATTA(INSATTAMessage msg) {
        Objects.requireNonNull(msg);
        // Azimuth goes into heading, so INSATTA and PRDID both feed attitude and whichever arrives
        // last wins.
        this.heading = msg.getAzimuth();
        this.roll = msg.getRoll();
        this.pitch = msg.getPitch();
    }
    
    public void updateFromGPSState(GPSState state) {
        Objects.requireNonNull(state);
        
        // Handle individual fields separately, so a field that is not set keeps its last known value.
        if (state.location_latitude_deg.isSet()) {
            // isSet gates each read, so a state with only latitude set changes latitude alone, and
            // getValue is only called on set fields.
            this.latitude = state.location_latitude_deg.getValue().doubleValue();
        }
        
        if (state.location_longitude_deg.isSet()) {
            this.longitude = state.location_longitude_deg.getValue().doubleValue();
        }        
        
        if (state.location_altitude_msl.isSet()) {
            this.altitude = state.location_altitude_msl.getValue().doubleValue();
        }
    }
    
    public void updateFromIMUState(ImuState state) {
        Objects.requireNonNull(state);
        
        // Handle individual fields separately, so a field that is not set keeps its last known value.
        if (state.rotation_roll.isSet()) {
            this.roll = state.rotation_roll.getValue().doubleValue();
        }

        if (state.rotation_pitch.isSet()) {
            this.pitch = state.rotation_pitch.getValue().doubleValue();
        }  

        if (state.rotation_yaw.isSet()) {
            // Yaw goes into heading, as with PRDID and INSATTA.
            this.heading = state.rotation_yaw.getValue().doubleValue();
        }
    }
    
    /* 
      ============================
              GETTERS
      ============================
    */
    
    public double getAltitude() {
        return altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }

    public double getYaw() {
        // Returns the heading field; there is no separate yaw field.
        return heading;
    }

    /* 
      ============================
              SETTERS
      ============================
    */
    
    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPitch(double pitch) {
        this.pitch = pitch;
    }

    public void setRoll(double roll) {
        this.roll = roll;
    }

    public void setYaw(double yaw) {
        this.heading = yaw;
    }
    
    /* 
      ============================
              UTIL
      ============================
    */
    
    @Override
    public Map<String, Object> toMap()
    {
        // A new map is built on each call, so callers can change it without affecting the preview;
        // heading appears under "heading", not "yaw".
        Map<String, Object> myMap = new HashMap<>();
        myMap.put("longitude", longitude);
        myMap.put("latitude", latitude);
        myMap.put("altitude", altitude);
        myMap.put("heading", heading);
        
        myMap.put("roll", roll);
        myMap.put("pitch", pitch);
        
        return myMap;
    }
}
