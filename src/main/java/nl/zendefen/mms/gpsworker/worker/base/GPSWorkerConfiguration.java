/*
 * Holds the settings for a GPS worker as mutable fields with defaults, most of them boxed so that
 * a missing value can be null. Some getters replace a null field with a default or a new object,
 * while others unbox it directly and would throw NullPointerException. The constructor adds two
 * NTRIP entries, one disabled NMEA output and, on Android, the output sync flags. The device
 * preset methods (u-blox, XSens, NovAtel, Applanix) each overwrite a group of fields at once, and
 * the XSens one also appends a fixed sequence of ScheduledData boot commands. ScheduledData turns
 * its text payload into bytes according to its data_type.
 */
package nl.zendefen.mms.gpsworker.worker.base;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.API;
import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.novatel.configuration.NovAtelInitialSetup;
import nl.zendefen.core.gps.ntrip.NTRIPConfiguration;
import nl.zendefen.core.gps.ntrip.novatel.WellknownMountPoint;
import nl.zendefen.core.gps.ubx.configuration.UbloxDeviceConfig;
import nl.zendefen.core.gps.ubx.mqtt.UbloxMQTTRegion;
import nl.zendefen.core.io.enums.AutoFlushMode;
import nl.zendefen.core.io.ioal.OutputOptions;
import nl.zendefen.core.nmea.enums.WellknownSentence;
import nl.zendefen.core.nmea.enums.WellknownTalker;
import nl.zendefen.core.utils.Hex;
import nl.zendefen.core.utils.filesystem.DefaultPaths;
import nl.zendefen.mms.gpsworker.nmeasink.NMEAOutputOptions;
import nl.zendefen.mms.gpsworker.worker.base.distancetrigger.DistanceTriggerConfig;
import nl.zendefen.mms.gpsworker.worker.enums.CorrectionSource;
import nl.zendefen.mms.gpsworker.worker.enums.GPSDevice;
import nl.zendefen.mms.gpsworker.worker.enums.GPSFormat;
import nl.zendefen.mms.gpsworker.worker.enums.LogFileLineInterval;
import nl.zendefen.mms.gpsworker.worker.enums.TrajectorySource;
import nl.zendefen.mms.workers.RecordingWorkerConfig;

/**
 * The configuration for a {@link GPSWorker}.
 */
public class GPSWorkerConfiguration extends RecordingWorkerConfig
{
    /** The logging tag for when using Logger. */
    private static final String logtag = "GPSWorkerConfiguration";

    /** The appendix to append to the log filename. */
    private String logAppendix;

    /** The source for trajectory data. */
    private TrajectorySource trajectorySource;

    /** If u-blox configuration files such as on-board or flash configuration can be saved to a file. */
    private Boolean allow_publish_ublox_config = true;

    /** The interval for which GGA information will always be published to the SMD client. */
    private Integer mms_smd_preview_interval_millis = 1000;

    /** The interval at which the previously GGA or RMC message will be send, even if they are invalid. */
    private Integer nmea_artificial_gga_interval_millis = -1;

    /** The GPS data format. */
    private GPSFormat gpsFormat = GPSFormat.NMEA;

    /** The GPS device. */
    private GPSDevice gpsDevice = GPSDevice.Other;

    /** The configuration for the {@link NovAtel NovAtel}. */
    private NovAtelInitialSetup novatelConfig;

    /** The scheduled commands to execute on boot or connect. */
    private final ArrayList<ScheduledData> gps_device_commands_on_start = new ArrayList<>();

    /** The scheduled commands to execute after NMEA system time synchronization. */
    private final ArrayList<ScheduledData> gps_device_commands_after_timesync = new ArrayList<>();

    /** The source for correction data. */
    private CorrectionSource correctionSource = CorrectionSource.SBAS;

    /** If raw data packets should be saved for debugging. */
    private Boolean saveRaw = false;

    /** If non-NMEA formats should also be logged in the MMS text log format, used for importing debug logs. */
    private Boolean saveBundledDocumentation = true;

    /** If debug NMEA data should be logged despite log level. */
    private Boolean debug_log_nmea = false;

    /** If debug NMEA data should be logged in hex format despite log level. */
    private Boolean debug_log_hex = false;

    /** If all received and transmitted md should be send as NMEA telemetry to the server. */
    private Boolean debug_telem_nmea = false;

    /**
     * Decoder tuning options for XSens input, exposed only through the getXSens… and setXSens…
     * accessors below. All are boxed, and their primitive getters unbox them, so a null stored in
     * any of them throws NullPointerException on read.
     */
    private Boolean xsens_mms_debug = false;
    /**
     * Off by default; read through getXSensDecoderUseBuffer.
     */
    private Boolean xsens_decoder_use_buffer = false;
    /**
     * On by default; read through getXSensDecoderReadFullChunks.
     */
    private Boolean xsens_decoder_read_full_chunks = true;
    /**
     * On by default; read through getXSensDecoderValidate.
     */
    private Boolean xsens_decoder_validate = true;
    /**
     * Defaults to 64. setXSensDecoderChunkSize stores any int without a range check, so zero or
     * negative values are accepted here.
     */
    private Integer xsens_decoder_chunk_size = 64;
    /**
     * Defaults to 4096. Like the chunk size, it is stored without any range check.
     */
    private Integer xsens_decoder_queue_limit = 4096;

    /** If all received and transmitted md should be send as hex telemetry to the server. */
    private Boolean debug_telem_hex = false;

    /** If raw MMS message packet telemetry should be added to {@link GPSWorker#addRawPacketTelemetry}. */
    private Boolean debug_telem_rawpkt = false;

    /** The configuration for the distance trigger producer. */
    private DistanceTriggerConfig distance_trigger = new DistanceTriggerConfig();

    /** The path to the url or file with the ublox mqtt configuration. */
    private String ubloxMqttConfigPath = DefaultPaths.getSettingFile("ublox.json");

    /** The configuration for a u-blox receiver. */
    private UbloxDeviceConfig ubloxConfig = new UbloxDeviceConfig();

    /** The path to the XSens XSA file. */
    private String xsensXSAPath = DefaultPaths.getSettingFile("xsens.xsa");

    /** The list of all output targets for converted NMEA data. */
    private ArrayList<NMEAOutputOptions> nmea_outputs = new ArrayList<>();

    /** The minimum artificial system time synchronization synchronization count. */
    private Integer nmea_systimesync_min_syncs = 30;

    /** The maximum allowed time difference with GPS time when setting the system time. */
    private Double nmea_systimesync_max_deviation_secs = 0.04;

    /** If developer options should be enabled. */
    private Boolean debug_enable_developer_options = false;

