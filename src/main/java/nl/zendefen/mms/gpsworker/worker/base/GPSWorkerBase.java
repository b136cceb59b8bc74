/*
 * Base of every GPS worker (phone GPS, TCP, UDP, USB-serial). Subclasses supply the receiver's
 * streams; this class runs everything GPSWorkerConfiguration describes around them. The worker
 * loop connects the sensor with back-off (SensorConnectionState), then a reader thread feeds the
 * stream through the parser for the configured GPSFormat into data_sources, which publish every
 * message type separately. From there the worker keeps the non-fused and sensor-fused GPSState,
 * the attitude and the preview, and feeds the recording files, the NMEA outputs, the ZDA time sync
 * and the distance trigger. On connect it builds the device for the configured GPSDevice, sends the
 * XSens XSA file's messages and the scheduled boot commands and starts the correction source
 * (NTRIP client, u-blox MQTT, or the Applanix correction input via the device). Hub settings
 * (correction source, NMEA outputs, distance triggers, log line intervals) are published as
 * properties; previews and telemetry go to the hub. The constructor and stopRecordingInternal
 * throw no checked exception.
 */
package nl.zendefen.mms.gpsworker.worker.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.gps.DistanceTrigger;
import nl.zendefen.core.gps.GPSState;
import nl.zendefen.core.gps.WGS84;
import nl.zendefen.core.gps.applanix.messages.NavigationPerformance;
import nl.zendefen.core.gps.applanix.messages.PrimaryGNSSStatus;
import nl.zendefen.core.gps.applanix.messages.VehicleNavigationSolution;
import nl.zendefen.core.gps.devices.endpoints.IGPSEndpoint;
import nl.zendefen.core.gps.devices.endpoints.OutputStreamGPSEndpoint;
import nl.zendefen.core.gps.devices.endpoints.XSensPassthroughGPSEndpoint;
import nl.zendefen.core.gps.xbus.configuration.ConfigFile;
import nl.zendefen.core.gps.xbus.configuration.ConfigFileBinaryEntry;
import nl.zendefen.core.gps.novatel.messages.ascii.BESTPOSAMessage;
import nl.zendefen.core.gps.novatel.messages.ascii.INSATTAMessage;
import nl.zendefen.core.gps.novatel.messages.ascii.INSPVAXMessage;
import nl.zendefen.core.gps.novatel.messages.ascii.NovatelASCIIMessage;
import nl.zendefen.core.gps.ntrip.NTRIPClient;
import nl.zendefen.core.gps.ntrip.NTRIPConfiguration;
import nl.zendefen.core.gps.ntrip.NTRIPResponseListener;
import nl.zendefen.core.gps.rtk.enums.RTKFormat;
import nl.zendefen.core.gps.rtk.enums.RTKInputFormat;
import nl.zendefen.core.gps.rtk.enums.RTKMode;
import nl.zendefen.core.gps.ubx.mqtt.UbloxMQTTConfig;
import nl.zendefen.core.gps.ubx.protocol.UBXFrame;
import nl.zendefen.core.imu.ImuState;
import nl.zendefen.core.io.streams.decorators.InputStreamMultiplexer;
import nl.zendefen.core.math.AngleUnit;
import nl.zendefen.core.nmea.enums.WellknownSentence;
import nl.zendefen.core.nmea.messages.GGAMessage;
import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.nmea.messages.PASHRMessage;
import nl.zendefen.core.nmea.messages.PRDIDMessage;
import nl.zendefen.core.nmea.messages.RMCMessage;
import nl.zendefen.core.nmea.messages.ZDAMessage;
import nl.zendefen.core.nmea.messages.custom.NFMessage;
import nl.zendefen.core.nmea.messages.custom.SFMessage;
import nl.zendefen.core.nmea.messages.custom.SMDMessage;
import nl.zendefen.core.nmea.messages.custom.xsens.XBusOutputConfigMessage;
import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;
import nl.zendefen.core.parsing.frames.NMEAFrame;
import nl.zendefen.core.parsing.frames.NovatelASCIIFrame;
import nl.zendefen.core.parsing.frames.parsers.NMEAFrameParser;
import nl.zendefen.core.parsing.frames.parsers.NovAtelASCIIParser;
import nl.zendefen.core.parsing.frames.parsers.NovAtelBinaryParser;
import nl.zendefen.core.parsing.frames.parsers.UBXParser;
import nl.zendefen.core.parsing.streams.ApplanixStreamParser;
import nl.zendefen.core.parsing.streams.IStreamParser;
import nl.zendefen.core.parsing.streams.MixedModeBinaryStreamParser;
import nl.zendefen.core.parsing.streams.MixedModeTextualStreamParser;
import nl.zendefen.core.parsing.streams.NMEAStreamParser;
import nl.zendefen.core.parsing.streams.UBXStreamParser;
import nl.zendefen.core.parsing.streams.XSensStreamParser;
import nl.zendefen.core.parsing.strings.IDataString;
import nl.zendefen.core.parsing.strings.parsers.NMEAStringParser;
import nl.zendefen.core.parsing.strings.parsers.NovAtelASCIIPaser;
import nl.zendefen.core.parsing.strings.parsers.NovAtelAbbreviatedASCIIPaser;
import nl.zendefen.core.serial.RingPinNotifierBase;
import nl.zendefen.core.statistics.window.LongWindow;
import nl.zendefen.core.utils.ValueBox;
import nl.zendefen.core.utils.json.SerializableBase;
import nl.zendefen.mms.Recording;
import nl.zendefen.mms.RecordingType;
import nl.zendefen.mms.core.IAction;
import nl.zendefen.mms.core.IHub;
import nl.zendefen.mms.core.IProperty;
import nl.zendefen.mms.core.MMSDefaultActionsConfig;
import nl.zendefen.mms.core.protocol.datastructures.LightSensorData;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.enums.ActionDataFormat;
import nl.zendefen.mms.core.protocol.enums.ActionType;
import nl.zendefen.mms.core.protocol.enums.SystemStatus;
import nl.zendefen.mms.core.protocol.enums.WorkerReturn;
import nl.zendefen.mms.gpsworker.devices.ApplanixDevice;
import nl.zendefen.mms.gpsworker.devices.GenericGPSDevice;
import nl.zendefen.mms.gpsworker.devices.IGPSDevice;
import nl.zendefen.mms.gpsworker.nmeasink.NMEAOutput;
import nl.zendefen.mms.gpsworker.nmeasink.NMEAOutputOptions;
import nl.zendefen.mms.gpsworker.ntrip.NTRIPConnectionTester;
import nl.zendefen.mms.gpsworker.rtk.IRTKSolution;
import nl.zendefen.mms.gpsworker.rtk.UbloxMQTTRTK;
import nl.zendefen.mms.gpsworker.timesync.ZDATimeUpdater;
import nl.zendefen.mms.gpsworker.worker.base.adapters.LogFileLineIntervalAdapter;
import nl.zendefen.mms.gpsworker.worker.base.distancetrigger.DistanceTriggerConfig;
import nl.zendefen.mms.gpsworker.worker.base.distancetrigger.DistanceTriggerFactory;
import nl.zendefen.mms.gpsworker.worker.base.distancetrigger.IDistanceTrigger;
import nl.zendefen.mms.gpsworker.worker.base.distancetrigger.IDistanceTriggerFactory;
import nl.zendefen.mms.gpsworker.worker.base.properties.CorrectionSourceProperty;
import nl.zendefen.mms.gpsworker.worker.base.propertygroups.DistanceTriggerPropertyGroup;
import nl.zendefen.mms.gpsworker.worker.base.propertygroups.NMEAOutputProperties;
import nl.zendefen.mms.gpsworker.worker.enums.CorrectionSource;
import nl.zendefen.mms.gpsworker.worker.enums.GPSDevice;
import nl.zendefen.mms.gpsworker.worker.enums.LogFileLineInterval;
import nl.zendefen.mms.gpsworker.worker.enums.TrajectorySource;
import nl.zendefen.mms.settings.base.PropertyBase;
import nl.zendefen.mms.settings.properties.ReflectionFieldProperty;
import nl.zendefen.mms.workers.RecordingWorkerBase;

/**
 * Builds on RecordingWorkerBase. The transport subclass only supplies streams and a device name.
 * Everything else is driven from the worker loop: connection back-off, the reader thread, parsing,
 * state, device setup, corrections, previews and recording taps.
 */
public abstract class GPSWorkerBase extends RecordingWorkerBase {

    private static final String logtag = "GPSWorkerBase";
    /**
     * Vendor name handed to RecordingWorkerBase's constructor together with the default action
     * set.
     */
    private static final String VENDOR = "ZendeFen";
    /**
     * Telemetry group for the sensor, rate, fix and position entries; RTK, time sync and distance
     * trigger entries go into groups of their own.
     */
    private static final String TELEMETRY_TAB = "GPS";

    /** Pace of the worker loop that connects the sensor, watches the input and sends previews. */
    private static final long LOOP_INTERVAL_MILLIS = 100;
    /**
     * Minimum gap between two general previews. With the 100 ms loop, roughly every tenth tick
     * sends one while the hub is connected and previews are wanted.
     */
    private static final long PREVIEW_INTERVAL_MILLIS = 1000;
    /**
     * How long deinit waits for the reader thread before tearing down files, corrections and the
     * device; the reader is a daemon thread, so a read that never returns does not hold the
     * process.
     */
    private static final long READER_JOIN_MILLIS = 2000;
    /**
     * Total duration handed to NTRIPConnectionTester.performTest; the next constant is its step.
     */
    private static final long NTRIP_TEST_MILLIS = 5000;
    private static final long NTRIP_TEST_STEP_MILLIS = 500;

    /**
     * The same object given to super, kept with its concrete type for the GPS-specific getters.
     */
    private final GPSWorkerConfiguration config_gps;

