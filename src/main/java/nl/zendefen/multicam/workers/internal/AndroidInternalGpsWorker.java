/*
 * Turns the device's own location fixes into an NMEA byte stream for the base GPS worker to parse,
 * and writes rotation-sensor orientation into the shared imu_state. The constructor starts one
 * HandlerThread each for location and sensor callbacks; those callbacks push sentence bytes into
 * NmeaQueueInputStream, which the base class reads through getGPSInputStream. buildProcessingGraph
 * hooks each parsed RMC message so that a combined GPS and IMU fix is published to
 * TelemetryRegistry. The recording overrides wrap the base calls with a timing manifest in a fixed
 * order: startRecording marks it pending, startRecordingInternal promotes and saves it,
 * stopRecording records the stop, and stopRecordingInternal clears it. deinit unregisters
 * everything and closes the stream so the reader sees end of stream.
 */
package nl.zendefen.multicam.workers.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.HandlerThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.GPSState;
import nl.zendefen.core.imu.ImuState;
import nl.zendefen.core.io.streams.decorators.InputStreamMultiplexer;
import nl.zendefen.mms.Recording;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerConfiguration;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerRecording;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerRecordingFiles;
import nl.zendefen.multicam.MultiCamApplication;
import nl.zendefen.multicam.mms.AppGpsRecording;
import nl.zendefen.multicam.mms.AppGpsRecordingFiles;
import nl.zendefen.multicam.mms.WorkerTimingLifecycle;
import nl.zendefen.multicam.mms.WorkerTimingManifest;
import nl.zendefen.multicam.storage.StorageProvider;
import nl.zendefen.multicam.telemetry.GpsFix;
import nl.zendefen.multicam.telemetry.TelemetryRegistry;

/**
 * GPS + IMU worker using the Android device's built-in GPS receiver
 * and device sensors (rotation vector).
 *
 * <p>Data flow:
 * <ul>
 *   <li>GPS → {@link OnNmeaMessageListener} (or NMEA synthesised from fused locations)
 *       → NMEA bytes → queued InputStream</li>
 *   <li>IMU → {@link SensorEventListener} (TYPE_ROTATION_VECTOR) → {@link ImuState} fields</li>
 * </ul>
 *
 * <p>Extends {@link GPSWorkerBase}, which parses the NMEA bytes from
 * {@link #getGPSInputStream()}.
 */
@SuppressWarnings({"DeprecatedIsStillUsed", "deprecation"})
public class AndroidInternalGpsWorker extends GPSWorkerBase {

    private static final String LOG_TAG = "InternalGpsWorker";

    /** Size of the piped stream buffer for NMEA bytes (16 KB). */
    private static final int PIPE_BUFFER_SIZE = 16 * 1024;

    private final Context appContext;
    private final InternalGpsConfig internalConfig;

    /** Piped input fed by the NMEA listener, consumed by the GPS processing chain. */
    private NmeaQueueInputStream nmeaInputStream;

    /** No-op output stream for the unused GPS output parameter. */
    private final OutputStream noOpOutputStream = new NoOpOutputStream();

    // ── Location ──
    private LocationManager locationManager;
    // Listeners are kept in fields so deinit can unregister them; nmeaListener stays null on the
    // fused path, so deinit skips removeNmeaListener there.
    private LocationListener locationListener;
    private OnNmeaMessageListener nmeaListener;
    private HandlerThread locationThread;

    // ── Telemetry lifecycle manifest ──
    private final WorkerTimingLifecycle timingLifecycle = new WorkerTimingLifecycle();

    // ── Telemetry publishing ──
    private AutoCloseable telemetryObsRmc;

    // ── IMU ──
    private SensorManager sensorManager;
    private SensorEventListener sensorListener;
    // Quit in deinit; both threads stay null when their feature is disabled.
    private HandlerThread sensorThread;

    public AndroidInternalGpsWorker(Context context, InternalGpsConfig config) throws IOException {
        super(config);
        this.appContext = context.getApplicationContext();
        this.internalConfig = config;
        // The stream exists before any listener is registered, so the first callback already has a
        // target. When GPS is disabled it simply stays empty, and reads time out returning 0.
        this.nmeaInputStream = new NmeaQueueInputStream(PIPE_BUFFER_SIZE);

        if (config.isGpsEnabled()) {
            setupLocationListener();
        }
        if (config.isImuEnabled()) {
            // With IMU disabled, imu_state is never written by this worker and GpsFix carries
            // whatever it already holds.
            setupSensorListener();
        }

        Logger.info(LOG_TAG, "Created internal GPS worker (GPS=" + config.isGpsEnabled()
                + ", IMU=" + config.isImuEnabled() + ")");
    }