    /** The list of configurations for NTRIP correction data sources. */
    private final ArrayList<NTRIPConfiguration> ntrip_configurations = new ArrayList<>();

    /** The selected NTRIP configuration index. */
    private Integer ntrip_index = 0;

    /** The settings for additional raw TCP data sources. */
    private HashMap<String, String> tcp_extra_logs = new HashMap<>();

    /** The MQTT configuration region. */
    private UbloxMQTTRegion mqttRegion = UbloxMQTTRegion.Europe;

    /** The minimum interval between writes to the GPS log. */
    private LogFileLineInterval gps_file_interval = LogFileLineInterval.MS1000;

    /** The minimum interval between writes to the DAT log. */
    private LogFileLineInterval dat_file_interval = LogFileLineInterval.MS1000;

    /** The minimum interval between writes to the NMEA log. */
    private LogFileLineInterval nmea_file_interval = LogFileLineInterval.MS1000;

    /** The default talker id to substitute when the talker id in a sentence is unknown. */
    private WellknownTalker defaultTalker = WellknownTalker.GP;

    /** Whether to monitor the ring pin state in order to trigger time synchronization. */
    private Boolean serial_ring_pin_notifier_enable = getDeviceSetupEnabled();

    /** Which state of the ring pin will trigger a time synchronization: either false=low or true=high. */
    private Boolean serial_ring_pin_trigger_condition = false;

    /** If device setup operations such as system time synchronization and on device command execution are enabled. */
    private Boolean gps_device_setup_enabled = true;

    /** The time to sleep after detecting a ring signal before correlating time. */
    private Integer serial_ring_pin_sleep_millis = 800;

    /** The amount of time to subtract from the receive time when synchronizing after a ring pin trigger. */
    private Long serial_ring_pin_time_subtract_nanos = 5000000L;

    /** If the system time should be synchronized using NMEA sources. */
    private Boolean nmea_systimesync_enable = getDeviceSetupEnabled();

    /** If the system time synchronization should only validate that the TOS time is within range. */
    private Boolean nmea_systimesync_validate_tos_only = getDeviceSetupEnabled();

    /** If applications should be killed until the system time synchronization has found at least one PPS. */
    private Boolean nmea_systimesync_kill_apps = getDeviceSetupEnabled();

    /** Whether to append a checksum to the text log file or not. */
    private Boolean recording_text_append_checksum = getDeviceSetupEnabled();

    /** Whether the NovAtel TerraStar status telemetry needs BESTPOS. */
    private Boolean novatel_telem_tstar_needbestpos = false;

    /** The time without any bytes received from the device before the InputWatchdog times out. */
    private Integer input_watchdog_timeout_millis = 10000;

    /** Whether the {@link AbstractInputOutputPortWorker.InputWatchdog InputWatchdog} should restart when a timeout occurs. */
    private Boolean input_watchdog_restart_on_timeout = false;

    /**
     * Computed by getDeviceSetupEnabled while field initializers run. gps_device_setup_enabled is
     * declared earlier but its initializer has not run yet, so it is still null at that moment,
     * and null counts as enabled. This field, and the others initialized the same way, therefore
     * start as true.
     */
    private Boolean output_autoflush_enable = getDeviceSetupEnabled();
    /**
     * Off by default. The constructor turns this flag and output_autosync_dataonly on only when
     * API.runningOnAndroid() reports Android.
     */
    private Boolean output_autosync_enable = false;
    /**
     * Off by default; set together with output_autosync_enable in the constructor when running on
     * Android.
     */
    private Boolean output_autosync_dataonly = false;
    /**
     * Paired with output_autoflush_threshold. setAutoFlushMode stores null without a fallback, so
     * getAutoFlushMode can return null.
     */
    private AutoFlushMode output_autoflush_mode = AutoFlushMode.TimeBased;

    /**
     * Defaults to 300000. The class does not fix its unit, and getAutoFlushThreshold unboxes it,
     * so a null value throws on read.
     */
    private Long output_autoflush_threshold = 300000L;

    /** The type of GPS worker. */
    private GPSWorkerType worker_type;

    /** The default number of configurations for NTRIP correction data sources. */
    private static final int DEFAULT_NTRIP_CONFIG_COUNT = 2;

    /**
     * Creates a new GPSWorkerConfiguration instance using the default values.
     */
    public GPSWorkerConfiguration()
    {
        // The superclass is built first, then this class's field initializers run, and only then
        // the statements below. Every field default above is already in place when this body
        // starts.
        super();
        // getType as declared in this class returns worker_type itself, so this assignment leaves
        // the field at its current value (null) unless a subclass overrides getType.
        worker_type = getType();
        setCorrectionType("ins");

        // Counter for the default NTRIP entries; it is pre-incremented inside the loop, which
        // makes the generated names 1-based.
        int id_counter = 0;
        // Runs DEFAULT_NTRIP_CONFIG_COUNT times. With the count of 2, the loop produces exactly
        // two entries, at indexes 0 and 1.
        while (id_counter < DEFAULT_NTRIP_CONFIG_COUNT)
        {
            // Each entry gets port 2101 and null for its first and second arguments. ++id_counter
            // makes the names NTRIP1 and NTRIP2 rather than NTRIP0 and NTRIP1.
            ntrip_configurations.add(new NTRIPConfiguration(null, 2101, null, "NTRIP" + Integer.toString(++id_counter)));
        }

        // Insert an NMEA output
        nmea_outputs.add(new NMEAOutputOptions(
                new OutputOptions(OutputOptions.OutputType.Udp, "192.168.1.201:10110"),
                true, 0L, WellknownSentence.RMC));
        // The default output is added but switched off, so a new configuration lists an editable
        // entry that sends nothing until enable is set. This relies on it being the only element,
        // at index 0.
        nmea_outputs.get(0).enable = false;

        // Only on Android are both sync flags switched on. Elsewhere they keep their false
        // defaults.
        if (API.runningOnAndroid())
        {
            // Goes through the setters, which write the same fields the initializers already set,
            // so the Android values replace the false defaults.
            this.setOutputAutoSyncEnable(true);
            this.setOutputAutoSyncDataOnly(true);
        }
    }

    /**
     * Returns the list of generic NMEA output initialization parameters. To filter output sentences, see {@link
     * NMEAOutputOptions#sentences}. Not to be confused with {@link #getGPSFormat()}, which indicates the format output by the GPS device.
     *
     * @return The list of {@link NMEAOutputOptions OutputOptions}
     */
    public List<NMEAOutputOptions> getNMEAOutputs()
    {
        // A null list is replaced with an empty one and stored back. Every later call then returns
        // the same instance, and callers can add outputs to it directly.
        if (nmea_outputs == null)
        {
            nmea_outputs = new ArrayList<>();
        }
        // Returns the live list rather than a copy, so changes made by the caller change this
        // configuration.
        return nmea_outputs;
    }