    /** Everything parsed from the receiver, one observable per message type. */
    public GPSWorkerDataSources data_sources;
    /** Attitude: from PRDID/INSATTA messages, or written by a subclass (phone rotation sensor). */
    public final ImuState imu_state = new ImuState();
    /** Parsed objects, for the parse rate. */
    public final LongWindow statistics_parsed_objects = new LongWindow(-1, 5_000_000L);
    /** The last XSens output configuration ($XBOUT) received. */
    public final ValueBox<XBusOutputConfigMessage> nmea_xbout = new ValueBox<>();

    /**
     * Counts the bytes passing through the multiplexer; feeds the "Data rate" telemetry entry.
     */
    private final LongWindow statistics_bytes = new LongWindow(-1, 5_000_000L);
    /**
     * Stable stream in front of whichever receiver stream is attached; see SensorInput.
     */
    private final SensorInput sensor_input = new SensorInput();
    /** One multiplexer for the worker's life: recording files tap the raw bytes from it. */
    private final InputStreamMultiplexer input_multiplexer = new InputStreamMultiplexer(sensor_input, statistics_bytes);
    /**
     * Filled from GGA, RMC, NF and BESTPOSA, the receiver's own solution without sensor fusion.
     */
    private final GPSState state_nonfused = new GPSState();
    /**
     * Filled from SF and the Applanix navigation and GNSS status groups; used as the trajectory
     * only when TrajectorySource is SensorFused and a latitude has arrived.
     */
    private final GPSState state_fused = new GPSState();
    /**
     * Collects the latest values from the handlers; sendPreviews turns it into a map for the hub.
     */
    private final GPSWorkerPreview preview = new GPSWorkerPreview();
    /**
     * Tracks connect attempts, back-off and the connected flag, and phrases the log and GUI
     * messages for them.
     */
    private final SensorConnectionState sensor_state;

    /**
     * Set by stop and deinit. Read by the reader thread, the scheduled-command threads and the
     * loop, hence volatile.
     */
    private volatile boolean stop_requested = false;
    /**
     * Null means no connection; a non-null thread that is no longer alive means the connection was
     * lost and onLoopInternal still has to clean up.
     */
    private volatile Thread reader_thread;
    /**
     * The parser of the current connection, kept so stop and deinit can ask it to stop and
     * onSensorLost can close it.
     */
    private volatile IStreamParser parser;
    /**
     * Written by the reader thread as its last step and read by the loop once the thread is dead.
     */
    private volatile String reader_exit_reason;
    /**
     * Makes the input watchdog warn once per stall instead of on every loop tick; cleared when
     * data flows again or a new connection is made.
     */
    private volatile boolean watchdog_fired = false;
    /**
     * The device of the current connection; null while disconnected or when the transport has no
     * output stream. Commands, corrections and recording setup all read it once into a local.
     */
    private volatile IGPSDevice device;
    /**
     * Set by startRecordingInternal and cleared by closeRecordingFiles; null when no recording
     * runs.
     */
    private volatile GPSWorkerRecordingFiles recording_files;

    /**
     * Guards the correction fields below that are not volatile (the GGA registration,
     * corrections_started) and keeps a client or solution from being swapped while telemetry or
     * setupDevice uses it.
     */
    private final Object corrections_lock = new Object();
    /**
     * Volatile because the NTRIP listener reads it from the client's own thread to get the
     * reconnect count.
     */
    private volatile NTRIPClient ntrip_client;
    private AutoCloseable ntrip_gga_registration;
    private volatile IRTKSolution rtk_solution;
    /**
     * True once startCorrections has run, even when it started nothing, so a sensor reconnect does
     * not start a second source. Only stopCorrections clears it.
     */
    private boolean corrections_started = false;

    /**
     * Null when time sync is disabled or could not be created; telemetry and deinit check for
     * that.
     */
    private ZDATimeUpdater zda_updater;
    /**
     * One slot per configured NMEA output, indexed like config_gps.getNMEAOutputs(); a null slot
     * means that output is stopped.
     */
    private NMEAOutput[] nmea_output_sinks = new NMEAOutput[0];

    /**
     * Guards distance_trigger and distance_trigger_outputs. The reader thread takes it through
     * positionUpdated and the property callbacks take it through rebuildDistanceTrigger.
     */
    private final Object distance_lock = new Object();
    private final IDistanceTriggerFactory distance_trigger_factory = new DistanceTriggerFactory();
    private final List<IDistanceTrigger> distance_trigger_outputs = new ArrayList<>();
    /**
     * Null while the distance trigger is disabled; positionUpdated then does nothing.
     */
    private DistanceTrigger distance_trigger;

    /**
     * Used only on the loop thread, so not volatile; zero makes the first preview go out on the
     * first connected tick.
     */
    private long last_preview_millis = 0;
    private long last_smd_preview_millis = 0;
    /**
     * Incremented only by the reader thread, read by telemetry; the single writer keeps the
     * non-atomic ++ from losing counts.
     */
    private volatile long parse_errors = 0;
    /**
     * Only kept when SendMMSNMEATelemetry is on; shown as the "Last NMEA" telemetry entry.
     */
    private volatile String last_nmea;

    public GPSWorkerBase(GPSWorkerConfiguration config) {
        // Handing VENDOR and a fresh default actions config to RecordingWorkerBase; getId only
        // works after this call.
        super(config, VENDOR, new MMSDefaultActionsConfig());
        this.config_gps = config;
        // Needs getId, so it can only be built after super().
        this.sensor_state = new SensorConnectionState(getId());

        // Order matters. The NMEA outputs are built on data_sources, so buildProcessingGraph has
        // to run first. Because these methods run inside this constructor, an override in a
        // subclass runs before that subclass's own field initializers.
        buildProcessingGraph();
        setupProperties();
        setupTimeSync();
        setupNMEAOutputs();
        setupDistanceTrigger();
    }

    // ── Hooks for the transports ─────────────────────────────────────

    /** The receiver's byte stream; null while there is none. */
    protected abstract InputStream getGPSInputStream();

    /** The stream commands and corrections are written to the receiver through; may be null. */
    protected abstract OutputStream getGPSOutputStream();

    /**
     * Used for the device endpoint, the recording, and as the default sensor location in
     * connection messages.
     */
    protected abstract String getDeviceName();

    /**
     * Opens the connection to the receiver. Workers whose stream exists from construction are
     * connected as soon as it is there.
     */
    protected boolean connectSensor() throws IOException {
        // Default for transports whose stream exists from construction: connected as soon as the
        // stream is non-null, so a null stream counts as a failed attempt with back-off.
        return getGPSInputStream() != null;
    }

    /** Where the sensor is, for the connection messages. */
    protected String getSensorLocation() {
        // Transports override this to show, for example, a host and port instead of the device
        // name.
        return getDeviceName();
    }

    /** Unblocks a pending read on the sensor input; transports that can close their input do. */
    protected void interruptSensorInput() {
    }

    // ── Processing graph ─────────────────────────────────────────────

    /**
     * Creates data_sources and hooks the worker's own state, preview, attitude and distance
     * trigger onto it. Subclasses add their observers after calling this.
     */
    protected void buildProcessingGraph() {
        // Wired in full on a local first, so data_sources is only assigned once every observer is
        // registered.
        final GPSWorkerDataSources sources = new GPSWorkerDataSources();
        // Each handler is wrapped so an exception from one message type leaves the other observers
        // of the same publish running.
        sources.observable_src_nmea.registerObserver(guarded(this::onNMEA));
        sources.observable_src_gga.registerObserver(guarded(this::onGGA));
        sources.observable_src_rmc.registerObserver(guarded(this::onRMC));
        sources.observable_src_nf.registerObserver(guarded(this::onNF));
        sources.observable_src_sf.registerObserver(guarded(this::onSF));
        sources.observable_src_prdid.registerObserver(guarded(this::onPRDID));
        sources.observable_src_nvascii_bpa.registerObserver(guarded(this::onBESTPOSA));
        sources.observable_src_nvascii_insatta.registerObserver(guarded(this::onINSATTA));
        sources.observable_src_apx_navigation.registerObserver(guarded(this::onApplanixNavigation));
        sources.observable_src_apx_gnss_status.registerObserver(guarded(this::onApplanixGNSSStatus));
        this.data_sources = sources;
    }

    /** Wraps a handler so that a message it cannot use is logged instead of stopping the others. */
    private <T> IObserver<T> guarded(Consumer<T> handler) {
        // Only RuntimeException is caught; the message is logged at debug level and dropped, and
        // the next message is handled normally.
        return msg -> {
            try {
                handler.accept(msg);
            } catch (RuntimeException e) {
                Logger.debug(logtag, getId() + ": could not use " + msg + ": " + e);
            }
        };
    }

    /**
     * publishNMEA notifies this observer before the type-specific one, so every sentence passes
     * through here first.
     */
    private void onNMEA(NMEAMessage msg) {
        // Kept in nmea_xbout for code outside this class to read the last XSens output
        // configuration.
        if (msg instanceof XBusOutputConfigMessage)
            nmea_xbout.setValue((XBusOutputConfigMessage) msg);
        // The debug log and the telemetry copy each have their own config switch and can be
        // enabled independently.
        if (config_gps.getLogNMEA())
            Logger.debug(logtag, getId() + " NMEA: " + msg.toString(true));
        if (config_gps.getSendMMSNMEATelemetry())
            last_nmea = msg.toString(true);
    }

    /**
     * Quality and satellite count are taken even without a fix, so telemetry shows quality 0 and
     * the current satellite count while the last known position stays in place.
     */
    private void onGGA(GGAMessage gga) {
        state_nonfused.fix_quality.setValue(gga.getGPSQuality().value, this);
        state_nonfused.satellite_count.setValue(gga.getNumberOfSatellites(), this);
        // A quality of 0 means no fix; position, preview and distance trigger then keep their
        // previous values. For example, a GGA with quality 0 and 5 satellites only updates those
        // two fields.
        if (gga.getGPSQuality().value == 0)
            return;
        state_nonfused.location_latitude_deg.setValue(gga.getLatitudeDegrees(), this);
        state_nonfused.location_longitude_deg.setValue(gga.getLongitudeDegrees(), this);
        state_nonfused.location_altitude_msl.setValue(gga.getAntennaAltitudeMSL(), this);
        preview.updateFromGGA(gga);
        positionUpdated(state_nonfused);
    }