    // ═══════════════════════════════════════════════════════════
    // GPS Location setup
    // ═══════════════════════════════════════════════════════════

    /** Registers location updates on a dedicated HandlerThread. Uses the fused
     *  path when {@code isUseFusedLocation()} is set in the config, otherwise
     *  raw GPS + NMEA listener. A missing location permission is rethrown as
     *  a RuntimeException. */
    private void setupLocationListener() {
        // Callbacks run on this thread's looper rather than the caller's. A SecurityException from
        // registration is rethrown below, which makes the constructor fail.
        locationThread = new HandlerThread("InternalGPS-Location");
        locationThread.start();
        android.os.Handler handler = new android.os.Handler(locationThread.getLooper());

        locationManager = (LocationManager)
                appContext.getSystemService(Context.LOCATION_SERVICE);

        try {
            if (internalConfig.isUseFusedLocation()) {
                setupFusedLocationListener(handler);
            } else {
                setupRawNmeaListener(handler);
            }
        } catch (SecurityException e) {
            Logger.error(LOG_TAG, "Location permission not granted: " + e.getMessage());
            locationThread.quitSafely();
            locationThread = null;
            throw new RuntimeException("Location permission not granted", e);
        }
    }

    /** Registers on FUSED_PROVIDER and synthesises NMEA from each
     *  {@link Location}.
     *
     *  <p>Fallback: if {@code LocationManager.FUSED_PROVIDER} is not present
     *  on this build of Android or not enabled on the device, log a warning and
     *  fall back to {@code GPS_PROVIDER}.
     */
    private void setupFusedLocationListener(android.os.Handler handler) {
        // FUSED_PROVIDER was added in API 31. Older devices only have
        // GPS_PROVIDER — use that as a safe fallback.
        String provider;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            provider = LocationManager.FUSED_PROVIDER;
            // The provider constant exists from API 31, but it may still be switched off on the
            // device, which also leads to GPS_PROVIDER.
            if (!locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
                Logger.warning(LOG_TAG,
                    "FUSED_PROVIDER not available, falling back to GPS_PROVIDER for fused path");
                provider = LocationManager.GPS_PROVIDER;
            }
        } else {
            Logger.warning(LOG_TAG,
                "FUSED_PROVIDER not available, falling back to GPS_PROVIDER for fused path");
            provider = LocationManager.GPS_PROVIDER;
        }

        locationListener = location -> {
            // nmeaInputStream is set to null in deinit, so fixes that arrive after shutdown are
            // dropped here.
            if (location == null || nmeaInputStream == null) return;
            // Any synthesis failure is logged and swallowed, so one bad fix does not throw out of
            // the looper thread.
            try {
                offerSynthesisedNmea(location);
            } catch (Exception e) {
                Logger.warning(LOG_TAG, "NMEA synthesis error: " + e.getMessage());
            }
        };

        // minDistance=0 so every fused fix fires a callback.
        locationManager.requestLocationUpdates(
            provider,
            internalConfig.getLocationUpdateIntervalMs(),
            0.0F,
            locationListener,
            handler.getLooper());