    /**
     * Gets the index of the selected NTRIP correction data source configuration.
     *
     * @return The index
     */
    public int getNTRIPSelector()
    {
        // Unboxes ntrip_index, so a null stored value throws NullPointerException here.
        return ntrip_index;
    }

    /**
     * Sets the index of the selected NTRIP correction data source configuration.
     *
     * @param index The index to set
     */
    public void setNTRIPSelector(int index)
    {
        // No range check is done here. An index outside the list, such as -1, is accepted and only
        // makes getActiveNTRIPConfigOrNull return null.
        ntrip_index = index;
    }

    /**
     * Returns the {@link NTRIPConfiguration} that is currently active. If none is active, null is returned.
     *
     * @return The {@link NTRIPConfiguration}, or null
     */
    public NTRIPConfiguration getActiveNTRIPConfigOrNull()
    {
        // Example with the two default entries: index 0 gives NTRIP1 and index 1 gives NTRIP2,
        // while 2 or -1 return null instead of throwing IndexOutOfBoundsException.
        if (ntrip_index < 0 || ntrip_index >= ntrip_configurations.size())
        {
            return null;
        }

        // Returns the stored entry itself, so changes to it change this configuration.
        return ntrip_configurations.get(ntrip_index);
    }

    /**
     * Gets the default talker id to substitute when the talker id in a sentence is unknown.
     *
     * @return The {@link WellknownTalker Talker}
     */
    public WellknownTalker getDefaultTalker()
    {
        // A null talker is restored to GP and stored, so this getter never returns null.
        if (defaultTalker == null)
        {
            defaultTalker = WellknownTalker.GP;
        }
        return defaultTalker;
    }

    /**
     * Sets the default talker id to substitute when the talker id in a sentence is unknown.
     *
     * @param talker The {@link WellknownTalker Talker}
     */
    public void setDefaultTalker(WellknownTalker talker)
    {
        // Rejects null with NullPointerException, unlike most setters here, which map null to a
        // default value.
        defaultTalker = Objects.requireNonNull(talker);
    }

    /**
     * Sets the GPS device and format.
     *
     * @param gpsFormat The format to set
     */
    public void setGPSFormat(GPSFormat gpsFormat)
    {
        // A null format is rejected with IllegalArgumentException. This is why getGPSFormat needs
        // no null fallback as long as the field is only written through this setter.
        if (gpsFormat == null)
        {
            throw new IllegalArgumentException("Cannot set null GPS mode!");
        }

        this.gpsFormat = gpsFormat;
    }

    /**
     * Gets the {@link CorrectionSource}.
     *
     * @return The source
     */
    public CorrectionSource getCorrectionSource()
    {
        // Null is read as None, even though the field starts at SBAS. setCorrectionSource stores
        // null without a check, so this is where a cleared value becomes None.
        return this.correctionSource == null
               ? CorrectionSource.None
               : this.correctionSource;
    }

    /**
     * Returns whether raw data packets should be saved for debugging.
     *
     * @return If raw data should be saved
     */
    public boolean getSaveRaw()
    {
        // Unboxes directly. Unlike getSaveBundledDocumentation, there is no null fallback, so a
        // null field throws NullPointerException.
        return this.saveRaw;
    }

    /**
     * Sets whether raw data packets should be saved for debugging.
     *
     * @param saveRaw If raw data should be saved
     */
    public void setSaveRaw(boolean saveRaw)
    {
        this.saveRaw = saveRaw;
    }

    /**
     * Returns whether non-NMEA formats should also be logged in the MMS text log format, used for importing debug logs.
     *
     * @return If additional formats should be logged in text log files
     */
    public boolean getSaveBundledDocumentation()
    {
        // Null is read as true, which matches the field's own default. A missing value therefore
        // behaves like an untouched one.
        return this.saveBundledDocumentation == null
               ? true
               : this.saveBundledDocumentation;
    }

    /**
     * Sets if non-NMEA formats should also be logged in the MMS text log format, used for importing debug logs.
     *
     * @param value If additional formats should be logged
     */
    public void setSaveBundledDocumentation(boolean value)
    {
        this.saveBundledDocumentation = value;
    }

    /**
     * Gets whether all NMEA data should be logged despite log level
     *
     * @return If all NMEA data should be logged
     */
    public boolean getLogNMEA()
    {
        // Unboxes without a fallback, so a null field throws NullPointerException.
        return this.debug_log_nmea;
    }

    /**
     * Sets whether all NMEA data should be logged despite log level
     *
     * @param value If all NMEA data should be logged
     */
    public void setLogNMEA(boolean value)
    {
        this.debug_log_nmea = value;
    }

    /**
     * Gets whether all NMEA data should be logged in hex format despite log level
     *
     * @return If all NMEA data should be logged as hex data
     */
    public boolean getLogHex()
    {
        return this.debug_log_hex;
    }

    /**
     * Sets whether all NMEA data should be logged in hex format despite log level
     *
     * @param value If all NMEA data should be logged as hex data
     */
    public void setLogHex(boolean value)
    {
        this.debug_log_hex = value;
    }

    /**
     * Gets the source for trajectory data.
     *
     * @return The trajectory source
     */
    public TrajectorySource getTrajectorySource()
    {
        // Null is read as None, matching what setTrajectorySource stores for a null argument.
        return this.trajectorySource == null
               ? TrajectorySource.None
               : this.trajectorySource;
    }

    /**
     * Sets the source for trajectory data.
     *
     * @param source The trajectory source
     */
    public void setTrajectorySource(TrajectorySource source)
    {
        // A null source is stored as None, so after this call the field is never null.
        this.trajectorySource = (source == null) ? TrajectorySource.None : source;
    }

    /**
     * Sets the interval between writes to the GPS log.
     *
     * @param intervalMS The interval
     */
    public void setGPSFileMinIntervalMillis(LogFileLineInterval intervalMS)
    {
        // Null becomes DISABLED rather than the MS1000 default. The getter returns the stored
        // value unchanged.
        this.gps_file_interval = (intervalMS == null) ? LogFileLineInterval.DISABLED : intervalMS;
    }

    /**
     * Sets the interval between writes to the DAT log.
     *
     * @param intervalMS The interval
     */
    public void setDATFileMinIntervalMillis(LogFileLineInterval intervalMS)
    {
        // Same mapping as the GPS log: null is stored as DISABLED.
        this.dat_file_interval = (intervalMS == null) ? LogFileLineInterval.DISABLED : intervalMS;
    }