    private void onRMC(RMCMessage rmc) {
        // Time is taken from every RMC, even one without a position.
        state_nonfused.datetime.setValue(rmc.getDateTimeMillisDate(), this);
        // Without fields 2 and 4 the sentence is used for time only; position, speed and preview
        // stay as they were.
        if (!rmc.getHasField(2) || !rmc.getHasField(4))
            return;
        state_nonfused.location_latitude_deg.setValue(rmc.getLatitudeDegrees(), this);
        state_nonfused.location_longitude_deg.setValue(rmc.getLongitudeDegrees(), this);
        if (rmc.getHasField(6))
            state_nonfused.ground_speed_mps.setValue(rmc.getSpeedOverGroundKnots() * 1852.0 / 3600.0, this);
        preview.updateFromRMC(rmc);
        positionUpdated(state_nonfused);
    }

    /**
     * Sets position, altitude, satellites, quality and DOP of the non-fused state in one go.
     */
    private void onNF(NFMessage nf) {
        state_nonfused.location_latitude_deg.setValue(nf.getLatitudeDegrees(), this);
        state_nonfused.location_longitude_deg.setValue(nf.getLongitudeDegrees(), this);
        state_nonfused.location_altitude_msl.setValue(nf.getHeightAboveMSLMeters(), this);
        state_nonfused.satellite_count.setValue(nf.getNumberOfSatellites(), this);
        state_nonfused.fix_quality.setValue(nf.getFixType().value, this);
        // The DOP getter's result is widened to double to match the state's value type.
        state_nonfused.dop_horizontal.setValue((double) nf.getDillutionOfPrecisionHorizontal(), this);
        preview.updateFromNF(nf);
        positionUpdated(state_nonfused);
    }

    /**
     * Only latitude and longitude come from SF; the other fused fields come from the Applanix
     * handlers.
     */
    private void onSF(SFMessage sf) {
        state_fused.location_latitude_deg.setValue(sf.getLatitudeDegrees(), this);
        state_fused.location_longitude_deg.setValue(sf.getLongitudeDegrees(), this);
        preview.updateFromSF(sf);
        positionUpdated(state_fused);
    }

    /**
     * Attitude only; PRDID carries no position, so the distance trigger is not fed.
     */
    private void onPRDID(PRDIDMessage prdid) {
        imu_state.rotation_pitch.setValue(prdid.getPitch(), this);
        imu_state.rotation_roll.setValue(prdid.getRoll(), this);
        imu_state.rotation_yaw.setValue(prdid.getYaw(), this);
        preview.updateFromPRDID(prdid);
    }

    private void onINSATTA(INSATTAMessage insatta) {
        // INSATTA's azimuth serves as yaw, the same field PRDID and the Applanix heading write, so
        // whichever arrives last wins.
        imu_state.rotation_yaw.setValue(insatta.getAzimuth(), this);
        imu_state.rotation_pitch.setValue(insatta.getPitch(), this);
        imu_state.rotation_roll.setValue(insatta.getRoll(), this);
        preview.updateFromINSATTA(insatta);
    }

    private void onBESTPOSA(BESTPOSAMessage bestpos) {
        state_nonfused.location_latitude_deg.setValue(bestpos.getLatitudeDegrees(), this);
        state_nonfused.location_longitude_deg.setValue(bestpos.getLongitudeDegrees(), this);
        state_nonfused.location_altitude_msl.setValue(bestpos.getHeightMSLMetres(), this);
        state_nonfused.satellite_count.setValue(bestpos.getNumberOfSatellitesInSolution(), this);
        // The position type's NMEA equivalent keeps fix_quality on the same scale as GGA quality.
        state_nonfused.fix_quality.setValue(bestpos.getPositionType().nmea_equivalent, this);
        preview.updateFromBESTPOSA(bestpos);
        positionUpdated(state_nonfused);
    }

    /**
     * Writes the fused position and yaw and pitch, but leaves roll as it was; the preview gets
     * only the position.
     */
    private void onApplanixNavigation(VehicleNavigationSolution navigation) {
        state_fused.location_latitude_deg.setValue(navigation.getLatitude(), this);
        state_fused.location_longitude_deg.setValue(navigation.getLongitude(), this);
        state_fused.location_altitude_msl.setValue(navigation.getAltitude(), this);
        imu_state.rotation_yaw.setValue(navigation.getHeading(), this);
        imu_state.rotation_pitch.setValue(navigation.getPitch(), this);
        preview.setLatitude(navigation.getLatitude());
        preview.setLongitude(navigation.getLongitude());
        preview.setAltitude(navigation.getAltitude());
        positionUpdated(state_fused);
    }

    /**
     * Satellites, HDOP and quality for the fused state; the solution status is mapped to its NMEA
     * quality equivalent to match the non-fused scale.
     */
    private void onApplanixGNSSStatus(PrimaryGNSSStatus status) {
        state_fused.satellite_count.setValue(status.getSatellitesTracked(), this);
        state_fused.dop_horizontal.setValue((double) status.getHDOP(), this);
        state_fused.fix_quality.setValue(status.getSolutionStatus().getNMEAQualityEquivalent().value, this);
    }

    private boolean isTrajectoryFused() {
        return config_gps.getTrajectorySource() == TrajectorySource.SensorFused;
    }

    /** The state the trajectory follows: sensor-fused when configured and known, else non-fused. */
    private GPSState getTrajectoryState() {
        // The fused state is chosen only when configured and its latitude is set. For example,
        // with SensorFused configured but no SF or navigation group yet, the non-fused state is
        // used until the first fused position arrives.
        return isTrajectoryFused() && state_fused.location_latitude_deg.isSet() ? state_fused : state_nonfused;
    }

    /** Feeds a new position of the trajectory's state to the distance trigger. */
    private void positionUpdated(GPSState updated) {
        // The trajectory state is looked up again on each update, so the trigger follows the
        // switch to the fused state as soon as it has a position.
        GPSState state = getTrajectoryState();
        // Updates of the state the trajectory does not follow are ignored, so two position sources
        // never feed the same trigger.
        if (updated != state)
            return;
        synchronized (distance_lock) {
            // Checked under the lock because rebuildDistanceTrigger may have just disabled it from
            // a property callback.
            if (distance_trigger == null)
                return;
            // WGS84 is given longitude before latitude here.
            WGS84 position = new WGS84(AngleUnit.DEGREES,
                    state.location_longitude_deg.getValue(), state.location_latitude_deg.getValue());
            // True only when the trigger decides this position is far enough from the last
            // trigger; otherwise nothing fires.
            if (!distance_trigger.submitLocation(position))
                return;
            // Outputs fire in list order; an IOException from one is logged and the rest still
            // fire.
            for (IDistanceTrigger output : distance_trigger_outputs) {
                try {
                    output.trigger();
                } catch (IOException e) {
                    Logger.warning(logtag, getId() + ": distance trigger output failed: " + e.getMessage());
                }
            }
        }
    }

    /** An SMD sentence with the trajectory's current position, time, quality and attitude. */
    public SMDMessage buildSMDMessage() {
        // Each field is set only when its value is known, so a field that has never been received
        // is left as makeEmpty made it. Doubles are narrowed to float for the sentence.
        final GPSState state = getTrajectoryState();
        final SMDMessage smd = SMDMessage.makeEmpty();
        if (state.location_latitude_deg.isSet())
            smd.setLatitude(state.location_latitude_deg.getValue().floatValue());
        if (state.location_longitude_deg.isSet())
            smd.setLongitude(state.location_longitude_deg.getValue().floatValue());
        if (state.location_altitude_msl.isSet())
            smd.setAltitude(state.location_altitude_msl.getValue().floatValue());
        if (state.datetime.isSet())
            smd.setDateTime(state.datetime.getValue());
        if (state.dop_horizontal.isSet())
            smd.setHDOP(state.dop_horizontal.getValue().floatValue());
        if (state.satellite_count.isSet())
            smd.setNumSatellites(state.satellite_count.getValue());
        if (state.fix_quality.isSet())
            smd.setFixQuality(state.fix_quality.getValue());
        if (state.ground_speed_mps.isSet())
            smd.setSpeed(state.ground_speed_mps.getValue().floatValue());
        if (imu_state.rotation_yaw.isSet())
            smd.setYaw(imu_state.rotation_yaw.getValue().floatValue());
        if (imu_state.rotation_pitch.isSet())
            smd.setPitch(imu_state.rotation_pitch.getValue().floatValue());
        if (imu_state.rotation_roll.isSet())
            smd.setRoll(imu_state.rotation_roll.getValue().floatValue());
        return smd;
    }

    // ── Settings ─────────────────────────────────────────────────────

    private void setupProperties() {
        // A single try around all registrations: an exception stops the settings after it from
        // being registered, while those already added stay.
        try {
            final CorrectionSourceProperty correction = new CorrectionSourceProperty(config_gps);
            correction.setCallbacks(new PropertyBase.Callbacks() {
                @Override
                public void valueChanged(String oldvalue, String newvalue) {
                    // Runs on whichever thread applies the hub's property change;
                    // restartCorrections handles its own locking.
                    restartCorrections();
                }

                @Override
                public void beforeChangeValue(String oldvalue, String newvalue) {
                }
            });
            mms_properties.getMap().put(correction.getId(), correction);
            // The NTRIP test action is registered together with the correction source it tests.
            final IAction ntripTest = createNTRIPTestAction();
            mms_actions.getMap().put(ntripTest.getId(), ntripTest);

            final LogFileLineIntervalAdapter adapter = new LogFileLineIntervalAdapter();
            // Each row is id, display name and description; the id is also the name of the
            // configuration field the property reads and writes, through the adapter.
            for (String[] p : new String[][] {
                    { "gps_file_interval", "GPS file line interval", "Minimum time between two lines of the .gps file" },
                    { "dat_file_interval", "DAT file line interval", "Minimum time between two lines of the .dat file" },
                    { "nmea_file_interval", "NMEA file line interval", "Minimum time between two sentences of one kind in the .nmea file" } }) {
                final ReflectionFieldProperty<LogFileLineInterval> prop =
                        new ReflectionFieldProperty<>(p[0], p[1], p[2], adapter, config_gps, p[0], true);
                mms_properties.getMap().put(prop.getId(), prop);
            }
        } catch (Exception e) {
            // A failure here is logged only; the worker runs on without the affected settings.
            Logger.error(logtag, getId() + ": could not create the GPS settings! " + e);
        }
    }

