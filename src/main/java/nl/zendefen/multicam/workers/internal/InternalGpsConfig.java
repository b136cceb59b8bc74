/*
 * Settings of the phone's own GPS and IMU worker (internalgps.json): whether the worker, location
 * and rotation sensor are on, raw GPS NMEA or fused locations, and the location and sensor update
 * rates. The GPS format stays NMEA, because the worker feeds NMEA text to the GPS worker base.
 */
package nl.zendefen.multicam.workers.internal;

import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerConfiguration;

public class InternalGpsConfig extends GPSWorkerConfiguration {

    private boolean enabled = true;
    private boolean gpsEnabled = true;
    private boolean imuEnabled = true;
    private boolean useFusedLocation = false;
    private long locationUpdateIntervalMs = 1000;
    private float locationUpdateMinDistanceM = 0f;
    /** Sampling period of the rotation sensor in microseconds (20000 = 50 Hz). */
    private int sensorDelayUs = 20000;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isGpsEnabled() { return gpsEnabled; }
    public void setGpsEnabled(boolean gpsEnabled) { this.gpsEnabled = gpsEnabled; }

    public boolean isImuEnabled() { return imuEnabled; }
    public void setImuEnabled(boolean imuEnabled) { this.imuEnabled = imuEnabled; }

    public boolean isUseFusedLocation() { return useFusedLocation; }

    public long getLocationUpdateIntervalMs() { return locationUpdateIntervalMs; }
    public void setLocationUpdateIntervalMs(long intervalMs) { this.locationUpdateIntervalMs = intervalMs; }

    public float getLocationUpdateMinDistanceM() { return locationUpdateMinDistanceM; }

    public int getSensorDelayUs() { return sensorDelayUs; }
    public void setSensorDelayUs(int sensorDelayUs) { this.sensorDelayUs = sensorDelayUs; }
}