    /**
     * Sets the interval between writes to the NMEA log.
     *
     * @param intervalMS The interval
     */
    public void setNMEAFileMinIntervalMillis(LogFileLineInterval intervalMS)
    {
        // Same mapping as the GPS log: null is stored as DISABLED.
        this.nmea_file_interval = (intervalMS == null) ? LogFileLineInterval.DISABLED : intervalMS;
    }

    /**
     * Gets the GPS device used.
     *
     * @return The GPSDevice
     */
    public GPSDevice getGPSDevice()
    {
        // Null is read as Other, which matches both the field default and what setGPSDevice stores
        // for null.
        return this.gpsDevice == null
               ? GPSDevice.Other
               : this.gpsDevice;
    }

    /**
     * Sets the GPS device used.
     *
     * @param device The GPSDevice
     */
    public void setGPSDevice(GPSDevice device)
    {
        // Stores Other for null, so the field and the getter agree.
        this.gpsDevice = (device == null) ? GPSDevice.Other : device;
    }

    /**
     * Gets the {@link UbloxDeviceConfig u-blox configuration} to use.
     *
     * @return The configuration
     */
    public UbloxDeviceConfig getUbloxConfig()
    {
        // A missing u-blox config is replaced with a new default instance and stored, so repeated
        // calls return the same object.
        if (this.ubloxConfig == null)
        {
            this.ubloxConfig = new UbloxDeviceConfig();
        }
        return this.ubloxConfig;
    }

    /**
     * Gets if raw MMS message packet telemetry should be added to {@link GPSWorker#addRawPacketTelemetry}.
     *
     * @return If raw packets are added to the queue or not
     */
    public boolean getAddMMSRawPacketTelemetry()
    {
        // Unboxes without a fallback, so a null field throws NullPointerException.
        return this.debug_telem_rawpkt;
    }

    /**
     * Sets if raw MMS message packet telemetry should be added to {@link GPSWorker#addRawPacketTelemetry}.
     *
     * @param value If raw packets are added to the queue or not
     */
    public void setAddMMSRawPacketTelemetry(boolean value)
    {
        this.debug_telem_rawpkt = value;
    }

    /**
     * Gets whether all received and transmitted md should be send as NMEA telemetry to the server.
     *
     * @return If all MMS messages should be logged as NMEA messages
     */
    public boolean getSendMMSNMEATelemetry()
    {
        return this.debug_telem_nmea;
    }

    /**
     * Sets whether all received and transmitted md should be send as NMEA telemetry to the server.
     *
     * @param sendMMSNMEATelemetry The value to set
     */
    public void setSendMMSNMEATelemetry(boolean sendMMSNMEATelemetry)
    {
        this.debug_telem_nmea = sendMMSNMEATelemetry;
    }

    /**
     * Gets whether all received and transmitted md should be send as hex telemetry to the server.
     *
     * @return If all MMS messages should be logged as hex messages
     */
    public boolean getSendMMSNMEAHex()
    {
        return this.debug_telem_hex;
    }

    /**
     * Sets whether all received and transmitted md should be send as hex telemetry to the server.
     *
     * @param toggle If all MMS messages should send as hex messages
     */
    public void setSendMMSNMEAHex(boolean toggle)
    {
        this.debug_telem_hex = toggle;
    }

    /**
     * Gets the configuration for the {@link NovAtel NovAtel}. If null, a default configuration is generated and applied.
     *
     * @return The configuration
     */
    public NovAtelInitialSetup getNovatelSetup()
    {
        // Creates the NovAtel block only when none is set. Once it is stored, later calls skip
        // both the creation and the save.
        if (novatelConfig == null)
        {
            Logger.debug(logtag, "Creating new instance of NovatelInitialSetup since one is required but not configured!");
            // The default block is stored before the save, so the saved file already contains it.
            novatelConfig = NovAtelInitialSetup.createDefault();

            // Only a configuration that was loaded from a file is written back. A configuration
            // built in memory keeps the new default without any I/O.
            if (isLoadedFromFile())
            {
                try
                {
                    Logger.debug(logtag, "Saving configuration file since a new NovAtel config block was added!");
                    // Saves the whole configuration, not just the new block.
                    save("   ", true);
                }
                catch (IOException e)
                {
                    // A failed save is only logged. The new default stays stored and is still
                    // returned, so the caller never sees the I/O error.
                    Logger.error(logtag, "Failed to save config after creation of NovAtel config! " + e.getMessage());
                }
            }
        }
        return novatelConfig;
    }

    /**
     * Gets the interval for which GGA information will always be published to the SMD client.
     *
     * @return The interval
     */
    public int getMMSSMDPreviewIntervalMillis()
    {
        return this.mms_smd_preview_interval_millis;
    }

    /**
     * Sets the interval for which GGA information will always be published to the SMD client.
     *
     * @param interval The interval
     */
    public void setMMSSMDPreviewIntervalMillis(int interval)
    {
        this.mms_smd_preview_interval_millis = interval;
    }

    /**
     * Gets the interval at which the previously GGA or RMC message will be send, even if they are invalid.
     *
     * @return The interval, or -1 when disabled
     */
    public int getArtificialNMEAGGAIntervalMillis()
    {
        // The Javadoc treats -1 as disabled, which is also the field default. Any other value is
        // passed through unchanged.
        return this.nmea_artificial_gga_interval_millis;
    }

    /**
     * Sets the interval at which the previously GGA or RMC message will be send, even if they are invalid.
     *
     * @param interval The interval to set, or -1 when disabled
     */
    public void setArtificialNMEAGGAIntervalMillis(int interval)
    {
        // No validation is done: zero or negative values other than -1 are stored as given.
        this.nmea_artificial_gga_interval_millis = interval;
    }

    /**
     * Gets whether u-blox configuration files such as on-board or flash configuration can be saved to a file.
     *
     * @return If u-blox configuration files can be saved or not
     */
    public boolean getAllowPublishUbloxConfigFiles()
    {
        // Unboxes without a fallback; the field starts as true.
        return this.allow_publish_ublox_config;
    }

    /**
     * Sets whether u-blox configuration files such as on-board or flash configuration can be saved to a file.
     *
     * @param allow If u-blox configuration files can be saved or not
     */
    public void setAllowPublishUbloxConfigFiles(boolean allow)
    {
        this.allow_publish_ublox_config = allow;
    }

    /**
     * Gets whether developer options should be enabled or not.
     *
     * @return If developer options are enabled
     */
    public boolean getEnableDeveloperOptions()
    {
        return this.debug_enable_developer_options;
    }