        // Deliberately NOT registering a raw OnNmeaMessageListener on this
        // path, so raw NMEA does not mix with the synthesised fused stream.
        Logger.info(LOG_TAG, "Fused LocationListener registered on " + provider
                + " (minDistance=0) — raw NMEA listener disabled to avoid fix-quality-0 conflicts");
    }

    /** Raw-GPS + OnNmeaMessageListener path, the default. The LocationListener
     *  body is a no-op — the real work happens in the separately-registered
     *  NMEA listener. */
    private void setupRawNmeaListener(android.os.Handler handler) {
        // Location updates are still requested with this empty listener. The fixes it receives are
        // discarded, and only the NMEA listener below feeds the stream.
        locationListener = location -> { };

        nmeaListener = (nmea, timestamp) -> {
            NmeaQueueInputStream stream = nmeaInputStream;
            if (nmea == null || stream == null) return;
            // Ensure the NMEA sentence is line-terminated
            String sentence = nmea.endsWith("\n") ? nmea : nmea + "\r\n";
            // offer stops at the buffer's free space, so a sentence can be cut short when the
            // reader falls behind.
            stream.offer(sentence.getBytes());
        };

        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            internalConfig.getLocationUpdateIntervalMs(),
            internalConfig.getLocationUpdateMinDistanceM(),
            locationListener,
            handler.getLooper());

        // NMEA callbacks share the location thread with the location listener.
        locationManager.addNmeaListener(nmeaListener, handler);
        Logger.info(LOG_TAG, "Raw NMEA listener registered on GPS_PROVIDER");
    }

    /** Synthesises GPGGA+GPRMC sentences from a {@link Location} and
     *  feeds them into the NMEA pipe.
     *
     *  <p>Populated fields: time, date, lat, lon, satellite count (from the
     *  location extras, at least 1), accuracy (→ HDOP), altitude, speed and
     *  bearing. GGA fix quality is always "1" and the RMC status is "A" (valid).
     */
    private void offerSynthesisedNmea(Location location) {
        // ── Time-of-day in HHMMSS.ss UTC ──
        java.util.Calendar cal =
            java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        // getTime is epoch milliseconds; the UTC calendar splits it into the UTC fields NMEA
        // expects.
        cal.setTimeInMillis(location.getTime());

        // Whole seconds plus fractional milliseconds, e.g. 7 s and 250 ms gives 7.25.
        double seconds = cal.get(java.util.Calendar.SECOND)
            + cal.get(java.util.Calendar.MILLISECOND) / 1000.0;

        // "%05.2f" zero-pads the seconds to five characters, so 12:34:07.250 becomes "123407.25".
        String timeStr   = String.format(java.util.Locale.US, "%02d%02d%05.2f",
            cal.get(java.util.Calendar.HOUR_OF_DAY),
            cal.get(java.util.Calendar.MINUTE),
            seconds);
        // DDMMYY; Calendar months are zero-based, so month index 2 prints as "03", and the year
        // keeps only its last two digits.
        String dateStr   = String.format(java.util.Locale.US, "%02d%02d%02d",
            cal.get(java.util.Calendar.DAY_OF_MONTH),
            cal.get(java.util.Calendar.MONTH) + 1,
            cal.get(java.util.Calendar.YEAR) % 100);

        // ── Latitude: DDMM.MMMMM + N/S ──
        double latAbs = Math.abs(location.getLatitude());
        // Degrees are truncated and the remainder becomes minutes, e.g. 52.5 gives 52 degrees and
        // 30.0 minutes, printed as "5230.00000".
        int    latDeg = (int) latAbs;
        double latMin = (latAbs - latDeg) * 60.0;
        String latStr = String.format(java.util.Locale.US, "%02d%08.5f", latDeg, latMin);
        // The hemisphere comes from the signed value, because latAbs has dropped the sign; -52.5
        // gives "S".
        String latDir = location.getLatitude() >= 0.0 ? "N" : "S";

        // ── Longitude: DDDMM.MMMMM + E/W ──
        double lonAbs = Math.abs(location.getLongitude());
        int    lonDeg = (int) lonAbs;
        double lonMin = (lonAbs - lonDeg) * 60.0;
        // Three-digit degrees for longitude, e.g. 4.25 gives "004" plus "15.00000", so
        // "00415.00000" and "E".
        String lonStr = String.format(java.util.Locale.US, "%03d%08.5f", lonDeg, lonMin);
        String lonDir = location.getLongitude() >= 0.0 ? "E" : "W";

        // ── Satellite count from extras, at least 1 ──
        int sats = location.getExtras() != null
            ? location.getExtras().getInt("satellites", 0) : 0;
        // Both a missing "satellites" extra and a value of 0 are reported as 1 satellite.
        if (sats <= 0) sats = 1;

        // ── HDOP proxy from reported accuracy (metres / 5, minimum 0.5) ──
        double hdop = location.hasAccuracy()
            ? Math.max(0.5, location.getAccuracy() / 5.0)
            : 1.0;
        // Accuracy 10 m gives 2.0; 1 m gives 0.2, which is clamped to 0.5; with no accuracy it is
        // 1.0.
        String hdopStr = String.format(java.util.Locale.US, "%.1f", hdop);

        // ── Altitude (MSL on API 34+ when available, otherwise getAltitude()) ──
        double alt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            && location.hasMslAltitude()
            ? location.getMslAltitudeMeters()
            : location.getAltitude();
        // The value is in metres and one decimal, matching the "M" unit field that follows in GGA.
        String altStr = String.format(java.util.Locale.US, "%.1f", alt);

        // ── Speed (knots) ──
        double speedKnots = location.getSpeed() * 1.943844;
        // Metres per second times 1.943844 gives knots: 10 m/s becomes 19.43844, printed as
        // "19.44".
        String speedStr   = String.format(java.util.Locale.US, "%.2f", speedKnots);

        // ── Bearing / true track made good ──
        String trackStr = location.hasBearing()
            ? String.format(java.util.Locale.US, "%.2f", location.getBearing())
            : "";

        // ── GGA sentence (fix data + altitude) ──
        //   $GPGGA,time,lat,N,lon,E,quality,sats,hdop,alt,M,geoid,M,diff_age,diff_id
        String ggaBody = String.format(java.util.Locale.US,
            "GPGGA,%s,%s,%s,%s,%s,1,%02d,%s,%s,M,,M,,",
            timeStr, latStr, latDir, lonStr, lonDir, sats, hdopStr, altStr);
        // The checksum covers only the body, so '$' is added afterwards; CRLF ends the sentence
        // for the line parser.
        String gga = "$" + ggaBody + "*" + nmeaChecksum(ggaBody) + "\r\n";

        // ── RMC sentence (status + speed + date) ──
        //   $GPRMC,time,A,lat,N,lon,E,speed,track,date,mag,magdir,mode
        String rmcBody = String.format(java.util.Locale.US,
            "GPRMC,%s,A,%s,%s,%s,%s,%s,%s,%s,,,A",
            timeStr, latStr, latDir, lonStr, lonDir, speedStr, trackStr, dateStr);
        // RMC ends with mode "A", and with status "A" earlier in the sentence; an empty track
        // field leaves two adjacent commas.
        String rmc = "$" + rmcBody + "*" + nmeaChecksum(rmcBody) + "\r\n";

        // Explicit US_ASCII keeps the bytes the same whatever the platform default charset is.
        byte[] ggaBytes = gga.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        byte[] rmcBytes = rmc.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        // GGA is queued before RMC, so when the RMC observer in buildProcessingGraph fires, the
        // same fix's GGA is already ahead of it in the stream. Each offer can be truncated on its
        // own if the buffer is full.
        nmeaInputStream.offer(ggaBytes);
        nmeaInputStream.offer(rmcBytes);
    }

    /** XOR checksum over the sentence body (the characters between '$' and '*'). */
    private static String nmeaChecksum(String sentence) {
        // XOR of every body character; callers pass the text without '$' and '*'.
        int cs = 0;
        for (int i = 0; i < sentence.length(); i++) {
            cs ^= sentence.charAt(i);
        }
        // Two uppercase hex digits, zero-padded, e.g. a result of 10 gives "0A".
        return String.format(java.util.Locale.US, "%02X", cs);
    }

    // ═══════════════════════════════════════════════════════════
    // IMU sensor setup
    // ═══════════════════════════════════════════════════════════

    private void setupSensorListener() {
        // Sensor events are delivered on this thread, separate from location callbacks.
        sensorThread = new HandlerThread("InternalGPS-Sensor");
        sensorThread.start();
        android.os.Handler handler = new android.os.Handler(sensorThread.getLooper());

        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        // Returns null when the device has no such sensor, which triggers the fallback below.
        Sensor rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        if (rotationSensor == null) {
            // Fallback: try GAME_ROTATION_VECTOR (no magnetometer)
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        }

        // When neither sensor exists, no listener is registered and sensorListener stays null, so
        // deinit skips unregistering it.
        if (rotationSensor != null) {
            sensorListener = new SensorEventListener() {
                // These arrays are reused for every event, which is fine because only the sensor
                // thread touches them.
                private final float[] rotationMatrix = new float[9];
                private final float[] orientation = new float[3];

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Convert rotation vector to Euler angles
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                    // getOrientation fills radians: azimuth and roll in -π..π, pitch in -π/2..π/2.
                    SensorManager.getOrientation(rotationMatrix, orientation);

                    // orientation[0] = yaw (azimuth), [1] = pitch, [2] = roll
                    double yawDeg   = Math.toDegrees(orientation[0]);
                    double pitchDeg = Math.toDegrees(orientation[1]);
                    // toDegrees maps, e.g., π/2 to 90.
                    double rollDeg  = Math.toDegrees(orientation[2]);

                    // Write directly to ImuState observable fields
                    imu_state.rotation_yaw.setValue(yawDeg, AndroidInternalGpsWorker.this);
                    imu_state.rotation_pitch.setValue(pitchDeg, AndroidInternalGpsWorker.this);
                    imu_state.rotation_roll.setValue(rollDeg, AndroidInternalGpsWorker.this);
                    // Track IMU parsing throughput
                    try {
                        // Each sensor event counts as one parsed object; an
                        // IllegalArgumentException from the statistic is ignored so orientation
                        // updates keep flowing.
                        statistics_parsed_objects.registerMeasurement(1L);
                    } catch (IllegalArgumentException ignored) {
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    // Not used
                }
            };

            // The sampling period comes from the config in microseconds, and events arrive on the
            // sensor thread's handler.
            sensorManager.registerListener(
                sensorListener,
                rotationSensor,
                internalConfig.getSensorDelayUs(),
                handler);

            Logger.info(LOG_TAG, "IMU sensor listener registered: " + rotationSensor.getName());
        } else {
            Logger.warning(LOG_TAG, "No rotation vector sensor available on this device");
        }
    }

    // ═══════════════════════════════════════════════════════════
    // Processing graph integration
    // ═══════════════════════════════════════════════════════════

    /** Publishes GPS+IMU telemetry into {@link TelemetryRegistry} on every
     *  parsed RMC message from {@code data_sources.observable_src_rmc};
     *  IMU values come from {@link #imu_state}. */
    @Override
    protected void buildProcessingGraph() {
        // Any previous observer is closed first, so rebuilding the graph does not leave two
        // observers publishing every RMC.
        closeTelemetryObserver();
        // The base build creates data_sources, which must exist before the observer is registered
        // on it.
        super.buildProcessingGraph();

        final String workerId = getId();
        final TelemetryRegistry registry = TelemetryRegistry.getInstance();
        this.telemetryObsRmc = data_sources.observable_src_rmc.registerObserverCloseable(msg -> {
            GPSState gpsHot = getNonFusedState();
            // Only the fused path is changed; on the raw path the fix quality stays as parsed from
            // the receiver's GGA.
            if (internalConfig.isUseFusedLocation() && gpsHot.location_latitude_deg.isSet()) {
                // On the fused path, report fix quality 1 whenever a position is known.
                gpsHot.fix_quality.setValue(1, this);
            }
            // The monotonic nanoTime stamp is taken when the RMC is handled, not at the fix time
            // inside the sentence.
            registry.publish(workerId, GpsFix.from(gpsHot, imu_state, System.nanoTime()));
        });
    }

    /** Closes the RMC telemetry observer, ignoring close failures. */
    private void closeTelemetryObserver() {
        try {
            if (telemetryObsRmc != null) {
                telemetryObsRmc.close();
            }
        } catch (Exception ignored) {
        }
        // Reset even when close threw, so the next build does not try the failed observer again.
        telemetryObsRmc = null;
    }

    /**
     * Get the current IMU state for external access (e.g., video rotation metadata).
     * @return the mutable ImuState with latest sensor data
     */
    public ImuState getImuState() {
        return imu_state;
    }

    /** Arms the timing manifest before the base-class start. */
    @Override
    public void startRecording(RecordingParameters params) throws Exception {
        // The manifest is built before the base start so the signal arrival times from params are
        // recorded first.
        WorkerTimingManifest manifest = new WorkerTimingManifest();
        manifest.captureSignalArrival(params.getTimestamp(), params.getUtcTimestamp());
        manifest.worker_id = getId();
        manifest.worker_type = "internal_gps_imu";
        manifest.hardware_id = "android_internal";
        manifest.configuration_file = internalConfig.getLoadedFilePath();
        manifest.mms_rec_label = params.getLabel();
        // Held as pending until startRecordingInternal promotes it.
        timingLifecycle.setPending(manifest);
        try {
            super.startRecording(params);
        } catch (Exception | Error error) {
            timingLifecycle.startFailed(manifest, error);
            throw error;
        }
    }

    /** Captures the stop attempt around the base-class stop. */
    @Override
    public void stopRecording() throws Exception {
        // May be null when no manifest is active; then the stop is not recorded anywhere.
        WorkerTimingManifest manifest = timingLifecycle.current();
        if (manifest != null) manifest.captureStopSignal();
        Throwable failure = null;
        try {
            super.stopRecording();
        } catch (Exception | Error error) {
            failure = error;
            throw error;
        } finally {
            // Runs on success with a null failure and on failure with the thrown error, so every
            // stop attempt is finished on the manifest.
            if (manifest != null) manifest.finishStop(failure);
        }
    }

    /** Starts the base recording, runs {@link AppGpsRecording#afterStart} and
     *  saves the timing manifest into the recording folder. */
    @Override
    protected void startRecordingInternal(Recording recording) throws Exception {
        // Promoted before the base start; it can be null, in which case nothing is saved.
        WorkerTimingManifest manifest = timingLifecycle.promote();
        super.startRecordingInternal(recording);
        AppGpsRecording.afterStart(recording, this);
        if (manifest != null) {
            // The actual start is captured after both the base start and afterStart have
            // completed.
            manifest.captureActualStart();
            // The only data path recorded is the recording folder, which holds the files.
            manifest.data_paths = java.util.Arrays.asList(
                    recording.getRecordingFolderPath().getAbsolutePath());
            manifest.status = "recording";
            // Saved with status "recording" while the recording is still running.
            manifest.saveToRecordingFolder(recording.getRecordingFolderPath());
        }
    }

    @Override
    protected void stopRecordingInternal(Recording recording) {
        // Read before the base stop and passed to clearIf afterwards, so clearing is tied to that
        // manifest instance.
        WorkerTimingManifest manifest = timingLifecycle.current();
        super.stopRecordingInternal(recording);
        timingLifecycle.clearIf(manifest);
    }

    /** Creates an {@link AppGpsRecording} with unit name "Internal_" plus the
     *  sanitised device name. */
    @Override
    protected Recording createRecording(RecordingParameters recParams) throws java.io.IOException {
        // Every character other than letters, digits, '_' and '-' becomes '_'; "AndroidInternal"
        // passes unchanged, giving unit "Internal_AndroidInternal".
        String safeName = getDeviceName().replaceAll("[^a-zA-Z0-9_\\-]", "_");
        return AppGpsRecording.create(recParams, internalConfig, getDeviceName(), "Internal_" + safeName);
    }

    /** When the {@link StorageProvider} is in SAF mode, uses
     *  {@code AppGpsRecordingFiles}; otherwise the base
     *  {@code GPSWorkerRecordingFiles}. */
    @Override
    protected GPSWorkerRecordingFiles createRecordingFiles(
            GPSWorkerConfiguration config,
            GPSWorkerRecording rec,
            InputStreamMultiplexer multiplexer,
            GPSWorkerBase.GPSWorkerDataSources dataSources) throws Exception {
        // With no storage provider, or one outside SAF mode, the base recording files are used.
        StorageProvider storage = MultiCamApplication.getInstance().getStorageProvider();
        if (storage != null && storage.isSafMode()) {
            return AppGpsRecordingFiles.create(config, rec, multiplexer, dataSources, storage);
        }
        return super.createRecordingFiles(config, rec, multiplexer, dataSources);
    }

    // ═══════════════════════════════════════════════════════════
    // Cleanup
    // ═══════════════════════════════════════════════════════════

    @Override
    public void deinit() {
        // The base deinit runs first, before the listeners and threads are torn down.
        super.deinit();

        // Only the listeners registered for the chosen path are non-null, so each removal is
        // skipped when its listener was never registered.
        if (locationManager != null) {
            if (nmeaListener != null) {
                locationManager.removeNmeaListener(nmeaListener);
            }
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        }

        if (sensorManager != null && sensorListener != null) {
            sensorManager.unregisterListener(sensorListener);
        }

        // Only quitSafely; the threads are not joined here.
        if (locationThread != null) {
            // quitSafely lets messages already queued on each looper finish. Callbacks that still
            // run see the null stream and return early.
            locationThread.quitSafely();
            locationThread = null;
        }
        if (sensorThread != null) {
            sensorThread.quitSafely();
            sensorThread = null;
        }

        // Close the piped stream so any waiting reader unblocks
        if (nmeaInputStream != null) {
            // After close, reads return -1 and later offers are ignored.
            nmeaInputStream.close();
            // Once cleared, getGPSInputStream returns null.
            nmeaInputStream = null;
        }

        Logger.info(LOG_TAG, "Internal GPS worker deinitialized");
    }

    // ═══════════════════════════════════════════════════════════
    // Abstract method implementations from GPSWorkerBase
    // ═══════════════════════════════════════════════════════════

    @Override
    protected String getDeviceName() {
        return "AndroidInternal";
    }

    @Override
    protected InputStream getGPSInputStream() {
        // The same instance is returned until deinit clears it.
        return nmeaInputStream;
    }

    @Override
    protected OutputStream getGPSOutputStream() {
        // Nothing is ever sent back to the receiver, so writes go to a sink.
        return noOpOutputStream;
    }

    // ═══════════════════════════════════════════════════════════
    // Inner classes
    // ═══════════════════════════════════════════════════════════

    /** No-op OutputStream — discards all bytes. */
    private static final class NoOpOutputStream extends java.io.OutputStream {
        @Override public void write(int b) {}
        @Override public void write(byte[] b, int off, int len) {}
    }

    /**
     * Thread-safe InputStream backed by a bounded ring buffer.
     * Listener callbacks {@link #offer} data from their threads while
     * the decoder thread reads from this stream. Bytes that do not fit are dropped.
     *
     * <p>{@link #read(byte[], int, int)} waits up to {@value POLL_TIMEOUT_MS} ms for data
     * and returns 0 if none arrived; the single-byte {@link #read()} returns a newline
     * in that case.
     */
    static final class NmeaQueueInputStream extends InputStream {
        /**
         * Upper bound on how long a read blocks before it reports no data.
         */
        private static final int POLL_TIMEOUT_MS = 100;

        /**
         * Ring buffer: count bytes are stored starting at readPos, and writePos is where the next
         * byte goes, both modulo capacity.
         */
        private final byte[] buffer;
        private int writePos = 0;
        private int readPos = 0;
        private int count = 0;
        private volatile boolean closed = false;

        NmeaQueueInputStream(int capacity) {
            this.buffer = new byte[capacity];
        }

        synchronized void offer(byte[] data) {
            if (closed || data == null) return;
            for (byte b : data) {
                // When the buffer is full the rest of this call's bytes are dropped and queued
                // bytes are kept; e.g. with 16380 of 16384 used, a 10-byte offer stores 4.
                if (count >= buffer.length) break;
                buffer[writePos] = b;
                writePos = (writePos + 1) % buffer.length;
                count++;
            }
            // Wakes a reader blocked in wait.
            notifyAll();
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            if (n == -1) return -1;
            // A return of 0 from read() would mean a NUL byte, so a timeout is reported as a
            // newline.
            if (n == 0) return '\n'; // timeout heartbeat
            // Masking gives 0..255, so byte 0xFF is not mistaken for end of stream (-1).
            return one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] buf, int off, int len) throws IOException {
            // Closing ends the stream at once, even if bytes are still queued.
            if (closed) return -1;
            if (len == 0) return 0;
            if (count == 0) {
                try {
                    // Waits once; it wakes on offer, close or timeout, and both conditions are
                    // checked again below.
                    wait(POLL_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the failure is turned into an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted");
                }
            }
            if (closed) return -1;
            if (count == 0) {
                // Timeout without data
                return 0;
            }
            // Copies at most len bytes, e.g. count 50 and len 32 copies 32 and leaves 18.
            int n = Math.min(count, len);
            for (int i = 0; i < n; i++) {
                buf[off + i] = buffer[readPos];
                readPos = (readPos + 1) % buffer.length;
            }
            count -= n;
            return n;
        }

        @Override
        public synchronized int available() {
            return count;
        }

        @Override
        public synchronized void close() {
            // Wakes any waiting reader so it returns -1 instead of waiting out the timeout.
            closed = true;
            notifyAll();
        }
    }
}