    // ── Time sync ────────────────────────────────────────────────────

    private void setupTimeSync() {
        // Time sync needs both device setup and the sync switch; otherwise zda_updater stays null.
        if (!config_gps.getDeviceSetupEnabled() || !config_gps.getEnableNMEASystemTimeSynchronization())
            return;
        try {
            final ZDATimeUpdater updater = new ZDATimeUpdater(new ZDATimeUpdater.Callbacks() {
                @Override
                public void onTimeSynchronizationStarted() {
                    Logger.debug(logtag, getId() + ": ZDA time synchronization started");
                }

                @Override
                public void onTimeSynchronizationStopped() {
                    Logger.debug(logtag, getId() + ": ZDA time synchronization stopped");
                }

                @Override
                public void onTimeSynchronizationReset() {
                    Logger.info(logtag, getId() + ": ZDA time synchronization restarted");
                }

                @Override
                public void onTimeSynchronizationFinished() {
                    // The after-timesync commands go out through the current device; if none is
                    // connected at that moment, sendScheduledCommands drops them.
                    sendScheduledCommands(config_gps.getScheduledCommandsAfterTimesync());
                }

                @Override
                public void onProgressUpdate(int num_validations, int min_validations) {
                }

                @Override
                public void onSystemClockUpdate(int nr_adjustments_made, long mstamp_seconds, long mstamp_remainder_nanos) {
                    Logger.info(logtag, getId() + ": system clock set from ZDA (adjustment " + nr_adjustments_made + ")");
                }

                @Override
                public void onParseError(Exception e) {
                    Logger.debug(logtag, getId() + ": unusable ZDA: " + e);
                }
            });
            // Deviation limit, validation count and the TOS-only switch are all copied from the
            // configuration before the updater is attached to this worker.
            updater.setMaxTimeDeviationSeconds(config_gps.getNMEASystemTimeSynchronizationMaxTimeDiffSecs());
            updater.setMinimalValidationCount(config_gps.getNMEASystemTimeSynchronizationMinCount());
            updater.setValidateOnTOSOnly(config_gps.getNMEASystemTimeSynchronizationTOSValidateOnly());
            updater.setWorker(this);
            // The updater's own hub actions are added to this worker's action map.
            for (IAction action : updater.getMMSActions())
                mms_actions.getMap().put(action.getId(), action);
            this.zda_updater = updater;
        } catch (Exception e) {
            Logger.error(logtag, getId() + ": ZDA time synchronization not available! " + e);
        }
    }

    // ── NMEA outputs ─────────────────────────────────────────────────

    private void setupNMEAOutputs() {
        // Built once, at construction, with one slot per configured output; each callback captures
        // its own index.
        final List<NMEAOutputOptions> outputs = config_gps.getNMEAOutputs();
        nmea_output_sinks = new NMEAOutput[outputs.size()];
        for (int i = 0; i < outputs.size(); i++) {
            final int index = i;
            final NMEAOutputOptions options = outputs.get(i);
            try {
                // Hub settings are numbered from 1 while the slots are numbered from 0.
                final NMEAOutputProperties props = new NMEAOutputProperties(Integer.toString(i + 1), options, new NMEAOutputProperties.Callbacks() {
                    @Override
                    public void onEnable() {
                        startNMEAOutput(index);
                    }

                    @Override
                    public void onDisable() {
                        stopNMEAOutput(index);
                    }
                });
                for (IProperty prop : props.getProperties())
                    mms_properties.getMap().put(prop.getId(), prop);
            } catch (IllegalArgumentException e) {
                Logger.debug(logtag, getId() + ": NMEA output " + options + " has no hub settings: " + e.getMessage());
            }
            // A null enable counts as disabled.
            if (Boolean.TRUE.equals(options.enable))
                startNMEAOutput(i);
        }
    }

    /**
     * Synchronized on the worker, so hub callbacks and deinit cannot start and stop the same slot
     * at once. Starting a running output does nothing.
     */
    private synchronized void startNMEAOutput(int index) {
        if (nmea_output_sinks[index] != null)
            return;
        final NMEAOutputOptions options = config_gps.getNMEAOutputs().get(index);
        try {
            // On failure the slot stays null, so enabling it again retries.
            nmea_output_sinks[index] = new NMEAOutput(options, data_sources);
            Logger.info(logtag, getId() + ": NMEA output to " + options + " started");
        } catch (Exception e) {
            Logger.error(logtag, getId() + ": could not start NMEA output to " + options + "! " + e);
        }
    }

    private synchronized void stopNMEAOutput(int index) {
        final NMEAOutput sink = nmea_output_sinks[index];
        // The slot is cleared before closing, so even a failing close leaves the output counted as
        // stopped.
        nmea_output_sinks[index] = null;
        if (sink == null)
            return;
        try {
            sink.close();
        } catch (Exception e) {
            Logger.warning(logtag, getId() + ": could not close NMEA output! " + e);
        }
    }

    // ── Distance trigger ─────────────────────────────────────────────

    private void setupDistanceTrigger() {
        // One property group per configured output; a change in any group rebuilds the whole
        // trigger, not just that output.
        final List<DistanceTriggerConfig.DistanceTriggerOutputConfig> outputs = config_gps.getDistanceTriggerConfig().getTriggers();
        for (int i = 0; i < outputs.size(); i++) {
            try {
                new DistanceTriggerPropertyGroup(outputs.get(i), i + 1, new DistanceTriggerPropertyGroup.Callbacks() {
                    @Override
                    public void onPropChange(PropertyBase prop, String oldvalue, String newvalue) {
                        rebuildDistanceTrigger();
                    }

                    @Override
                    public void propertyCreated(IProperty prop) {
                    }

                    @Override
                    public void propertiesRegistered() {
                    }

                    @Override
                    public void propertiesUnregistered() {
                    }
                }).addTo(mms_properties);
            } catch (RuntimeException e) {
                Logger.error(logtag, getId() + ": could not create distance trigger settings! " + e);
            }
        }
        // Builds the trigger from the configuration once, whether or not any settings could be
        // registered.
        rebuildDistanceTrigger();
    }

    /** (Re)creates the trigger and its outputs from the configuration. */
    private void rebuildDistanceTrigger() {
        // Everything is torn down and rebuilt under distance_lock, so positionUpdated never sees
        // outputs that are half-replaced. For example, with three outputs configured and two
        // enabled, two are created.
        final DistanceTriggerConfig cfg = config_gps.getDistanceTriggerConfig();
        synchronized (distance_lock) {
            closeDistanceTriggerOutputs();
            distance_trigger = null;
            // A disabled trigger leaves distance_trigger null and no outputs open.
            if (!cfg.getEnableDistanceTrigger())
                return;
            for (DistanceTriggerConfig.DistanceTriggerOutputConfig output : cfg.getTriggers()) {
                if (!output.getEnabled())
                    continue;
                try {
                    // An output that cannot be created is logged and skipped; the others and the
                    // trigger itself are still built.
                    distance_trigger_outputs.add(distance_trigger_factory.createTriggerOutput(this, output));
                } catch (Exception e) {
                    Logger.error(logtag, getId() + ": could not create distance trigger output " + output.getType() + " " + output.getTarget() + "! " + e);
                }
            }
            // A new DistanceTrigger after each rebuild, so any change starts counting distance
            // afresh.
            distance_trigger = new DistanceTrigger(cfg.getMinimumTriggerDistanceMeters(), true);
        }
    }

    /**
     * Callers must hold distance_lock. Every output gets close, even when an earlier close throws.
     */
    private void closeDistanceTriggerOutputs() {
        for (IDistanceTrigger output : distance_trigger_outputs) {
            try {
                output.close();
            } catch (Exception e) {
                Logger.warning(logtag, getId() + ": could not close distance trigger output! " + e);
            }
        }
        distance_trigger_outputs.clear();
    }

    // ── Worker loop and sensor connection ────────────────────────────

    @Override
    protected WorkerReturn onLoopInternal() throws InterruptedException {
        // The base class's result takes precedence; anything other than SUCCESS is returned before
        // this tick's sensor work.
        final WorkerReturn result = super.onLoopInternal();
        if (result != WorkerReturn.SUCCESS)
            return result;

        final long now = System.currentTimeMillis();
        // Read once so the three branches below see the same thread.
        final Thread reader = reader_thread;
        // The reader has ended: clear it first, so the next tick goes down the connect branch
        // after onSensorLost has cleaned up.
        if (reader != null && !reader.isAlive()) {
            reader_thread = null;
            onSensorLost(now, reader_exit_reason);
        } else if (reader == null) {
            // Reconnects stop once stop is requested; sensor_state decides, from its back-off,
            // when the next attempt is due.
            if (!stop_requested && sensor_state.isAttemptDue(now))
                attemptConnect(now);
        } else {
            checkInputWatchdog(now);
        }
        // Runs on every tick, connected or not; sendPreviews has its own intervals.
        sendPreviews(now);

        // An interrupt during the sleep ends the loop through InterruptedException.
        Thread.sleep(LOOP_INTERVAL_MILLIS);
        return WorkerReturn.SUCCESS;
    }