    /**
     * Sets whether developer options should be enabled or not.
     *
     * @param value If developer options should be enabled
     */
    public void setEnableDeveloperOptions(boolean value)
    {
        this.debug_enable_developer_options = value;
    }

    /**
     * Gets the settings for additional raw TCP data sources that can be downloaded using the web interface.
     *
     * @return The key-value pairs, can be used for put operations
     */
    public Map<String, String> getExtraTcpLogs()
    {
        // A null map is replaced with an empty one and stored. The returned map is the live field,
        // so put calls on it change this configuration.
        if (tcp_extra_logs == null)
        {
            tcp_extra_logs = new HashMap<>();
        }
        return tcp_extra_logs;
    }

    /**
     * Gets whether to append a checksum to the text log file or not.
     *
     * @return If a checksum should be appended or not
     */
    public boolean getTextRecordingEnableChecksum()
    {
        // Defaults to true through getDeviceSetupEnabled at field initialization.
        return this.recording_text_append_checksum;
    }

    /**
     * Sets whether to append a checksum to the text log file or not.
     *
     * @param value If a checksum should be appended or not
     */
    public void setTextRecordingEnableChecksum(boolean value)
    {
        this.recording_text_append_checksum = value;
    }

    /**
     * Preset for u-blox receivers. It sets the worker id, display name, device and format
     * together, with non-fused trajectories and NMEA time sync on. Fields it does not touch keep
     * their current values.
     */
    public void setUbloxDefaults()
    {
        this.setMMSDisplayName("U-blox");
        this.setMMSWorkerId("ublox");
        this.setGPSDevice(GPSDevice.Ublox);
        // setGPSFormat rejects null, but a fixed enum constant is always non-null here.
        this.setGPSFormat(GPSFormat.UBX_NMEA);
        this.setTrajectorySource(TrajectorySource.NonFused);
        // Turns time sync on explicitly, whatever the current value is.
        this.setEnableNMEASystemTimeSynchronization(true);
    }

    /**
     * Preset for XSens devices with sensor-fused trajectories and NMEA time sync off. It also
     * appends a fixed boot command sequence.
     */
    public void setXSensDefaults()
    {
        this.setMMSDisplayName("XSens");
        this.setMMSWorkerId("xsens");
        this.setGPSDevice(GPSDevice.XSensUblox);
        this.setGPSFormat(GPSFormat.XBUS);
        this.setTrajectorySource(TrajectorySource.SensorFused);
        // Time sync is off for this preset, in contrast to the u-blox and NovAtel presets.
        this.setEnableNMEASystemTimeSynchronization(false);

        // Get the commands list and try to set the default configuration
        List<ScheduledData> startcmds = getScheduledCommandsOnBoot();
        // Entries are appended in order to the live boot list, which is never cleared, so calling
        // this preset twice duplicates the whole sequence. The second argument is the delay in
        // milliseconds, and the labels show mode switches wrapped around each setting.
        startcmds.add(new ScheduledData("FA FF 30 00 D1", 500, "GoToConfig"));
        startcmds.add(new ScheduledData("FA FF AC 0A 00 03 00 01 00 04 00 00 00 04 3F", 500, "ZED-F9P"));
        startcmds.add(new ScheduledData("FA FF 10 00 F1", 500, "GoToMeasurement"));
        startcmds.add(new ScheduledData("FA FF 40 00 C1", 500, "Reset"));
        // Same payload as the preceding Reset, but with a 5000 ms delay instead of 500.
        startcmds.add(new ScheduledData("FA FF 40 00 C1", 5000, "Reset"));
        startcmds.add(new ScheduledData("FA FF 30 00 D1", 500, "GoToConfig"));
        startcmds.add(new ScheduledData("FA FF AC 0A 00 06 00 02 00 04 00 00 00 00 3F", 500, "Generic uBlox receiver"));
        startcmds.add(new ScheduledData("FA FF 10 00 F1", 500, "GoToMeasurement"));
        // Split over several string literals only for layout. Concatenation joins them into one
        // spaced hex string before the ScheduledData is built.
        startcmds.add(new ScheduledData("FA FF E2 20 B5 62 06 8A 18 00"
                                                + " 00 01 00 00 09 00 91 20"
                                                + " 01 48 03 91 20 01 A7 02"
                                                + " 91 20 01 05 00 31 10 01"
                                                + " 03 F0 F2",
                500, "Turn On UBX-NAV-PVT, UBX-NAV-SIG, UBX-RXM-RAWX, SIGNAL-SBAS-L1CA_ENA RAM"));
        // Same layout as the entry before it. The labels mark the earlier one as RAM and this one
        // as FLASH.
        startcmds.add(new ScheduledData("FA FF E2 20 B5 62 06 8A 18 00"
                                                + " 00 04 00 00 09 00 91 20"
                                                + " 01 48 03 91 20 01 A7 02"
                                                + " 91 20 01 05 00 31 10 01"
                                                + " 06 35 A7",
                500, "Turn On UBX-NAV-PVT, UBX-NAV-SIG, UBX-RXM-RAWX, SIGNAL-SBAS-L1CA_ENA FLASH"));
        // Written without spaces. toBytes removes spaces before decoding, so spaced and unspaced
        // payloads give the same bytes. The empty comments only mean these entries carry no label.
        startcmds.add(new ScheduledData("FAFFE211B562068A0900000100007B01912001C890D7", 500, ""));
        startcmds.add(new ScheduledData("FAFFE211B562068A0900000400007B01912001CBA8B9", 500, ""));
        startcmds.add(new ScheduledData("FAFFE211B562068A0900000100006300912001AF1485", 500, ""));
        startcmds.add(new ScheduledData("FAFFE211B562068A0900000400006300912001B22C67", 500, ""));
        startcmds.add(new ScheduledData("FAFFE211B562068A0900000100004803912001979930", 500, ""));
        startcmds.add(new ScheduledData("FAFFE211B562068A09000004000048039120019AB112", 500, ""));
        startcmds.add(new ScheduledData("FAFFE211B562068A09000001000009009120015552FB", 500, ""));
        startcmds.add(new ScheduledData("FAFFE211B562068A0900000400000900912001586ADD", 500, ""));
        // The literal is split in the middle of the payload; concatenation restores one continuous
        // hex string.
        startcmds.add(new ScheduledData("FAFFE216B562068A0E0000010000200031100105003110014"
                                                + "88ED4"
                , 500, ""));
        // Paired with the previous entry and split the same way.
        startcmds.add(new ScheduledData("FAFFE216B562068A0E0000040000200031100105003110014"
                                                + "BB5A7"
                , 500, ""));
        // Spaced again and spread over three literals. After concatenation it is decoded like the
        // others.
        startcmds.add(new ScheduledData("FA FF E2 11 B5 62 06 8A 09 00"
                                                + " 00 01 00 00 02 00 74 10 01"
                                                + " 21 B8 FD",
                500, ""));
        startcmds.add(new ScheduledData("FA FF E2 11 B5 62 06 8A 09 00"
                                                + " 00 04 00 00 02 00 74 10 01"
                                                + " 24 D0 DF",
                500, ""));
    }

    /**
     * Preset for NovAtel receivers. It uses TerraStar corrections, sensor-fused trajectories and
     * NMEA time sync with a 0.04 s limit.
     */
    public void setNovAtelDefaults()
    {
        this.setMMSWorkerId("novatel");
        this.setMMSDisplayName("NovAtel");
        this.setGPSDevice(GPSDevice.NovAtel);
        this.setGPSFormat(GPSFormat.NVTL_ASC_NMEA);
        this.setCorrectionSource(CorrectionSource.TERRASTAR);
        this.setTrajectorySource(TrajectorySource.SensorFused);
        this.setEnableNMEASystemTimeSynchronization(true);
        // Sets the same 0.04 s as the field default, so this only changes something if the limit
        // was altered before the call.
        this.setNMEASystemTimeSynchronizationMaxTimeDiffSecs(0.04);
        // Replaces the first NTRIP entry, which is the one selected by the default ntrip_index of
        // 0. List.set throws IndexOutOfBoundsException on an empty list; the constructor prevents
        // that by adding two entries.
        this.ntrip_configurations.set(0, NTRIPConfiguration.createNovAtelDefault(WellknownMountPoint.SID08));
    }

    /**
     * Preset for Applanix devices. Correction source None and time sync off make it the only
     * preset that turns off both.
     */
    public void setApplanixDefaults()
    {
        this.setMMSWorkerId("applanix");
        this.setMMSDisplayName("Applanix");
        this.setGPSDevice(GPSDevice.Applanix);
        this.setGPSFormat(GPSFormat.APX_GRP);
        this.setCorrectionSource(CorrectionSource.None);
        this.setTrajectorySource(TrajectorySource.SensorFused);
        this.setEnableNMEASystemTimeSynchronization(false);
    }

    /**
     * Gets whether to monitor the ring pin state in order to trigger time synchronization.
     *
     * @return If the ring pin state should be monitored
     */
    public boolean getEnableRingPinNotifier()
    {
        // Defaults to true through getDeviceSetupEnabled at field initialization. A null field
        // throws here on unboxing.
        return this.serial_ring_pin_notifier_enable;
    }

    /**
     * Sets whether to monitor the ring pin state in order to trigger time synchronization.
     *
     * @param toggle If the ring pin state should be monitored
     */
    public void setEnableRingPinNotifier(boolean toggle)
    {
        this.serial_ring_pin_notifier_enable = toggle;
    }

    /**
     * Gets the time to sleep after detecting a ring signal before correlating time.
     *
     * @return The time in milliseconds
     */
    public int getRingPinSleepTimeMillis()
    {
        // Defaults to 800 ms; unboxed without a null fallback.
        return this.serial_ring_pin_sleep_millis;
    }

    /**
     * Sets the time to sleep after detecting a ring signal before correlating time.
     *
     * @param sleepTimeMillis The time to set, in milliseconds
     */
    public void setRingPinSleepTimeMillis(int sleepTimeMillis)
    {
        this.serial_ring_pin_sleep_millis = sleepTimeMillis;
    }

    /**
     * Gets the amount of time to subtract from the receive time when synchronizing after a ring pin trigger.
     *
     * @return The time
     */
    public long getSerialRingPinSubtractNanos()
    {
        // Defaults to 5000000 ns, which is 5 ms.
        return this.serial_ring_pin_time_subtract_nanos;
    }

    /**
     * Sets the amount of time to subtract from the receive time when synchronizing after a ring pin trigger.
     *
     * @param timeNanos The time
     */
    public void setSerialRingPinSubtractNanos(long timeNanos)
    {
        this.serial_ring_pin_time_subtract_nanos = timeNanos;
    }

    /**
     * Gets whether the system time should be synchronized using NMEA sources.
     *
     * @return If the system time should be synchronized
     */
    public boolean getEnableNMEASystemTimeSynchronization()
    {
        // Defaults to true through getDeviceSetupEnabled. The u-blox and NovAtel presets set it to
        // true, and the XSens and Applanix presets set it to false.
        return this.nmea_systimesync_enable;
    }

    /**
     * Sets whether the system time should be synchronized using NMEA sources.
     *
     * @param toggle If the system time should be synchronized
     */
    public void setEnableNMEASystemTimeSynchronization(boolean toggle)
    {
        this.nmea_systimesync_enable = toggle;
    }

    /**
     * Gets the minimum artificial system time synchronization synchronization count.
     *
     * @return The amount of times a synchronization is attempted
     */
    public int getNMEASystemTimeSynchronizationMinCount()
    {
        // Defaults to 30; the setter accepts any int.
        return this.nmea_systimesync_min_syncs;
    }

    /**
     * Sets the minimum artificial system time synchronization synchronization count.
     *
     * @param count The amount of times a synchronization is performed
     */
    public void setNMEASystemTimeSynchronizationMinCount(int count)
    {
        this.nmea_systimesync_min_syncs = count;
    }

    /**
     * Gets the maximum allowed time difference with GPS time when setting the system time.
     *
     * @return The maximum allowed time difference
     */
    public double getNMEASystemTimeSynchronizationMaxTimeDiffSecs()
    {
        // Defaults to 0.04 s, which is 40 ms.
        return this.nmea_systimesync_max_deviation_secs;
    }

    /**
     * Sets the maximum allowed time difference with GPS time when setting the system time.
     *
     * @param timeDiffSecs The maximum allowed time difference
     */
    public void setNMEASystemTimeSynchronizationMaxTimeDiffSecs(double timeDiffSecs)
    {
        this.nmea_systimesync_max_deviation_secs = timeDiffSecs;
    }

    /**
     * Gets whether the system time synchronization should only validate that the TOS time is within range.
     *
     * @return If synchronization should only validate that the TOS time is within range
     */
    public boolean getNMEASystemTimeSynchronizationTOSValidateOnly()
    {
        // Defaults to true through getDeviceSetupEnabled at field initialization.
        return this.nmea_systimesync_validate_tos_only;
    }