    /**
     * Order: attach the stream, build the parser on the multiplexer, start the reader, then report
     * and set up the device. Any IOException or RuntimeException along the way counts as a failed
     * attempt and goes into the back-off.
     */
    private void attemptConnect(long now) {
        final String location = getSensorLocation();
        try {
            if (!connectSensor()) {
                attemptFailed(now, location, "no connection");
                return;
            }
            // Asked for again after connectSensor, since opening the connection may be what
            // creates the stream.
            final InputStream input = getGPSInputStream();
            if (input == null) {
                attemptFailed(now, location, "no input stream");
                return;
            }
            // Attaching resets the end-of-stream flag and the data time, so neither the old
            // connection's end nor its idle time carries over.
            sensor_input.attach(input);
            watchdog_fired = false;
            final IStreamParser streamParser = createStreamParser();
            // The parser reads through the multiplexer, so recording taps see exactly the bytes
            // the parser consumes, and the byte rate is counted on the same path.
            streamParser.setStream(input_multiplexer, false);
            // Published before the reader starts, so stop can reach the parser as soon as the
            // thread exists.
            parser = streamParser;
            reader_exit_reason = null;
            final Thread reader = new Thread(() -> readLoop(streamParser), "GPSReader-" + getId());
            // Daemon, so a blocked read does not keep the process alive.
            reader.setDaemon(true);
            reader_thread = reader;
            reader.start();
            // sensor_state marks the sensor as connected and returns the message to log.
            Logger.info(logtag, sensor_state.onConnected(location));
            setupDevice();
        } catch (IOException | RuntimeException e) {
            // Some exceptions have no message, so their toString is used to give the log a reason.
            attemptFailed(now, location, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void attemptFailed(long now, String location, String reason) {
        // sensor_state returns null when this failure should not be logged.
        final String msg = sensor_state.onAttemptFailed(now, location, reason);
        if (msg != null)
            Logger.warning(logtag, msg);
    }

    /**
     * The device is closed first, so corrections and commands stop writing; then the parser is
     * closed and the stream detached, and any read still pending is unblocked.
     */
    private void onSensorLost(long now, String reason) {
        Logger.warning(logtag, sensor_state.onLost(now, getSensorLocation(), reason));
        closeDevice();
        final IStreamParser streamParser = parser;
        parser = null;
        if (streamParser != null) {
            try {
                streamParser.close();
            } catch (Exception e) {
                Logger.debug(logtag, getId() + ": closing the parser failed: " + e);
            }
        }
        sensor_input.detach();
        interruptSensorInput();
    }

    /**
     * Runs on the reader thread until stop, end of stream, a negative parse result or an
     * IOException. The reason is published for onSensorLost.
     */
    private void readLoop(IStreamParser streamParser) {
        String reason = "end of stream";
        try {
            while (!stop_requested && !sensor_input.isEndOfStream()) {
                final int parsed;
                try {
                    // Returns the number of objects parsed in this call: 0 means nothing yet, a
                    // negative value means the parser is done.
                    parsed = streamParser.parse();
                } catch (FrameParserException | RuntimeException e) {
                    // An exception after the stream has ended comes from the disconnect, not from
                    // bad data, so it ends the loop without counting a parse error.
                    if (sensor_input.isEndOfStream())
                        break;
                    parse_errors++;
                    Logger.debug(logtag, getId() + ": unparsable data: " + e);
                    // Bad data is counted and skipped; the reader keeps going.
                    continue;
                }
                if (parsed < 0)
                    break;
                if (parsed > 0)
                    statistics_parsed_objects.registerMeasurement((long) parsed);
            }
            // A stop overrides the default reason so the log does not report a stream end.
            if (stop_requested)
                reason = "stopped";
        } catch (IOException e) {
            // An IOException from the stream ends the reader; its message becomes the lost reason.
            reason = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        // Written last; the loop reads it only after seeing the thread dead.
        reader_exit_reason = reason;
    }

    /** The stream parser for the configured format, publishing into data_sources. */
    private IStreamParser createStreamParser() {
        // Each format publishes into one input observable. GPSWorkerDataSources passes it on from
        // there: sentences through publishNMEA, frames through publishFrame, strings through
        // publishDataString.
        final GPSWorkerDataSources sources = data_sources;
        switch (config_gps.getGPSFormat()) {
            case NMEA: {
                return new NMEAStreamParser(sources.input_nmea);
            }
            case UBX: {
                final UBXStreamParser p = new UBXStreamParser();
                p.setObservable(sources.input_ubx);
                return p;
            }
            case UBX_NMEA: {
                // Binary mixed stream: each frame is tried against the NMEA and UBX frame parsers,
                // and publishFrame decodes the frames.
                final MixedModeBinaryStreamParser p = new MixedModeBinaryStreamParser(Arrays.asList(new NMEAFrameParser(), new UBXParser()));
                p.setObservable(sources.input_frames);
                return p;
            }
            case NVTL_MXD_NMEA: {
                // Frames from the NovAtel binary parser reach only input_frames; publishFrame
                // forwards no type for them.
                final MixedModeBinaryStreamParser p = new MixedModeBinaryStreamParser(Arrays.asList(new NMEAFrameParser(), new NovAtelASCIIParser(), new NovAtelBinaryParser()));
                p.setObservable(sources.input_frames);
                return p;
            }
            case NVTL_ASC_NMEA: {
                // Textual mixed stream: each line is parsed as NMEA, NovAtel ASCII or abbreviated
                // ASCII; publishDataString takes the parsed object.
                final MixedModeTextualStreamParser p = new MixedModeTextualStreamParser(Arrays.asList(new NMEAStringParser(false), new NovAtelASCIIPaser(false), new NovAtelAbbreviatedASCIIPaser()));
                p.setObservable(sources.input_strings);
                return p;
            }
            case XBUS: {
                // Buffering, chunk size, queue limit and full-chunk reading all come from the
                // XSens decoder settings; only the NMEA sentences embedded in the stream are
                // published.
                final XSensStreamParser p = new XSensStreamParser(config_gps.getXSensDecoderUseBuffer(), config_gps.getXSensDecoderChunkSize(),
                        config_gps.getXSensDecoderQueueLimit(), config_gps.getXSensDecoderReadFullChunks());
                p.setPerformValidation(config_gps.getXSensDecoderValidate());
                p.setSentenceObservable(sources.input_nmea);
                return p;
            }
            case APX_GRP: {
                final ApplanixStreamParser p = new ApplanixStreamParser();
                p.setObservable(sources.input_applanix);
                return p;
            }
            default:
                // Any other format gets FakeGPSParser.
                return new nl.zendefen.mms.gpsworker.worker.base.utils.FakeGPSParser();
        }
    }

    /**
     * A timeout ≤ 0 disables the watchdog. Example: with a timeout of 3000 ms and data last seen
     * 3500 ms ago, one warning is logged; once data flows again, the flag resets.
     */
    private void checkInputWatchdog(long now) {
        final int timeout = config_gps.getInputWatchdogDataTimeoutMillis();
        if (timeout <= 0)
            return;
        final long idle = now - sensor_input.getLastDataMillis();
        if (idle <= timeout) {
            watchdog_fired = false;
            return;
        }
        if (watchdog_fired)
            return;
        watchdog_fired = true;
        Logger.warning(logtag, getId() + ": no data from " + getSensorLocation() + " for " + idle + " ms");
        // With auto-restart, interrupting the input ends the reader, and the next tick's
        // onSensorLost and back-off reconnect the sensor.
        if (config_gps.getInputWatchdogAutoRestartEnabled())
            interruptSensorInput();
    }

    /**
     * Reflects sensor_state, so it turns false only once onSensorLost has run, not the moment the
     * reader dies.
     */
    public boolean isSensorConnected() {
        return sensor_state.isConnected();
    }

    // ── Device, commands and corrections ─────────────────────────────

    /** Builds the device for the configured GPSDevice on the current output and sets it up. */
    private void setupDevice() {
        // Without an output stream no device is built, so no setup, no commands and no correction
        // source start on this connection.
        final OutputStream output = getGPSOutputStream();
        if (output == null)
            return;
        final IGPSEndpoint endpoint = new OutputStreamGPSEndpoint(output, false, getId(), getDeviceName());
        final IGPSDevice dev;
        // Applanix gets its own device class; XSensUblox gets a generic device with a passthrough
        // endpoint; every other value gets a generic device with the plain endpoint.
        if (config_gps.getGPSDevice() == GPSDevice.Applanix)
            dev = new ApplanixDevice(endpoint, true, config_gps);
        else if (config_gps.getGPSDevice() == GPSDevice.XSensUblox)
            dev = new GenericGPSDevice(endpoint, new XSensPassthroughGPSEndpoint(endpoint, getId(), "XSens"), true, false);
        else
            dev = new GenericGPSDevice(endpoint, true);
        // Published before setup, so the scheduled-command thread started below finds it as the
        // current device.
        device = dev;

        // Setup steps run in order: pre-timesync, normal, then the XSA entries. An IOException in
        // any of them is logged, and the boot commands are still sent.
        if (config_gps.getDeviceSetupEnabled()) {
            try {
                dev.performPreTimesyncSetup();
                dev.performNormalSetup();
                // The XSA file is only used for XSensUblox and only when the path names an
                // existing file; its binary entries are sent raw in file order.
                if (config_gps.getGPSDevice() == GPSDevice.XSensUblox && new File(config_gps.getXSensXSAPath()).isFile())
                    for (ConfigFileBinaryEntry entry : ConfigFile.fromFile(config_gps.getXSensXSAPath()).getBinaryEntries())
                        dev.getControlEndpoint().sendRaw(entry.getData(), 0, entry.getData().length);
            } catch (IOException e) {
                Logger.error(logtag, getId() + ": device setup failed! " + e);
            }
            sendScheduledCommands(config_gps.getScheduledCommandsOnBoot());
        }
        // Applanix gets the correction source even when device setup is disabled.
        if (config_gps.getGPSDevice() == GPSDevice.Applanix)
            dev.configureRTK(config_gps.getCorrectionSource());

        synchronized (corrections_lock) {
            // A solution started on an earlier connection is pointed at the new device instead of
            // being started again.
            if (rtk_solution != null)
                rtk_solution.setGPSDevice(dev);
            // Only the first connection starts corrections; after that, only restartCorrections
            // starts them.
            if (!corrections_started)
                startCorrections();
        }
    }

    private void closeDevice() {
        final IGPSDevice dev = device;
        // Cleared before anything else, so running command threads (which check device != dev) and
        // sendCorrections stop using the old device.
        device = null;
        if (dev == null)
            return;
        synchronized (corrections_lock) {
            if (rtk_solution != null)
                rtk_solution.setGPSDevice(null);
        }
        try {
            dev.close();
        } catch (Exception e) {
            Logger.warning(logtag, getId() + ": could not close the device! " + e);
        }
    }

    /** Sends the enabled commands to the device in order on a thread of their own, each followed by its delay. */
    private void sendScheduledCommands(List<GPSWorkerConfiguration.ScheduledData> commands) {
        // The list is copied, so later changes to the configuration do not affect a run in
        // progress. Example: A (500 ms delay), B disabled, C sends A, waits 500 ms, then sends C.
        final IGPSDevice dev = device;
        if (dev == null || commands.isEmpty())
            return;
        final List<GPSWorkerConfiguration.ScheduledData> list = new ArrayList<>(commands);
        final Thread thread = new Thread(() -> {
            for (GPSWorkerConfiguration.ScheduledData command : list) {
                // Checked before each command: a stop or a device change ends the run.
                if (stop_requested || device != dev)
                    return;
                // A null enable counts as enabled here, unlike the NMEA outputs.
                if (Boolean.FALSE.equals(command.enable))
                    continue;
                final byte[] data = command.toBytes();
                try {
                    if (data != null)
                        dev.getControlEndpoint().sendRaw(data, 0, data.length);
                    // A null or non-positive delay sends the next command straight away.
                    if (command.delay_millis != null && command.delay_millis > 0)
                        Thread.sleep(command.delay_millis);
                } catch (IOException e) {
                    Logger.error(logtag, getId() + ": could not send command " + command.comment + "! " + e);
                    // The first failed send abandons the remaining commands.
                    return;
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "GPSCommands-" + getId());
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts the correction source named by the configuration, writing into the current device. */
    private void startCorrections() {
        // Callers hold corrections_lock. The flag is set before any check, so an unusable source
        // is not retried on every reconnect.
        corrections_started = true;
        final CorrectionSource source = config_gps.getCorrectionSource();
        final RTKMode mode = source.getRTKMode();
        // Only NTRIP and MQTT modes are started here; for Applanix, the device's configureRTK
        // handles the source.
        if (mode != RTKMode.NTRIP && mode != RTKMode.MQTT)
            return;
        if (source.isProxied()) {
            // Proxied sources are only logged; nothing is started for them.
            Logger.warning(logtag, getId() + ": correction source " + source + " needs an RTK proxy worker, which is not available");
            return;
        }
        if (mode == RTKMode.NTRIP)
            startNTRIP(source.getRTKProtocol());
        else
            startMQTT();
    }

    private void startNTRIP(final RTKFormat format) {
        final NTRIPConfiguration ntrip = config_gps.getActiveNTRIPConfigOrNull();
        // Missing or invalid settings are logged, and no client is created.
        if (ntrip == null || !ntrip.getIsValid()) {
            Logger.error(logtag, getId() + ": NTRIP corrections selected but the NTRIP configuration is incomplete");
            return;
        }
        final NTRIPClient client = new NTRIPClient(ntrip, new NTRIPResponseListener() {
            /** Reconnect count of the connection the caster accepted; before, it sends a header or sourcetable. */
            private volatile long accepted = -1;

            // The current client's reconnect count identifies the connection; 0 while ntrip_client
            // is not yet assigned.
            private long connection() {
                final NTRIPClient current = ntrip_client;
                return current != null ? current.getReconnectCount() : 0;
            }

            @Override
            public void OnNTRIPMessage(byte[] message) {
                // Data is forwarded only on the connection the caster accepted. Example:
                // OnNTRIPConnect on reconnect 2 sets accepted to 2; after a reconnect to 3, bytes
                // are dropped until the next OnNTRIPConnect.
                if (connection() == accepted)
                    sendCorrections(format, message);
            }

            @Override
            public void OnNTRIPError(String errorMessage) {
                Logger.warning(logtag, getId() + ": NTRIP error: " + errorMessage);
            }

            @Override
            public void OnNTRIPInfo(String info) {
                Logger.debug(logtag, getId() + ": NTRIP: " + info);
            }

            @Override
            public void OnNTRIPConnect(String connectMessage) {
                // Marks the current connection as accepted, so its later messages are passed on.
                accepted = connection();
                Logger.info(logtag, getId() + ": NTRIP connected to " + ntrip.getHost() + ": " + connectMessage);
            }
        }, new String[0]);
        // Assigned after construction, so callbacks arriving before this see count 0 and drop
        // their data.
        ntrip_client = client;
        // Only when the caster expects GGA input is each GGA from the receiver sent to the client;
        // the registration is kept so stopCorrections can end it.
        if (ntrip.getRTKInputFormat() == RTKInputFormat.NMEA_GPGGA)
            ntrip_gga_registration = data_sources.observable_src_gga.registerObserverCloseable(gga -> client.sendLocation(gga.toString(true)));
    }

    private void startMQTT() {
        try {
            // The MQTT config is reloaded from its path on every start, so file changes take
            // effect on a restart of corrections.
            final UbloxMQTTConfig mqtt = SerializableBase.load(config_gps.getUbloxMQTTConfigPath(), UbloxMQTTConfig.class);
            // The solution writes into the device current at this point; setupDevice re-points it
            // on later reconnects.
            rtk_solution = new UbloxMQTTRTK(device, mqtt, config_gps.getMQTTRegion());
            Logger.info(logtag, getId() + ": " + rtk_solution.getDisplayName() + " started");
        } catch (Exception e) {
            Logger.error(logtag, getId() + ": could not start u-blox MQTT corrections from " + config_gps.getUbloxMQTTConfigPath() + "! " + e);
        }
    }

    private void sendCorrections(RTKFormat format, byte[] data) {
        final IGPSDevice dev = device;
        // No device or an empty message: nothing is written.
        if (dev == null || data.length == 0)
            return;
        try {
            // The device picks the endpoint for this correction format; a null endpoint means it
            // takes none, and the data is dropped.
            final IGPSEndpoint endpoint = dev.getRTKDataEndpoint(format, 0);
            if (endpoint != null)
                endpoint.sendRaw(data, 0, data.length);
        } catch (IOException e) {
            Logger.warning(logtag, getId() + ": could not write corrections to the device! " + e);
        }
    }

    /**
     * The hub action "ntriptest": tests the selected NTRIP configuration (connection, response,
     * data) on a thread of its own and tells the user the result.
     */
    private IAction createNTRIPTestAction() {
        // Built inline with no data input; executing it only starts a background thread, so the
        // hub call returns at once.
        return new IAction() {
            @Override
            public String getId() {
                return "ntriptest";
            }

            @Override
            public String getDisplayName() {
                return "Test NTRIP connection";
            }

            @Override
            public String getDescription() {
                return "Connects to the selected NTRIP caster and checks that correction data arrives";
            }

            @Override
            public ActionType getType() {
                return ActionType.Default;
            }

            @Override
            public ActionDataFormat getFormat() {
                return null;
            }

            @Override
            public String[] getAllowedUploadExtensions() {
                return new String[0];
            }

            @Override
            public boolean getShouldConfirm() {
                return false;
            }

            @Override
            public void execute(IReadOnlyIndexedCollection<String, Object> data) {
                // The active configuration is read when the action runs, so the test uses the
                // current selection.
                final NTRIPConfiguration ntrip = config_gps.getActiveNTRIPConfigOrNull();
                final Thread thread = new Thread(() -> runNTRIPTest(ntrip), "NTRIPTest-" + getId());
                thread.setDaemon(true);
                thread.start();
            }
        };
    }

    /**
     * Each outcome reaches the user as an info dialog; the tester is closed by try-with-resources,
     * and it is fed the receiver's live GGA.
     */
    private void runNTRIPTest(NTRIPConfiguration ntrip) {
        if (ntrip == null) {
            sendUserInfoDialog("No NTRIP configuration selected", true);
            return;
        }
        try (NTRIPConnectionTester tester = new NTRIPConnectionTester(ntrip, data_sources.observable_src_gga, new NTRIPConnectionTester.Callbacks() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String reason) {
            }

            @Override
            public void onUserMessage(Logger.LogLevel level, SystemStatus status, boolean success, String source, String message) {
                // Tester messages only go to the log; the final result is what the user sees.
                Logger.writeLog(level, logtag, getId() + ": " + message);
            }
        })) {
            final NTRIPConnectionTester.NTRIPConnectionTestResult result = tester.performTest(NTRIP_TEST_MILLIS, NTRIP_TEST_STEP_MILLIS);
            sendUserInfoDialog("NTRIP connection test with " + ntrip.getHost() + ": " + result, true);
        } catch (Exception e) {
            sendUserInfoDialog("NTRIP connection test with " + ntrip.getHost() + " failed: " + e.getMessage(), true);
        }
    }

    /**
     * Every part is reset even when closing one of them fails; clearing corrections_started lets
     * the next start go through.
     */
    private void stopCorrections() {
        synchronized (corrections_lock) {
            try {
                if (ntrip_gga_registration != null)
                    ntrip_gga_registration.close();
            } catch (Exception e) {
                Logger.debug(logtag, getId() + ": " + e);
            }
            ntrip_gga_registration = null;
            if (ntrip_client != null)
                ntrip_client.disconnect();
            ntrip_client = null;
            try {
                if (rtk_solution != null)
                    rtk_solution.close();
            } catch (Exception e) {
                // rtk_solution is still set here, so its name can go into the message.
                Logger.warning(logtag, getId() + ": could not close " + rtk_solution.getDisplayName() + "! " + e);
            }
            rtk_solution = null;
            corrections_started = false;
        }
    }

    /** Applies a changed correction source: stops the running one and starts the new one. */
    private void restartCorrections() {
        // Stops first in any case. Without a device nothing is started; corrections_started is
        // then false, so the next setupDevice starts the new source.
        stopCorrections();
        final IGPSDevice dev = device;
        if (dev == null)
            return;
        // Applanix is reconfigured for the new source before the lock is taken.
        if (config_gps.getGPSDevice() == GPSDevice.Applanix)
            dev.configureRTK(config_gps.getCorrectionSource());
        synchronized (corrections_lock) {
            startCorrections();
        }
    }

    // ── Previews and telemetry ───────────────────────────────────────

    private void sendPreviews(long now) {
        // Read once; nothing is sent while the hub is absent or disconnected.
        final IHub h = hub;
        if (h == null || !h.getIsConnected())
            return;
        try {
            // The general preview depends on the base class's wish and on PREVIEW_INTERVAL_MILLIS.
            if (getShouldSendPreview() && now - last_preview_millis >= PREVIEW_INTERVAL_MILLIS) {
                last_preview_millis = now;
                h.sendPreview(preview.toMap());
            }
            final int smd_interval = config_gps.getMMSSMDPreviewIntervalMillis();
            // An interval ≤ 0 disables SMD previews, and none goes out before a position is known.
            // Example: 200 ms with the 100 ms loop sends on about every second tick.
            if (smd_interval > 0 && now - last_smd_preview_millis >= smd_interval
                    && getTrajectoryState().location_latitude_deg.isSet()) {
                last_smd_preview_millis = now;
                h.sendSMDPreview(buildSMDMessage());
            }
        } catch (Exception e) {
            // A failed send is logged at debug level and retried on a later tick, not counted
            // against the loop.
            Logger.debug(logtag, getId() + ": could not send preview: " + e);
        }
    }

    @Override
    protected boolean requestsDedicatedTelemetryThread() {
        // Telemetry is gathered on its own thread, so the lock-guarded sections below may run
        // while the loop or the reader holds the locks.
        return true;
    }

    @Override
    protected void getTelemetryData(Telemetry telemetry) {
        // The base entries come first; the entries below add to them.
        super.getTelemetryData(telemetry);

        telemetry.addEntry("Sensor", (isSensorConnected() ? "connected at " : "not connected, ") + getSensorLocation(), TELEMETRY_TAB);
        final String gui = sensor_state.getGuiMessage();
        if (gui != null) {
            // A GUI message from sensor_state raises the status to at least Warning and is added
            // as a line.
            telemetry.escalateStatus(SystemStatus.Warning);
            telemetry.appendLine(gui);
        }
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the system locale.
        telemetry.addEntry("Data rate", String.format(Locale.ENGLISH, "%.0f B/s", statistics_bytes.getWindowTimeAveragePerSec(true)), TELEMETRY_TAB);
        telemetry.addEntry("Parse rate", String.format(Locale.ENGLISH, "%.1f/s", statistics_parsed_objects.getWindowTimeAveragePerSec(true)), TELEMETRY_TAB);
        telemetry.addEntry("Parse errors", Long.toString(parse_errors), TELEMETRY_TAB);

        // Fix, satellites and position come from the trajectory state, the same one the distance
        // trigger and SMD use.
        final GPSState state = getTrajectoryState();
        if (state.fix_quality.isSet())
            telemetry.addEntry("Fix quality", state.fix_quality.getValue(), TELEMETRY_TAB);
        if (state.satellite_count.isSet())
            telemetry.addEntry("Satellites", state.satellite_count.getValue(), TELEMETRY_TAB);
        if (state.location_latitude_deg.isSet() && state.location_longitude_deg.isSet())
            telemetry.addEntry("Position", String.format(Locale.ENGLISH, "%.7f, %.7f",
                    state.location_latitude_deg.getValue(), state.location_longitude_deg.getValue()), TELEMETRY_TAB);

        if (zda_updater != null)
            zda_updater.getMMSTelemetry(telemetry, "Timesync");
        // Under the lock, so the client or solution cannot be closed and cleared while it is being
        // read.
        synchronized (corrections_lock) {
            telemetry.addEntry("Correction source", config_gps.getCorrectionSource(), "RTK");
            if (ntrip_client != null)
                telemetry.addEntry("NTRIP connected", ntrip_client.connected(), "RTK");
            if (rtk_solution != null)
                rtk_solution.getTelemetry(telemetry, "RTK");
        }
        // The trigger count is read under distance_lock, since a rebuild may be replacing the
        // trigger.
        synchronized (distance_lock) {
            if (distance_trigger != null)
                telemetry.addEntry("Distance triggers", distance_trigger.getTriggerCount(), "Distance Trigger");
        }
        final String nmea = last_nmea;
        if (nmea != null)
            telemetry.addEntry("Last NMEA", nmea, TELEMETRY_TAB);
    }

    /** No worker of this app polls a ring (PPS) line; the time sync then runs on ZDA alone. */
    public RingPinNotifierBase getRingPinNotifier() {
        return null;
    }

    public GPSState getNonFusedState() {
        return state_nonfused;
    }

    public GPSState getSensorFusedState() {
        return state_fused;
    }

    // ── Recording ────────────────────────────────────────────────────

    @Override
    protected RecordingType getRecordingType() {
        return RecordingType.GPS;
    }

    @Override
    protected String getDefaultCorrectionType() {
        // Correction type returned to RecordingWorkerBase for GPS recordings.
        return "ins";
    }

    @Override
    protected Recording createRecording(RecordingParameters parameters) throws IOException {
        // The recording gets the configuration and device name; its folder layout is up to
        // GPSWorkerRecording.
        return new GPSWorkerRecording(parameters, config_gps, getDeviceName());
    }

    @Override
    protected void startRecordingInternal(Recording recording) throws Exception {
        // Pre-record setup runs only with a device and device setup enabled, before the files
        // start tapping the data.
        final IGPSDevice dev = device;
        if (dev != null && config_gps.getDeviceSetupEnabled())
            dev.performPreRecordSetup();
        // The files tap the multiplexer for raw bytes and data_sources for parsed messages;
        // createRecordingFiles lets subclasses supply their own.
        recording_files = createRecordingFiles(config_gps, (GPSWorkerRecording) recording, input_multiplexer, data_sources);
        Logger.info(logtag, getId() + ": recording into " + recording.getRecordingFolderPath());
    }

    @Override
    protected void stopRecordingInternal(Recording recording) {
        // Files are closed before the device finalize, so nothing the finalize triggers lands in
        // them.
        closeRecordingFiles();
        final IGPSDevice dev = device;
        if (dev != null && config_gps.getDeviceSetupEnabled()) {
            try {
                dev.performPostRecordFinalize();
            } catch (IOException e) {
                Logger.error(logtag, getId() + ": device finalize after recording failed! " + e);
            }
        }
    }

    private void closeRecordingFiles() {
        final GPSWorkerRecordingFiles files = recording_files;
        // Cleared before closing, so getCurrentRecordingFiles no longer returns files that are
        // being closed.
        recording_files = null;
        if (files != null) {
            try {
                files.close();
            } catch (Exception e) {
                Logger.error(logtag, getId() + ": could not close the recording files! " + e);
            }
        }
    }

    /**
     * Override point for subclasses that record extra files; the default writes the standard set.
     */
    protected GPSWorkerRecordingFiles createRecordingFiles(GPSWorkerConfiguration configuration, GPSWorkerRecording recording,
            InputStreamMultiplexer multiplexer, GPSWorkerDataSources sources) throws Exception {
        return new GPSWorkerRecordingFiles(configuration, recording, multiplexer, sources);
    }

    /** The files of the running recording, or null. */
    public GPSWorkerRecordingFiles getCurrentRecordingFiles() {
        return recording_files;
    }

    // ── IWorker ──────────────────────────────────────────────────────

    @Override
    public String getSubType() {
        return "gps";
    }

    @Override
    public String getStreamType() {
        return "gps";
    }

    @Override
    public void pushLightSensorData(LightSensorData data) {
        // A GPS worker has no use for light sensor data.
    }

    /** Takes an NMEA sentence from the hub as if the receiver had sent it. */
    @Override
    public void pushNMEAData(String sentence_including_header) throws Exception {
        // The trimmed sentence goes through the same observers as receiver data, so state,
        // preview, NMEA outputs and recording files all see it. A parse failure is thrown back to
        // the caller.
        data_sources.publishNMEA(NMEAMessage.parse(sentence_including_header.trim(), false));
    }

    @Override
    public void stop() {
        // Set before super.stop, so the reader and the loop already see the stop while the base
        // class shuts down.
        stop_requested = true;
        try {
            super.stop();
        } catch (Exception e) {
            Logger.error(logtag, getId() + ": stop failed! " + e);
        }
        final IStreamParser streamParser = parser;
        // Asking the parser to stop and unblocking the input lets the reader end without waiting
        // for more data.
        if (streamParser != null)
            streamParser.requestStop();
        interruptSensorInput();
    }

    @Override
    public void deinit() {
        // Order: stop the reader and wait for it, then close files, corrections, NMEA outputs, the
        // distance trigger, the time sync and the device, and finally detach the input.
        stop_requested = true;
        try {
            super.deinit();
        } catch (Exception e) {
            Logger.error(logtag, getId() + ": deinit failed! " + e);
        }
        final IStreamParser streamParser = parser;
        if (streamParser != null)
            streamParser.requestStop();
        interruptSensorInput();
        final Thread reader = reader_thread;
        if (reader != null) {
            try {
                // Bounded wait; after READER_JOIN_MILLIS teardown goes on even if the reader is
                // still blocked.
                reader.join(READER_JOIN_MILLIS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and goes on with teardown.
                Thread.currentThread().interrupt();
            }
        }
        // Closed after the reader has stopped, so no more bytes or messages arrive in files being
        // closed.
        closeRecordingFiles();
        stopCorrections();
        // Every slot is stopped; stopNMEAOutput ignores slots that are already empty.
        for (int i = 0; i < nmea_output_sinks.length; i++)
            stopNMEAOutput(i);
        synchronized (distance_lock) {
            closeDistanceTriggerOutputs();
            distance_trigger = null;
        }
        if (zda_updater != null) {
            try {
                // Detaches the time sync from this worker; an exception is logged only.
                zda_updater.setWorker(null);
            } catch (Exception e) {
                Logger.debug(logtag, getId() + ": " + e);
            }
        }
        closeDevice();
        // Reads after this return -1, so a reader that outlived the join ends at the next read.
        sensor_input.detach();
    }

    // ── Nested types ─────────────────────────────────────────────────

    /**
     * The sensor's current input stream behind one stable stream: reconnects swap the source, and
     * the multiplexer (and the recording's raw file on it) stays the same. Notes end of stream and
     * the time of the last data for the watchdog; it never closes the source.
     */
    private static final class SensorInput extends InputStream {
        /**
         * Swapped by the loop thread and read by the reader thread, hence volatile; the source
         * itself is never closed here.
         */
        private volatile InputStream source;
        private volatile boolean end_of_stream;
        private volatile long last_data_millis;

        void attach(InputStream in) {
            // The flag and timestamp are reset before the source is set, so the new connection
            // neither inherits an old end of stream nor trips the watchdog at once.
            end_of_stream = false;
            last_data_millis = System.currentTimeMillis();
            source = in;
        }

        void detach() {
            // Later reads find no source and report end of stream.
            source = null;
        }

        boolean isEndOfStream() {
            return end_of_stream;
        }

        long getLastDataMillis() {
            return last_data_millis;
        }

        @Override
        public int read() throws IOException {
            final InputStream in = source;
            // No source means end of stream; any byte read refreshes the watchdog time.
            final int b = in != null ? in.read() : -1;
            if (b < 0)
                end_of_stream = true;
            else
                last_data_millis = System.currentTimeMillis();
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            final InputStream in = source;
            // A read of 0 bytes neither ends the stream nor counts as data for the watchdog.
            final int n = in != null ? in.read(buffer, offset, length) : -1;
            if (n < 0)
                end_of_stream = true;
            else if (n > 0)
                last_data_millis = System.currentTimeMillis();
            return n;
        }
    }

    /**
     * The parsed receiver data, one observable per message type. The stream parsers publish into
     * the input observables; everything is passed on by type from there.
     */
    public static class GPSWorkerDataSources {
        /**
         * The input observables are package-private: stream parsers in this package publish into
         * them, and outside code subscribes to the observable_src_ ones.
         */
        final SimpleObservable<NMEAMessage> input_nmea = new SimpleObservable<>();
        final SimpleObservable<IFrame> input_frames = new SimpleObservable<>();
        final SimpleObservable<IDataString> input_strings = new SimpleObservable<>();
        final SimpleObservable<UBXFrame> input_ubx = new SimpleObservable<>();
        final SimpleObservable<ApplanixFrame> input_applanix = new SimpleObservable<>();

        public final SimpleObservable<NMEAMessage> observable_src_nmea = new SimpleObservable<>();
        public final SimpleObservable<GGAMessage> observable_src_gga = new SimpleObservable<>();
        public final SimpleObservable<RMCMessage> observable_src_rmc = new SimpleObservable<>();
        public final SimpleObservable<ZDAMessage> observable_src_zda = new SimpleObservable<>();
        public final SimpleObservable<NFMessage> observable_src_nf = new SimpleObservable<>();
        public final SimpleObservable<SFMessage> observable_src_sf = new SimpleObservable<>();
        public final SimpleObservable<PRDIDMessage> observable_src_prdid = new SimpleObservable<>();
        public final SimpleObservable<PASHRMessage> observable_src_pashr = new SimpleObservable<>();
        public final SimpleObservable<NovatelASCIIMessage> observable_src_nvascii = new SimpleObservable<>();
        public final SimpleObservable<BESTPOSAMessage> observable_src_nvascii_bpa = new SimpleObservable<>();
        public final SimpleObservable<INSPVAXMessage> observable_src_nvascii_inspvax = new SimpleObservable<>();
        public final SimpleObservable<INSATTAMessage> observable_src_nvascii_insatta = new SimpleObservable<>();
        public final SimpleObservable<UBXFrame> observable_src_ubx = new SimpleObservable<>();
        public final SimpleObservable<ApplanixFrame> observable_src_applanix = new SimpleObservable<>();
        public final SimpleObservable<VehicleNavigationSolution> observable_src_apx_navigation = new SimpleObservable<>();
        public final SimpleObservable<NavigationPerformance> observable_src_apx_performance = new SimpleObservable<>();
        public final SimpleObservable<PrimaryGNSSStatus> observable_src_apx_gnss_status = new SimpleObservable<>();

        /**
         * Connects each input to its dispatcher; UBX frames go straight to observable_src_ubx.
         */
        GPSWorkerDataSources() {
            input_nmea.registerObserver(this::publishNMEA);
            input_ubx.registerObserver(observable_src_ubx::notifyObservers);
            input_applanix.registerObserver(this::publishApplanix);
            input_strings.registerObserver(this::publishDataString);
            input_frames.registerObserver(this::publishFrame);
        }

        /** Passes a sentence on to the NMEA observable and to the one of its type. */
        public void publishNMEA(NMEAMessage msg) {
            // The general observable is notified first, then at most one typed one; types not
            // listed reach only observable_src_nmea.
            observable_src_nmea.notifyObservers(msg);
            if (msg instanceof GGAMessage)
                observable_src_gga.notifyObservers((GGAMessage) msg);
            else if (msg instanceof RMCMessage)
                observable_src_rmc.notifyObservers((RMCMessage) msg);
            else if (msg instanceof ZDAMessage)
                observable_src_zda.notifyObservers((ZDAMessage) msg);
            else if (msg instanceof NFMessage)
                observable_src_nf.notifyObservers((NFMessage) msg);
            else if (msg instanceof SFMessage)
                observable_src_sf.notifyObservers((SFMessage) msg);
            else if (msg instanceof PRDIDMessage)
                observable_src_prdid.notifyObservers((PRDIDMessage) msg);
            else if (msg instanceof PASHRMessage)
                observable_src_pashr.notifyObservers((PASHRMessage) msg);
        }

        private void publishNovAtel(NovatelASCIIMessage msg) {
            // Same pattern as publishNMEA: the general NovAtel observable first, then at most one
            // typed one.
            observable_src_nvascii.notifyObservers(msg);
            if (msg instanceof BESTPOSAMessage)
                observable_src_nvascii_bpa.notifyObservers((BESTPOSAMessage) msg);
            else if (msg instanceof INSPVAXMessage)
                observable_src_nvascii_inspvax.notifyObservers((INSPVAXMessage) msg);
            else if (msg instanceof INSATTAMessage)
                observable_src_nvascii_insatta.notifyObservers((INSATTAMessage) msg);
        }

        private void publishDataString(IDataString str) {
            // Only NMEA and NovAtel ASCII parsed objects are published; any other string is
            // dropped.
            final Object parsed = str.getParsedObject();
            if (parsed instanceof NMEAMessage)
                publishNMEA((NMEAMessage) parsed);
            else if (parsed instanceof NovatelASCIIMessage)
                publishNovAtel((NovatelASCIIMessage) parsed);
        }

        private void publishFrame(IFrame frame) {
            try {
                // NMEA and NovAtel ASCII frames are decoded, trimmed and parsed here; frames of
                // any other type reach no observable.
                if (frame instanceof NMEAFrame)
                    publishNMEA(NMEAMessage.parse(((NMEAFrame) frame).decodeString().trim(), false));
                else if (frame instanceof NovatelASCIIFrame)
                    publishNovAtel(NovatelASCIIMessage.parse(((NovatelASCIIFrame) frame).getASCII().trim(), false));
                else if (frame instanceof UBXFrame)
                    observable_src_ubx.notifyObservers((UBXFrame) frame);
                else if (frame instanceof ApplanixFrame)
                    publishApplanix((ApplanixFrame) frame);
            } catch (FrameParserException e) {
                // A frame that fails to decode is logged and dropped; the parser and later frames
                // go on normally.
                Logger.debug(logtag, "Unusable frame " + frame.getFrameType() + ": " + e.getMessage());
            }
        }

        private void publishApplanix(ApplanixFrame frame) {
            // Every Applanix frame reaches the general observable; only groups are decoded
            // further.
            observable_src_applanix.notifyObservers(frame);
            if (!frame.isGroup())
                return;
            try {
                // Group 1 becomes a VehicleNavigationSolution, 2 NavigationPerformance and 3
                // PrimaryGNSSStatus; other group ids are not decoded.
                switch (frame.getId()) {
                    case 1:
                        observable_src_apx_navigation.notifyObservers(new VehicleNavigationSolution(frame));
                        break;
                    case 2:
                        observable_src_apx_performance.notifyObservers(new NavigationPerformance(frame));
                        break;
                    case 3:
                        observable_src_apx_gnss_status.notifyObservers(new PrimaryGNSSStatus(frame));
                        break;
                    default:
                        break;
                }
            } catch (FrameParserException e) {
                Logger.debug(logtag, "Unusable Applanix group " + frame.getId() + ": " + e.getMessage());
            }
        }

        /**
         * Subscribes an NMEA observer to one sentence kind; null when there is no source for it.
         */
        public AutoCloseable registerNMEAObserver(WellknownSentence sentence, IObserver<NMEAMessage> observer) {
            // Only GGA, RMC, ZDA, NF and SF have a source here; for any other sentence the caller
            // gets null and must handle it.
            switch (sentence) {
                case GGA:
                    return forward(observable_src_gga, observer);
                case RMC:
                    return forward(observable_src_rmc, observer);
                case ZDA:
                    return forward(observable_src_zda, observer);
                case NF:
                    return forward(observable_src_nf, observer);
                case SF:
                    return forward(observable_src_sf, observer);
                default:
                    return null;
            }
        }

        private static <T extends NMEAMessage> AutoCloseable forward(SimpleObservable<T> source, IObserver<NMEAMessage> observer) {
            // Adapts a typed observable to an NMEAMessage observer and passes notifyDone through;
            // closing the returned handle ends the subscription.
            return source.registerObserverCloseable(new IObserver<T>() {
                @Override
                public void notify(T msg) {
                    observer.notify(msg);
                }

                @Override
                public void notifyDone() {
                    observer.notifyDone();
                }
            });
        }
    }
}