    /**
     * Sets whether the system time synchronization should only validate that the TOS time is within range.
     *
     * @param validate If synchronization should only validate that the TOS time is within range
     */
    public void setNMEASystemTimeSynchronizationTOSValidateOnly(boolean validate)
    {
        this.nmea_systimesync_validate_tos_only = validate;
    }

    /**
     * Gets whether all applications that may disrupt the system should be killed until the system time synchronization has found at
     * least one PPS.
     *
     * @return If applications should be killed
     */
    public boolean getNMEASystemTimeSynchronizationKillsApps()
    {
        // Defaults to true through getDeviceSetupEnabled at field initialization.
        return this.nmea_systimesync_kill_apps;
    }

    /**
     * Sets whether all applications that may disrupt the system should be killed until the system time synchronization has found at
     * least one PPS.
     *
     * @param kill If applications should be killed
     */
    public void setNMEASystemTimeSynchronizationKillApps(boolean kill)
    {
        this.nmea_systimesync_kill_apps = kill;
    }

    /**
     * Gets whether the NovAtel TerraStar status telemetry needs BESTPOS.
     *
     * @return If BESTPOS is needed
     */
    public boolean getNovAtelTerrastarStatusNeedsBESTPOS()
    {
        // Defaults to false; unboxed without a null fallback.
        return this.novatel_telem_tstar_needbestpos;
    }

    /**
     * Sets whether the NovAtel TerraStar status telemetry needs BESTPOS.
     *
     * @param needsBESTPOS If BESTPOS is needed
     */
    public void setNovAtelTerrastarStatusNeedsBESTPOS(boolean needsBESTPOS)
    {
        this.novatel_telem_tstar_needbestpos = needsBESTPOS;
    }

    /**
     * Gets whether the GPSWorker should be automatically restarted when the {@link AbstractInputOutputPortWorker.InputWatchdog
     * InputWatchdog} times out.
     *
     * @return If the GPSWorker should be automatically restarted
     */
    public boolean getInputWatchdogAutoRestartEnabled()
    {
        // Defaults to false, so a watchdog timeout does not restart the worker unless this is
        // enabled.
        return this.input_watchdog_restart_on_timeout;
    }

    /**
     * Sets whether the GPSWorker should be automatically restarted when the {@link AbstractInputOutputPortWorker.InputWatchdog
     * InputWatchdog} times out.
     *
     * @param enable If the GPSWorker should be automatically restarted
     */
    public void setInputWatchdogAutoRestartEnabled(boolean enable)
    {
        this.input_watchdog_restart_on_timeout = enable;
    }

    /**
     * Gets the time without any bytes received from the device before the InputWatchdog times out.
     *
     * @return The timeout is milliseconds
     */
    public int getInputWatchdogDataTimeoutMillis()
    {
        // Defaults to 10000 ms, which is 10 s without input before the watchdog times out.
        return this.input_watchdog_timeout_millis;
    }

    /**
     * Sets the time without any bytes received from the device before the InputWatchdog times out.
     *
     * @param timeout The timeout is milliseconds
     */
    public void setInputWatchdogDataTimeoutMillis(int timeout)
    {
        this.input_watchdog_timeout_millis = timeout;
    }

    /**
     * Debug switch for XSens handling; off by default.
     */
    public boolean getXSensEnableDebugOpts()
    {
        return this.xsens_mms_debug;
    }

    public void setXSensEnableDebugOpts(boolean value)
    {
        this.xsens_mms_debug = value;
    }

    /**
     * On by default.
     */
    public boolean getXSensDecoderReadFullChunks()
    {
        return this.xsens_decoder_read_full_chunks;
    }

    public void setXSensDecoderReadFullChunks(boolean value)
    {
        this.xsens_decoder_read_full_chunks = value;
    }

    /**
     * On by default.
     */
    public boolean getXSensDecoderValidate()
    {
        return this.xsens_decoder_validate;
    }

    public void setXSensDecoderValidate(boolean value)
    {
        this.xsens_decoder_validate = value;
    }

    /**
     * Off by default.
     */
    public boolean getXSensDecoderUseBuffer()
    {
        return this.xsens_decoder_use_buffer;
    }

    public void setXSensDecoderUseBuffer(boolean value)
    {
        this.xsens_decoder_use_buffer = value;
    }

    /**
     * Defaults to 64.
     */
    public int getXSensDecoderChunkSize()
    {
        return this.xsens_decoder_chunk_size;
    }

    public void setXSensDecoderChunkSize(int size)
    {
        this.xsens_decoder_chunk_size = size;
    }

    /**
     * Defaults to 4096.
     */
    public int getXSensDecoderQueueLimit()
    {
        return this.xsens_decoder_queue_limit;
    }

    public void setXSensDecoderQueueLimit(int size)
    {
        this.xsens_decoder_queue_limit = size;
    }

    /**
     * Defaults to true through getDeviceSetupEnabled at field initialization.
     */
    public boolean getOutputAutoFlushEnable()
    {
        return this.output_autoflush_enable;
    }

    public void setOutputAutoFlushEnable(boolean value)
    {
        this.output_autoflush_enable = value;
    }

    /**
     * True by default only on Android, where the constructor sets it.
     */
    public boolean getOutputAutoSyncEnable()
    {
        return this.output_autosync_enable;
    }

    public void setOutputAutoSyncEnable(boolean value)
    {
        this.output_autosync_enable = value;
    }

    /**
     * True by default only on Android, set together with auto-sync in the constructor.
     */
    public boolean getOutputAutoSyncDataOnly()
    {
        return this.output_autosync_dataonly;
    }

    public void setOutputAutoSyncDataOnly(boolean value)
    {
        this.output_autosync_dataonly = value;
    }

    /**
     * Defaults to 300000; read together with getAutoFlushMode.
     */
    public long getAutoFlushThreshold()
    {
        return this.output_autoflush_threshold;
    }

    public void setAutoFlushThreshold(long value)
    {
        this.output_autoflush_threshold = value;
    }

    /**
     * Gets the configuration for the distance trigger producer.
     *
     * @return The configuration
     */
    public DistanceTriggerConfig getDistanceTriggerConfig()
    {
        // A null trigger config is replaced with a new default instance and stored, so the same
        // object is returned afterwards.
        if (distance_trigger == null)
        {
            distance_trigger = new DistanceTriggerConfig();
        }
        return distance_trigger;
    }

    /**
     * A payload to send to the device, with a delay, an enable flag and a label. The public fields
     * and no-argument constructor let it be filled field by field. The three-argument constructor
     * is the one the XSens preset uses.
     */
    public static class ScheduledData
    {
        /**
         * Selects how toBytes reads data. A null or empty value is treated as hex too.
         */
        public String data_type = "hex";

        /**
         * The text payload itself. In hex mode, spaces are allowed between bytes.
         */
        public String data;

        /**
         * Boxed, so an instance made with the no-argument constructor leaves it null.
         */
        public Integer delay_millis;

        /**
         * Defaults to true. toBytes does not check it.
         */
        public Boolean enable = true;

        public String comment;

        /**
         * Leaves data null, so toBytes returns null until data is set.
         */
        public ScheduledData()
        {
            // Empty constructor
        }

        public ScheduledData(String data, int delayMs, String comment)
        {
            // data must not be null and throws NullPointerException otherwise. comment may be null
            // or empty, as the XSens preset shows.
            this.data = Objects.requireNonNull(data);
            this.delay_millis = delayMs;
            this.comment = comment;
        }

        /**
         * Converts data according to data_type. It returns null when data is null or data_type is
         * not one of hex, ascii, utf8 or utf16, matched case-insensitively.
         */
        public byte[] toBytes()
        {
            byte[] ret = null;
            // Copied to a local so that the hex fallback below does not change the stored field.
            String datatype = data_type;

            // Null check
            if (data == null)
            {
                // Missing data gives null rather than an empty array, so callers must handle null.
                return null;
            }

            // Make sure it's not empty
            if (datatype == null || datatype.isEmpty())
            {
                // A null or empty type falls back to hex, which matches the field default.
                datatype = "hex";
            }

            // Parse based on contents
            if (datatype.equalsIgnoreCase("hex"))
            {
                // Spaces are removed first, so "AB CD" and "ABCD" both decode to the same two
                // bytes.
                ret = Hex.decodeHex(data.replace(" ", ""));
            }
            else if (datatype.equalsIgnoreCase("ascii"))
            {
                // Characters outside US-ASCII cannot be encoded and are replaced by the charset's
                // replacement byte, '?'.
                ret = data.getBytes(StandardCharsets.US_ASCII);
            }
            else if (datatype.equalsIgnoreCase("utf8"))
            {
                ret = data.getBytes(StandardCharsets.UTF_8);
            }
            else if (datatype.equalsIgnoreCase("utf16"))
            {
                // Java's UTF-16 encoder writes a byte-order mark first, so "A" becomes four bytes,
                // not two.
                ret = data.getBytes(StandardCharsets.UTF_16);
            }

            // Still null when no branch matched, for example for a type of "base64".
            return ret;
        }
    }

    /**
     * Gets the list of data sent to the device when it has finished booting or when connection is established. This includes both
     * real data such as models and configurations, but also bytes used to configure the device.
     *
     * @return The list
     */
    public List<ScheduledData> getScheduledCommandsOnBoot()
    {
        // Returns the final live list, which is never null. The XSens preset and other callers
        // append to it directly.
        return gps_device_commands_on_start;
    }

    /**
     * Gets the list of data sent to the device after the system time has been synchronized. If the system time cannot be
     * synchronized, this may never be executed.
     *
     * @return The list
     */
    public List<ScheduledData> getScheduledCommandsAfterTimesync()
    {
        // Returns the final live list; it starts empty, since no preset adds to it.
        return gps_device_commands_after_timesync;
    }

    /**
     * Returns whether device setup operations such as system time synchronization and on device command execution are enabled. This
     * method is the main entrypoint for prioritizing these features.
     *
     * @return If device setup operations should be enabled
     */
    public boolean getDeviceSetupEnabled()
    {
        // Null counts as enabled. So null or true gives true, and only an explicit false gives
        // false, which is why the field initializers that call this during construction all get
        // true.
        return this.gps_device_setup_enabled == null || this.gps_device_setup_enabled;
    }

    /**
     * Returns the stored worker_type, which the constructor fills from this same method.
     */
    public GPSWorkerType getType()
    {
        return this.worker_type;
    }

    public String getXSensXSAPath()
    {
        return this.xsensXSAPath;
    }

    public AutoFlushMode getAutoFlushMode()
    {
        return this.output_autoflush_mode;
    }

    public LogFileLineInterval getDATFileMinIntervalMillis()
    {
        return this.dat_file_interval;
    }

    public LogFileLineInterval getGPSFileMinIntervalMillis()
    {
        return this.gps_file_interval;
    }

    /**
     * No null fallback is needed while the field is only written through setGPSFormat, which
     * rejects null.
     */
    public GPSFormat getGPSFormat()
    {
        return this.gpsFormat;
    }

    public String getLogAppendix()
    {
        return this.logAppendix;
    }

    public UbloxMQTTRegion getMQTTRegion()
    {
        return this.mqttRegion;
    }

    public LogFileLineInterval getNMEAFileMinIntervalMillis()
    {
        return this.nmea_file_interval;
    }

    /**
     * Returns the live list. setNovAtelDefaults replaces its first element, and
     * getActiveNTRIPConfigOrNull indexes into it.
     */
    public List<NTRIPConfiguration> getNtripConfig()
    {
        return this.ntrip_configurations;
    }

    /**
     * Boxed and returned as is, so null is possible if it was set that way.
     */
    public Boolean getRingPinTriggerCondition()
    {
        return this.serial_ring_pin_trigger_condition;
    }

    public String getUbloxMQTTConfigPath()
    {
        return this.ubloxMqttConfigPath;
    }

    public void setAutoFlushMode(AutoFlushMode mode)
    {
        this.output_autoflush_mode = mode;
    }

    /**
     * Stores null without a check; getCorrectionSource reads null as None.
     */
    public void setCorrectionSource(CorrectionSource correctionSource)
    {
        this.correctionSource = correctionSource;
    }

    public void setLogAppendix(String logAppendix)
    {
        this.logAppendix = logAppendix;
    }

    public void setMQTTRegion(UbloxMQTTRegion mqttRegion)
    {
        this.mqttRegion = mqttRegion;
    }

    /**
     * Passing null makes the next getNovatelSetup call create a default block again, and save it
     * if the configuration was loaded from a file.
     */
    public void setNovatelSetup(NovAtelInitialSetup novatelSetup)
    {
        this.novatelConfig = novatelSetup;
    }

    /**
     * Accepts null, which getRingPinTriggerCondition then returns unchanged.
     */
    public void setRingPinTriggerCondition(Boolean serial_ring_pin_trigger_condition)
    {
        this.serial_ring_pin_trigger_condition = serial_ring_pin_trigger_condition;
    }

    public void setUbloxMQTTConfigPath(String ubloxMqttConfigPath)
    {
        this.ubloxMqttConfigPath = ubloxMqttConfigPath;
    }

    public void setXSensXSAPath(String xsensXSAPath)
    {
        this.xsensXSAPath = xsensXSAPath;
    }
}
