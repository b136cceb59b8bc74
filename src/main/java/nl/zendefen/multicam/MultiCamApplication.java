/*
 * Boots and owns the app's process-wide recording stack. onCreate builds what needs no settings:
 * logging, crash capture, a single diagnostics thread and network monitoring. initializeIfNeeded
 * then loads settings from the config directory and picks a storage provider and recordings root.
 * It builds one worker factory per detected camera, virtual camera, USB-serial port, TCP config,
 * internal GPS and session coordinator, and starts them all through WorkerRunnerManager. Other
 * components reach running workers only through the lookup methods, which scan the manager's
 * worker contexts. shutdown and reconnect clear the initialized flag so initialization can run
 * again, and hot-plugged USB devices are added only after initialization.
 */
package nl.zendefen.multicam;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.zendefen.android.platform.AndroidPlatform;
import nl.zendefen.core.io.usb.WellKnownUSBDevice;
import nl.zendefen.core.utils.json.SerializableBase;
import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.IWorkerFactory;
import nl.zendefen.mms.core.WorkerRunner;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;
import nl.zendefen.multicam.logging.CrashReporter;
import nl.zendefen.multicam.logging.DiagnosticsRetention;
import nl.zendefen.multicam.logging.LogcatCapture;
import nl.zendefen.multicam.logging.SystemLogger;
import nl.zendefen.multicam.mms.CameraMmsConfig;
import nl.zendefen.multicam.mms.CameraMmsWorker;
import nl.zendefen.multicam.mms.CameraWorkerFactory;
import nl.zendefen.multicam.mms.GpsSourceChoices;
import nl.zendefen.multicam.mms.InternalGpsWorkerFactory;
import nl.zendefen.multicam.mms.SerialGpsWorkerFactory;
import nl.zendefen.multicam.mms.SessionCoordinatorConfig;
import nl.zendefen.multicam.mms.SessionCoordinatorFactory;
import nl.zendefen.multicam.mms.SessionFolderPolicy;
import nl.zendefen.multicam.mms.TcpGpsWorkerFactory;
import nl.zendefen.multicam.mms.VirtualCameraConfig;
import nl.zendefen.multicam.mms.VirtualCameraWorkerFactory;
import nl.zendefen.multicam.mms.WorkerRunnerManager;
import nl.zendefen.multicam.network.NetworkInterfaceManager;
import nl.zendefen.multicam.service.CameraForegroundService;
import nl.zendefen.multicam.settings.GlobalSettings;
import nl.zendefen.multicam.storage.FileSystemStorageProvider;
import nl.zendefen.multicam.storage.SafStorageProvider;
import nl.zendefen.multicam.storage.StorageProvider;
import nl.zendefen.multicam.workers.camera.CameraDetector;
import nl.zendefen.multicam.workers.camera.CameraEngine;
import nl.zendefen.multicam.workers.internal.AndroidInternalGpsWorker;
import nl.zendefen.multicam.workers.internal.InternalGpsConfig;
import nl.zendefen.multicam.workers.serial.SerialConfig;
import nl.zendefen.multicam.workers.tcpip.TcpIpConfig;

public class MultiCamApplication extends Application {

    private static final String LOG_TAG = "MultiCamApplication";
    /**
     * Fixed directory holding every JSON config; each worker's file is its worker id plus .json,
     * for example internalgps.json and sessioncoordinator.json.
     */
    private static final File CONFIG_DIR = new File("/sdcard/setting");
    /** Default MMS server endpoint used when the saved configuration has no value set. */
    private static final String DEFAULT_MMS_ENDPOINT = "http://localhost:3000";
    /**
     * Set by onCreate and returned by getInstance; null until onCreate has run.
     */
    private static MultiCamApplication instance;

    private SystemLogger systemLogger;
    private CrashReporter crashReporter;
    private NetworkInterfaceManager networkInterfaceManager;
    private WorkerRunnerManager workerRunnerManager;
    private GlobalSettings globalSettings;
    /**
     * Chosen once per initialization: SAF when the configured tree URI yields a provider,
     * otherwise a filesystem provider on the resolved recordings directory. reconnect and shutdown
     * set it back to null so the next pass chooses again.
     */
    private StorageProvider storageProvider;  // null until initialized

    /** The actual recordings directory path that was resolved during initialization. */
    private File effectiveRecordingsDir;

    /** The expected storage path as specified by the user's GlobalSettings (may differ from effectiveRecordingsDir on fallback). */
    private String expectedRecordingsPath;

    /** True when the effective storage path differs from what the user configured (fallback triggered). */
    private boolean storageFallbackTriggered;

    /** Set to true when the user explicitly confirms "Record Anyway" to override a storage fallback. */
    private volatile boolean recordAnywayAcknowledged;

    /**
     * Volatile so other threads see changes; it gates initializeIfNeeded and hot-plug handling,
     * and shutdown and reconnect clear it.
     */
    private volatile boolean initialized = false;

    /** True after shutdown has stopped networkInterfaceManager, until initialization restarts it. */
    private boolean networkInterfaceManagerStopped;

    /** Single-thread executor used to start/stop diagnostic-log capture ({@link LogcatCapture}). */
    private ExecutorService diagnosticsExecutor;

    /** Active log capture run, or null when "Troubleshoot logging" is off. */
    private LogcatCapture logcatCapture;
    /**
     * Guards logcatCapture so its check, stop and replace steps run as one unit.
     */
    private final Object diagnosticsLock = new Object();

    /**
     * Hardware camera factories only, since virtual cameras are never added here; read by
     * getEnabledCameraFactoryCount and cleared by reconnect before the list is rebuilt.
     */
    private final List<CameraWorkerFactory> cameraFactories = new ArrayList<>();

    /**
     * Runs once per process before activities and services are created; all settings-driven work
     * is left to initializeIfNeeded.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the loggers and managers below are built, so getInstance already returns
        // this while they are set up.
        instance = this;

        AndroidPlatform.setContext(this.getApplicationContext());

        systemLogger = new SystemLogger(this);
        crashReporter = new CrashReporter(this, systemLogger);
        // Installed before the remaining startup steps; it has no storage provider until
        // initializeIfNeeded attaches one.
        crashReporter.install();

        // A single daemon thread: diagnostics requests run one at a time in submission order, and
        // this thread never keeps the process alive by itself.
        diagnosticsExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread t = new Thread(runnable, "MultiCam-DiagnosticsApply");
            t.setDaemon(true);
            return t;
        });

        networkInterfaceManager = new NetworkInterfaceManager(this);
        // Started here once per process and again by initialization after a shutdown; every
        // initialization reuses this instance and hands it to the TCP factories.
        networkInterfaceManager.start();

        systemLogger.info(LOG_TAG, "Application started");

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists from API 28 (P); older releases only have the int
            // versionCode field.
            long versionCode = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                    ? pi.getLongVersionCode() : pi.versionCode;
            systemLogger.info(LOG_TAG, "Version: " + pi.versionName + " (code " + versionCode + ")");
        } catch (Exception e) {
            // A failed lookup only logs a warning, and startup continues.
            systemLogger.warning(LOG_TAG, "Version lookup failed: " + e.getMessage());
        }
    }

    /**
     * Builds storage, discovers every worker source and starts them in one pass. It returns at
     * once until shutdown or reconnect clears the flag. onCreate must have run first, because this
     * uses systemLogger, diagnosticsExecutor and networkInterfaceManager.
     */
    public void initializeIfNeeded() {
        if (initialized) return;
        // Set before any work, so a call that throws part way still leaves the flag set, and later
        // calls return at once until shutdown or reconnect.
        initialized = true;

        if (networkInterfaceManagerStopped) {
            networkInterfaceManager.start();
            networkInterfaceManagerStopped = false;
        }

        // Create config directory if needed
        File configDir = getConfigDir();
        if (!configDir.exists()) {
            configDir.mkdirs();
        }

        // Load global settings
        globalSettings = GlobalSettings.load(configDir);
        String mmsEndpoint = globalSettings.getMmsEndpoint();
        // Null and empty both count as unset; an empty string saved in the settings still yields
        // the default endpoint.
        if (mmsEndpoint == null || mmsEndpoint.isEmpty()) {
            mmsEndpoint = DEFAULT_MMS_ENDPOINT;
        }

        // Try SAF storage first
        String safUri = globalSettings.getSafTreeUri();
        // A blank or missing URI skips SAF entirely.
        if (safUri != null && !safUri.isEmpty()) {
            try {
                Uri treeUri = Uri.parse(safUri);
                storageProvider = new SafStorageProvider(this, treeUri);
                systemLogger.info(LOG_TAG, "Using SAF storage: " + storageProvider.getDisplayPath(""));
            } catch (Exception e) {
                systemLogger.warning(LOG_TAG, "SAF storage unavailable, falling back to filesystem: " + e.getMessage());
                // Any exception from parsing the URI or building the SAF provider ends up here;
                // null hands the choice to the filesystem provider below.
                storageProvider = null;
            }
        }

        // Resolve recordings directory using priority: storageVolumePath -> shared storage -> storageVolumeIndex -> default
        File recordingsRootDir = resolveRecordingsDir(globalSettings);
        // Resolved even in SAF mode, so the recordingsRoot given to every worker config is always
        // this filesystem path. The resolve call also sets effectiveRecordingsDir,
        // expectedRecordingsPath and the fallback flag.
        String recordingsRoot = recordingsRootDir.getAbsolutePath();

        // For filesystem fallback (when SAF failed or isn't configured)
        if (storageProvider == null) {
            // Reached only when SAF was not chosen; the filesystem provider is rooted at the same
            // directory the worker configs receive.
            storageProvider = new FileSystemStorageProvider(recordingsRootDir);
        }

        systemLogger.info(LOG_TAG, "Recordings root: " + recordingsRoot);
        systemLogger.info(LOG_TAG, "Storage mode: " + (storageProvider.isSafMode() ? "SAF (USB SSD)" : "Filesystem"));

        // Hand the storage provider to the crash reporter now that it is ready, and
        // capture the exit reasons of previous runs.
        if (crashReporter != null) {
            // Must come after provider selection, because the crash reporter was created in
            // onCreate before any provider existed.
            crashReporter.attachStorageProvider(storageProvider);
            crashReporter.captureExitReasonsAsync();
        }

        // Apply the retention policy to diagnostic logs on the diagnostics executor.
        DiagnosticsRetention.runAsync(storageProvider, systemLogger, diagnosticsExecutor);

        // Apply the user's "Troubleshoot logging" choice from the global settings.
        applyTroubleshootLoggingSetting(globalSettings.isTroubleshootLoggingEnabled());

        // Collects factories in start order: hardware cameras, virtual cameras, USB-serial, TCP,
        // internal GPS, then the session coordinator. The whole list is handed to
        // WorkerRunnerManager at the end.
        List<IWorkerFactory> factories = new ArrayList<>();

        // Discover usable cameras, filtered by user direction restriction and concurrent limits
        List<CameraDetector.CameraInfo> cameras = CameraDetector.detectCameras(this, systemLogger, globalSettings.getLimitCameraDirection());

        // Ids of the cameras present right now; the stale-config sweep disables enabled camera
        // configs whose id is outside this set.
        Set<String> detectedCameraWorkerIds = new HashSet<>();
        for (CameraDetector.CameraInfo cam : cameras) {
            // The worker id is "camera" plus the lower-cased camera id and direction; for example,
            // id "1" with direction "Front" gives "camera1front". The config file name comes from
            // the same id.
            String camWorkerId = "camera" + cam.getCameraId().toLowerCase() + cam.getDirection().toLowerCase();
            detectedCameraWorkerIds.add(camWorkerId);

            // A loaded config keeps the user's other settings, but identity, naming and paths are
            // overwritten below on every start; nothing in this loop saves it back.
            CameraMmsConfig config = loadOrCreate(configDir, camWorkerId, CameraMmsConfig.class);
            if (config == null) {
                config = new CameraMmsConfig(cam.getCameraId(), cam.getDirection());
            } else {
                // Hardware info from the device wins over the persisted values.
                config.setCameraId(cam.getCameraId());
                config.setDirection(cam.getDirection());
            }
            // Worker id and display name are always reset to the derived id, so edits to them in
            // the JSON do not survive a start.
            config.setMMSWorkerId(camWorkerId);
            config.setMMSDisplayName(camWorkerId);
            config.setRecordingRoot(recordingsRoot);
            config.setDataTypeDirectoryName("Video");
            // The folder name uses the raw camera id and direction; the example above gives
            // HW_1_Front.
            config.setWorkerDirectoryName("HW_" + cam.getCameraId() + "_" + cam.getDirection());
            // Records the JSON path so a later saveWorkerConfig writes back to this camera's file.
            setConfigFilePath(config, configDir, camWorkerId);

            CameraWorkerFactory factory = new CameraWorkerFactory(this, config);
            // Also kept in cameraFactories so getEnabledCameraFactoryCount can read the camera
            // configs.
            cameraFactories.add(factory);
            factories.add(factory);
        }

        // Disable enabled camera configs whose hardware was not detected.
        sanitizeStaleCameraConfigs(configDir, detectedCameraWorkerIds);

        // Discover virtual cameras from virtualcamera*.json configs
        discoverVirtualCameras(factories, configDir, recordingsRoot);

        // Discover USB-serial GPS receivers.
        discoverSerialDevices(factories, configDir, recordingsRoot);

        // Discover TCP/IP receivers — configured via tcpgpsN.json files
        discoverTcpConfigs(factories, configDir, recordingsRoot);

        // Internal GPS
        InternalGpsConfig gpsConfig = loadOrCreate(configDir, "internalgps", InternalGpsConfig.class);
        // internalgps is both the fixed worker id and the file name; a missing or unreadable file
        // gives a default config.
        if (gpsConfig == null) {
            gpsConfig = new InternalGpsConfig();
        }
        gpsConfig.setRecordingRoot(recordingsRoot);
        setConfigFilePath(gpsConfig, configDir, "internalgps");
        factories.add(new InternalGpsWorkerFactory(this, "internalgps", gpsConfig));

        // Session coordinator (separate MMS worker)
        SessionCoordinatorConfig sessionConfig = loadOrCreate(configDir, "sessioncoordinator", SessionCoordinatorConfig.class);
        if (sessionConfig == null) {
            sessionConfig = new SessionCoordinatorConfig();
        }
        // This config type takes the same filesystem root as every other worker, through its own
        // setter name.
        sessionConfig.setRecordingsRootPath(recordingsRoot);
        setConfigFilePath(sessionConfig, configDir, "sessioncoordinator");
        // Install the session folder policy on the coordinator config.
        SessionFolderPolicy.install(sessionConfig);
        // Added last, after SessionFolderPolicy has been installed on its config.
        factories.add(new SessionCoordinatorFactory(sessionConfig));

        // A fresh manager for each initialization; reconnect stops and drops the previous one
        // first.
        workerRunnerManager = new WorkerRunnerManager();
        // Starts every collected factory against the endpoint chosen above.
        workerRunnerManager.start(factories, mmsEndpoint);

        systemLogger.info(LOG_TAG, "Initialized with " + factories.size() + " worker(s)");
    }

    /**
     * Load a worker's persisted configuration JSON from the config directory, or
     * return {@code null} if no config file exists or the file cannot be parsed.
     *
     * On a load error the caller falls back to defaults; the file is left untouched on disk.
     */
    private <T extends MMSConfiguration> T loadOrCreate(File configDir, String workerId, Class<T> type) {
        // Despite the name, it never creates anything. Every miss or failure returns null and each
        // caller builds its own default.
        if (configDir == null) return null;
        File configFile = new File(configDir, workerId + ".json");
        if (!configFile.exists()) return null;
        try {
            T config = SerializableBase.load(configFile.getAbsolutePath(), type);
            systemLogger.info(LOG_TAG, "Loaded config from " + configFile.getName());
            return config;
        } catch (Exception e) {
            // Any exception is caught, so a corrupt file behaves like a missing one for this
            // start.
            systemLogger.warning(LOG_TAG, "Failed to load config " + configFile.getName() + ": " + e.getMessage() + " — using defaults");
            return null;
        }
    }

    /**
     * Disable enabled camera configs that have no matching detected camera.
     * When the hardware detector returns no cameras at all, the result is treated as
     * transient and existing camera configs are left alone.
     */
    private void sanitizeStaleCameraConfigs(File configDir, Set<String> detectedCameraWorkerIds) {
        // Does nothing when there is no config directory to scan.
        if (configDir == null || !configDir.exists()) return;

        if (detectedCameraWorkerIds.isEmpty()) {
            systemLogger.info(LOG_TAG, "Skipping stale-camera-config sanitize: detector returned 0 cameras (treated as transient — existing configs left untouched)");
            return;
        }

        // A prefix match on "camera", so virtualcamera*.json files are excluded; camera5back.json
        // would be checked, virtualcamera0.json would not.
        File[] configFiles = configDir.listFiles((dir, name) -> name.startsWith("camera") && name.endsWith(".json"));
        if (configFiles == null) return;

        for (File configFile : configFiles) {
            // The worker id is the file name minus .json, the reverse of how the camera loop names
            // files.
            String workerId = configFile.getName().replace(".json", "");
            if (detectedCameraWorkerIds.contains(workerId)) continue;

            CameraMmsConfig config = loadOrCreate(configDir, workerId, CameraMmsConfig.class);
            // Unreadable and already-disabled configs are left as they are; only enabled ones are
            // rewritten.
            if (config == null || !config.isEnabled()) continue;

            config.setEnabled(false);
            // The path is set so saveWorkerConfig has a target, since it writes nothing without
            // one.
            setConfigFilePath(config, configDir, workerId);
            saveWorkerConfig(config);
            systemLogger.warning(LOG_TAG, "Disabled stale camera config " + workerId
                + " — no matching hardware after direction/concurrent filtering");
        }
    }

    /**
     * Stamp a worker config with the path of its JSON file in the config directory.
     */
    private void setConfigFilePath(MMSConfiguration config, File configDir, String workerId) {
        // Without a directory the config's path is left unchanged.
        if (configDir == null) return;
        File configFile = new File(configDir, workerId + ".json");
        // This absolute path is what saveWorkerConfig later writes to.
        config.setLoadedFilePath(configFile.getAbsolutePath());
    }

    /**
     * Public so other components can persist edited configs to the path recorded by
     * setConfigFilePath. IO failures are logged, not thrown.
     */
    public void saveWorkerConfig(MMSConfiguration config) {
        // Save to loadedFilePath; nothing is written when no path is set.
        String filePath = config.getLoadedFilePath();
        if (filePath == null || filePath.isEmpty()) {
            return;
        }
        try {
            config.save(filePath, false, "  ", true);
            systemLogger.info(LOG_TAG, "Saved config to " + new File(filePath).getName());
        } catch (IOException e) {
            systemLogger.warning(LOG_TAG, "Failed to save config: " + e.getMessage());
        }
    }

    /**
     * Counts enabled hardware cameras only, because virtual camera factories never enter
     * cameraFactories. The count is 0 before initialization and during a reconnect.
     */
    public int getEnabledCameraFactoryCount() {
        int count = 0;
        for (CameraWorkerFactory f : cameraFactories) {
            if (f.getMMSConfiguration() instanceof CameraMmsConfig) {
                CameraMmsConfig cc = (CameraMmsConfig) f.getMMSConfiguration();
                if (cc.isEnabled()) count++;
            }
        }
        return count;
    }

    /**
     * Resolve the recordings directory using the following priority:
     * <ol>
     *   <li>{@code storageVolumePath} — direct filesystem path to a chosen storage root.
     *       The directory is created if it does not exist.</li>
     *   <li>Shared storage — if {@code useSharedStorage} is true and the app holds
     *       MANAGE_EXTERNAL_STORAGE (Android 11+).</li>
     *   <li>Removable storage — if {@code storageVolumeIndex} points to a valid entry
     *       from {@link #getExternalFilesDirs}.</li>
     *   <li>Default app-specific storage.</li>
     * </ol>
     */
    private File resolveRecordingsDir(GlobalSettings settings) {
        // Expected path = what the user configured. Used for fallback detection.
        String expected = null;
        // Expected and actual paths are kept apart so a failed preferred option can be detected.
        // For example, a storageVolumePath of /mnt/x that cannot be created still sets expected to
        // /mnt/x. With only a volume index set there is no expectation, so index or default
        // choices never count as a fallback.
        String configuredPath = settings.getStorageVolumePath();
        if (configuredPath != null && !configuredPath.isEmpty()) {
            expected = configuredPath;
        } else if (settings.isUseSharedStorage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The expected shared path is recorded even when the app lacks all-files access, so a
            // missing grant shows up as a fallback.
            expected = new File(Environment.getExternalStorageDirectory(), "MMSdata").getAbsolutePath();
        }
        // Written on every call, including calls made through getRecordingsRoot during hot-plug
        // handling.
        expectedRecordingsPath = expected;

        // Priority 1: storageVolumePath
        if (configuredPath != null && !configuredPath.isEmpty()) {
            File dir = new File(configuredPath);
            // An existing directory or a successful mkdirs is enough here; write access is not
            // tested.
            if (dir.exists() || dir.mkdirs()) {
                systemLogger.info(LOG_TAG, "Using storageVolumePath: " + configuredPath);
                setEffectiveRecordingsDir(dir, expected);
                return dir;
            }
            systemLogger.warning(LOG_TAG, "storageVolumePath not accessible: " + configuredPath + " — falling back");
        }

        // Priority 2: shared storage
        if (settings.isUseSharedStorage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Without all-files access this option is skipped with no log line, and resolution
            // falls through to the volume index.
            if (Environment.isExternalStorageManager()) {
                File sharedDir = new File(Environment.getExternalStorageDirectory(), "MMSdata");
                systemLogger.info(LOG_TAG, "Using shared storage: " + sharedDir.getAbsolutePath());
                // The shared directory is not created here, unlike the storageVolumePath branch.
                setEffectiveRecordingsDir(sharedDir, expected);
                return sharedDir;
            }
        }

        // Priority 3: removable storage by index
        File[] volumes = getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
        int volIndex = settings.getStorageVolumeIndex();
        // getExternalFilesDirs can hold null entries for volumes that are not mounted. A negative
        // or too-large index falls through to the default; for example, index 1 when only one
        // volume is listed.
        if (volumes != null && volIndex >= 0 && volIndex < volumes.length && volumes[volIndex] != null) {
            File chosen = new File(volumes[volIndex], "MMSdata");
            systemLogger.info(LOG_TAG, "Using storageVolumeIndex " + volIndex + ": " + chosen.getAbsolutePath());
            setEffectiveRecordingsDir(chosen, expected);
            return chosen;
        }

        // Priority 4: default app-specific storage
        File defaultDir = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "MMSdata");
        systemLogger.info(LOG_TAG, "Using default storage: " + defaultDir.getAbsolutePath());
        setEffectiveRecordingsDir(defaultDir, expected);
        return defaultDir;
    }

    /**
     * Records the chosen directory and flags a fallback by comparing its absolute path with the
     * expected path's absolute form. Expected /mnt/x resolved to a Documents/MMSdata directory gives true, and a
     * null expectation always gives false.
     */
    private void setEffectiveRecordingsDir(File dir, String expected) {
        effectiveRecordingsDir = dir;
        storageFallbackTriggered = (expected != null
                && !new File(expected).getAbsolutePath().equals(dir.getAbsolutePath()));
        if (storageFallbackTriggered) {
            systemLogger.error(LOG_TAG, "Storage fallback — expected \"" + expected
                    + "\" but resolved to \"" + dir.getAbsolutePath()
                    + "\". Recording will land on the fallback path and may not be picked up for upload.");
        }
    }

    /**
     * Returns the recordings-root tree URI string the persisted global settings ask for,
     * or {@code null} when no SAF URI is configured. Returns the value regardless of
     * whether SAF is currently active — use {@link #isSafActive()} to distinguish.
     */
    public String getConfiguredSafTreeUri() {
        return globalSettings != null ? globalSettings.getSafTreeUri() : null;
    }

    /** True when recordings are actually being routed through SAF (USB SSD, etc.) right now. */
    public boolean isSafActive() {
        return storageProvider != null && storageProvider.isSafMode();
    }

    /**
     * True when a SAF tree URI is configured but the app is currently not using SAF
     * storage and falls back to the local filesystem.
     */
    public boolean isSafFallbackTriggered() {
        // Before initialization globalSettings is null, so this reports false.
        String configured = getConfiguredSafTreeUri();
        if (configured == null || configured.isEmpty()) return false;
        return !isSafActive();
    }

    /**
     * True when the volume part of the configured SAF tree URI (the text after
     * {@code /tree/} up to the encoded colon) is not {@code primary}.
     */
    public boolean isSafTargetOnRemovableMedia() {
        String configured = getConfiguredSafTreeUri();
        if (configured == null || configured.isEmpty()) return false;
        // Expects a tree URI of the form …/tree/<volume>%3A<path>; without "/tree/" the target is
        // not treated as removable.
        int idx = configured.indexOf("/tree/");
        if (idx < 0) return false;
        // 6 is the length of "/tree/", so docId starts right after it; …/tree/primary%3ADocuments
        // gives primary%3ADocuments.
        String docId = configured.substring(idx + 6);
        int colon = docId.indexOf("%3A");
        // With no encoded colon, or one at index 0, the whole docId counts as the volume.
        // primary%3ADocuments gives primary, so the method returns false; ABCD-1234%3Arec gives
        // ABCD-1234, so it returns true.
        String volume = colon > 0 ? docId.substring(0, colon) : docId;
        return !"primary".equalsIgnoreCase(volume);
    }

    /**
     * Start or stop diagnostic-log capture to match the user's "Troubleshoot logging"
     * choice from {@link GlobalSettings}.
     *
     * The work happens on {@link #diagnosticsExecutor} so callers never block.
     */
    public void applyTroubleshootLoggingSetting(boolean enable) {
        // Read into a local once so the null check and the submit use the same reference.
        ExecutorService executor = diagnosticsExecutor;
        if (executor == null) return; // before onCreate
        // Requests run on the single diagnostics thread in call order. A stop queued by reconnect
        // therefore completes before the start queued by the initialization that follows it.
        executor.execute(() -> applyTroubleshootLoggingSettingBlocking(enable));
    }

    /**
     * Called only from the executor thread; the lock still serialises every access to
     * logcatCapture.
     */
    private void applyTroubleshootLoggingSettingBlocking(boolean enable) {
        synchronized (diagnosticsLock) {
            // A capture that exists but has stopped counts as not running, so enable=true replaces
            // it with a new one.
            boolean currentlyRunning = logcatCapture != null && logcatCapture.isRunning();
            // No-op when capture is already in the requested state; for example, enable=false with
            // no capture returns here.
            if (enable == currentlyRunning) {
                return;
            }
            if (logcatCapture != null) {
                // The old capture is stopped and dropped before deciding whether to start a new
                // one.
                logcatCapture.stop();
                logcatCapture = null;
            }
            if (!enable) {
                return;
            }
            // storageProvider is read when the task runs, so it must be set before the task is
            // queued. reconnect and shutdown pass false and never reach this check.
            if (storageProvider == null) {
                systemLogger.warning(LOG_TAG, "Cannot start troubleshoot logging — storage not ready yet");
                return;
            }
            logcatCapture = new LogcatCapture(storageProvider, systemLogger);
            logcatCapture.start();
        }
    }

    /**
     * Returns a new list on every call, empty before initialization; only CameraMmsWorker
     * instances contribute, in worker-context order.
     */
    public List<CameraEngine> getCameraEngines() {
        List<CameraEngine> engines = new ArrayList<>();
        if (workerRunnerManager == null) return engines;
        for (WorkerRunner.WorkerRunnerContext ctx : workerRunnerManager.getWorkerContexts()) {
            if (ctx.getWorker() instanceof CameraMmsWorker) {
                engines.add(((CameraMmsWorker) ctx.getWorker()).getEngine());
            }
        }
        return engines;
    }

    /**
     * Matches on the factory's configured worker id and also requires a CameraMmsWorker.
     * mmsWorkerId must not be null, because equals is called on it.
     */
    public CameraEngine findCameraEngineByWorkerId(String mmsWorkerId) {
        if (workerRunnerManager == null) return null;
        for (WorkerRunner.WorkerRunnerContext ctx : workerRunnerManager.getWorkerContexts()) {
            if (mmsWorkerId.equals(ctx.getWorkerFactory().getMMSConfiguration().getMMSWorkerId())
                    && ctx.getWorker() instanceof CameraMmsWorker) {
                return ((CameraMmsWorker) ctx.getWorker()).getEngine();
            }
        }
        return null;
    }

    /**
     * Stops at the first context with a matching id: if that worker is not a GPSWorkerBase the
     * result is null, even if a later context shares the id.
     */
    public GPSWorkerBase findGpsWorkerByWorkerId(String mmsWorkerId) {
        if (workerRunnerManager == null) return null;
        for (WorkerRunner.WorkerRunnerContext ctx : workerRunnerManager.getWorkerContexts()) {
            IWorkerFactory f = ctx.getWorkerFactory();
            if (!f.getMMSConfiguration().getMMSWorkerId().equals(mmsWorkerId)) continue;
            IWorker w = ctx.getWorker();
            if (w instanceof GPSWorkerBase) return (GPSWorkerBase) w;
            return null;
        }
        return null;
    }

    /**
     * Prefers the first GPS worker whose fused or non-fused state has a latitude set. Otherwise it
     * returns the first GPS worker seen, and null only when there is none. Contexts [internal
     * without latitude, serial with latitude] return the serial worker.
     */
    public GPSWorkerBase findFirstGpsWorkerWithFix() {
        if (workerRunnerManager == null) return null;
        GPSWorkerBase any = null;
        for (WorkerRunner.WorkerRunnerContext ctx : workerRunnerManager.getWorkerContexts()) {
            IWorker w = ctx.getWorker();
            if (!(w instanceof GPSWorkerBase)) continue;
            GPSWorkerBase gps = (GPSWorkerBase) w;
            if (any == null) any = gps;
            if (gps.getSensorFusedState().location_latitude_deg.isSet()
                    || gps.getNonFusedState().location_latitude_deg.isSet()) {
                return gps;
            }
        }
        return any;
    }

    /**
     * Returns the live {@link AndroidInternalGpsWorker} if one is currently registered
     * with the worker runner manager, or {@code null} otherwise.
     */
    public AndroidInternalGpsWorker findInternalGpsWorker() {
        // Matches by worker type, not by the internalgps id.
        if (workerRunnerManager == null) return null;
        for (WorkerRunner.WorkerRunnerContext ctx : workerRunnerManager.getWorkerContexts()) {
            IWorker w = ctx.getWorker();
            if (w instanceof AndroidInternalGpsWorker) {
                return (AndroidInternalGpsWorker) w;
            }
        }
        return null;
    }

    /**
     * Look up the in-memory MMS configuration for the given worker id, or
     * {@code null} if no such worker is registered.
     */
    public MMSConfiguration findWorkerConfigById(String mmsWorkerId) {
        // The first context whose id matches wins; persisting changes to the returned config goes
        // through saveWorkerConfig.
        if (workerRunnerManager == null) return null;
        for (WorkerRunner.WorkerRunnerContext ctx : workerRunnerManager.getWorkerContexts()) {
            if (ctx.getWorkerFactory().getMMSConfiguration().getMMSWorkerId().equals(mmsWorkerId)) {
                return ctx.getWorkerFactory().getMMSConfiguration();
            }
        }
        return null;
    }

    /**
     * Snapshot of every registered GPS-shaped worker configuration — internal,
     * USB-serial, and TCP/IP — projected into {@link GpsSourceChoices.Candidate}
     * records.
     */
    public List<GpsSourceChoices.Candidate> getGpsSourceCandidates() {
        // Configs of other types, such as cameras and the session coordinator, are skipped; order
        // follows the manager's worker contexts.
        List<GpsSourceChoices.Candidate> out = new ArrayList<>();
        if (workerRunnerManager == null) return out;
        for (WorkerRunner.WorkerRunnerContext ctx : workerRunnerManager.getWorkerContexts()) {
            MMSConfiguration cfg = ctx.getWorkerFactory().getMMSConfiguration();
            // The kind comes from the config class, not the worker id, so a TCP config under any
            // file name still reports TCP.
            if (cfg instanceof InternalGpsConfig) {
                out.add(new GpsSourceChoices.Candidate(
                        GpsSourceChoices.Kind.INTERNAL,
                        cfg.getMMSWorkerId(),
                        ((InternalGpsConfig) cfg).isEnabled()));
            } else if (cfg instanceof SerialConfig) {
                out.add(new GpsSourceChoices.Candidate(
                        GpsSourceChoices.Kind.SERIAL,
                        cfg.getMMSWorkerId(),
                        ((SerialConfig) cfg).isEnabled()));
            } else if (cfg instanceof TcpIpConfig) {
                out.add(new GpsSourceChoices.Candidate(
                        GpsSourceChoices.Kind.TCP,
                        cfg.getMMSWorkerId(),
                        ((TcpIpConfig) cfg).isEnabled()));
            }
        }
        return out;
    }

    /**
     * Stops workers, then network monitoring, queues the logging stop and stops the foreground
     * service. Clearing initialized lets a later initializeIfNeeded run again.
     */
    public void shutdown() {
        systemLogger.info(LOG_TAG, "Shutdown requested — stopping all workers");
        if (workerRunnerManager != null) {
            workerRunnerManager.stop();
        }
        if (networkInterfaceManager != null) {
            networkInterfaceManager.stop();
            networkInterfaceManagerStopped = true;
        }

        // Stop logcat capture before tearing down the service.
        applyTroubleshootLoggingSetting(false);

        stopService(new Intent(this, CameraForegroundService.class));

        // initializeIfNeeded appends to this list, as in reconnect.
        cameraFactories.clear();
        storageProvider = null;
        initialized = false;
        systemLogger.info(LOG_TAG, "Shutdown complete");
    }

    /**
     * Tear down all MMS workers and re-initialize them so they pick up current
     * hardware.
     */
    public void reconnect() {
        // Runs on the caller's thread and blocks through a full initializeIfNeeded, including
        // camera detection and USB probing.
        systemLogger.info(LOG_TAG, "Reconnect requested — tearing down workers");
        if (workerRunnerManager != null) {
            workerRunnerManager.stop();
            // Nulled so the lookup methods return empty results while the teardown runs.
            workerRunnerManager = null;
        }
        // Stop logcat capture before re-init so the fresh initializeIfNeeded() pass
        // below re-evaluates the persisted "Troubleshoot logging" setting cleanly.
        applyTroubleshootLoggingSetting(false);
        // Cleared because initializeIfNeeded appends to this list; without it the enabled-camera
        // count would include entries from the previous run.
        cameraFactories.clear();
        // Nulled so initialization chooses SAF or filesystem afresh; otherwise the old provider
        // would be kept, since the filesystem provider is only created when this is null.
        storageProvider = null;
        initialized = false;
        systemLogger.info(LOG_TAG, "Reconnect teardown complete — reinitializing");
        initializeIfNeeded();
    }

    // ── Serial Device Discovery ─────────────────────────────────────────────

    /**
     * Discover all usable serial-over-USB devices by probing every connected USB
     * device for a serial driver.  Each matched USB device produces one or more
     * {@link SerialGpsWorkerFactory} registrations (one per serial port).
     */
    private void discoverSerialDevices(List<IWorkerFactory> factories, File configDir, String recordingsRoot) {
        // A missing UsbManager or an empty device list skips serial discovery; the rest of
        // initialization goes on.
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            systemLogger.warning(LOG_TAG, "UsbManager not available — skipping serial device discovery");
            return;
        }

        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        if (deviceMap.isEmpty()) {
            systemLogger.info(LOG_TAG, "No USB devices connected — skipping serial discovery");
            return;
        }

        // Probe with the library's default prober first, then with the custom
        // prober from SerialGpsWorkerFactory.
        UsbSerialProber defaultProber = UsbSerialProber.getDefaultProber();
        // Each device is tried with the default prober and, when it finds no driver, with the
        // custom one; hot-plug handling uses the same pair.
        UsbSerialProber cdcFallbackProber = SerialGpsWorkerFactory.buildCustomProber();

        // ── Diagnostic: log every USB device visible to the app ──
        logConnectedUsbDevices(usbManager, deviceMap);

        // Counts registered ports, so a device with two ports adds 2.
        int deviceIndex = 0;
        for (UsbDevice device : deviceMap.values()) {
            UsbSerialDriver driver = defaultProber.probeDevice(device);
            if (driver == null) driver = cdcFallbackProber.probeDevice(device);

            if (driver == null) {
                continue; // Not a serial device
            }

            // Check if this is a well-known device (best effort recognition)
            WellKnownUSBDevice known = WellKnownUSBDevice.findByVidPid(
                    device.getVendorId(), device.getProductId());
            List<UsbSerialPort> ports = driver.getPorts();

            // One factory per port; an unknown device with two ports gets ids ending in 0 and 1.
            for (int portIndex = 0; portIndex < ports.size(); portIndex++) {
                String worker_id = buildSerialWorkerId(device, portIndex, known);
                SerialConfig config = loadOrCreate(configDir, worker_id, SerialConfig.class);

                if (config == null) {
                    config = createDeviceSpecificSerialConfig(device, known);
                    systemLogger.info(LOG_TAG, "Created new config for " + worker_id
                            + (known != null ? " (" + known.description + ")" : ""));
                }

                config.setRecordingRoot(recordingsRoot);
                setConfigFilePath(config, configDir, worker_id);
                // Saved on every start, so a new device's defaults reach disk the first time it is
                // seen, and a loaded config is rewritten with the current recording root.
                saveWorkerConfig(config);

                factories.add(new SerialGpsWorkerFactory(this, worker_id, config, device));
                deviceIndex++;
                systemLogger.info(LOG_TAG, "Registered serial factory: " + worker_id);
            }
        }

        systemLogger.info(LOG_TAG, "Serial discovery complete: " + deviceIndex + " device(s) found");
    }

    /**
     * Build a stable worker ID for a serial GPS device.
     * Known devices use "serial" + smd_internal_identifier, plus the port index for ports after
     * the first. Unknown devices use the
     * VID+PID hex format plus the port index for uniqueness.
     */
    private static String buildSerialWorkerId(UsbDevice device, int portIndex,
                                                WellKnownUSBDevice known) {
        if (known != null) {
            // Known devices get "serial" plus their identifier; ports after the first add their index.
            return "serial" + known.smd_internal_identifier + (portIndex > 0 ? String.valueOf(portIndex) : "");
        }
        // Four lower-case hex digits each for VID and PID, then the port index; VID 0x1234, PID
        // 0x00AB, port 1 gives serial123400ab1. Locale.US keeps the digits ASCII on any device
        // locale, so ids and file names stay stable.
        return String.format(Locale.US, "serial%04x%04x%d",
                device.getVendorId(), device.getProductId(), portIndex);
    }

    /**
     * Create a new SerialConfig prefilled with the correct device-specific defaults.
     */
    private SerialConfig createDeviceSpecificSerialConfig(UsbDevice device, WellKnownUSBDevice known) {
        // Used only when no readable config file exists for the worker id.
        SerialConfig config = new SerialConfig();
        // Always store the actual VID of the device.
        config.setPreferredVendorId(device.getVendorId());
        // Unknown devices keep the class defaults apart from the vendor id.
        if (known != null) {
            // Apply device-specific metadata
            config.setMMSWorkerId(known.smd_internal_identifier);
            config.setMMSDisplayName(known.description);
            // At most one vendor preset is applied, checked in the order shown; a device matching
            // none keeps the plain defaults.
            if (known.isXSens()) {
                config.setXSensDefaults();
            } else if (known.isNovatel()) {
                config.setNovAtelDefaults();
            } else if (known.isUblox()) {
                config.setUbloxDefaults();
            }
        }
        return config;
    }

    /** Log all connected USB devices at startup for diagnostics. */
    private void logConnectedUsbDevices(UsbManager usbManager, HashMap<String, UsbDevice> deviceMap) {
        // One line per device with its map key, VID and PID in hex, device name, permission state
        // and WellKnownUSBDevice match; discovery does not use these results.
        systemLogger.info(LOG_TAG, "USB Diagnostics: " + deviceMap.size() + " USB device(s) connected:");
        for (Map.Entry<String, UsbDevice> entry : deviceMap.entrySet()) {
            UsbDevice d = entry.getValue();
            WellKnownUSBDevice known = WellKnownUSBDevice.findByVidPid(d.getVendorId(), d.getProductId());
            String label = (known != null) ? " [KNOWN: " + known.description + " (" + known.smd_internal_identifier + ")]" : " [UNKNOWN device]";
            boolean hasPerm = usbManager.hasPermission(d);
            systemLogger.info(LOG_TAG, String.format(Locale.US,
                    "  %s: VID=0x%04X PID=0x%04X name=%s perm=%s%s",
                    entry.getKey(), d.getVendorId(), d.getProductId(),
                    d.getDeviceName(), hasPerm ? "YES" : "NO", label));
        }
    }

    /**
     * Handle a USB device attached after the app has already been initialized.
     * If a serial driver matches, a worker factory is registered dynamically for
     * each port that has no worker yet.
     */
    public void onUsbDeviceAttached(UsbDevice device) {
        // Attaches before initialization are ignored; a device still attached is found by
        // discoverSerialDevices during initializeIfNeeded.
        if (!initialized || workerRunnerManager == null) {
            systemLogger.warning(LOG_TAG, "USB device attached but app not yet initialized — will be picked up on init");
            return;
        }

        UsbSerialProber defaultProber = UsbSerialProber.getDefaultProber();
        UsbSerialProber cdcFallbackProber = SerialGpsWorkerFactory.buildCustomProber();

        UsbSerialDriver driver = defaultProber.probeDevice(device);
        if (driver == null) driver = cdcFallbackProber.probeDevice(device);

        if (driver == null) {
            systemLogger.info(LOG_TAG, "Attached USB device is not a serial device — ignoring");
            return;
        }

        WellKnownUSBDevice known = WellKnownUSBDevice.findByVidPid(
                device.getVendorId(), device.getProductId());
        // A literal path naming the same directory as CONFIG_DIR.
        File configDir = new File("/sdcard/setting/");
        // getRecordingsRoot re-runs resolveRecordingsDir, which also rewrites
        // effectiveRecordingsDir, expectedRecordingsPath and the fallback flag and logs the choice
        // again.
        String recordingsRoot = getRecordingsRoot();

        List<UsbSerialPort> ports = driver.getPorts();
        for (int portIndex = 0; portIndex < ports.size(); portIndex++) {
            String worker_id = buildSerialWorkerId(device, portIndex, known);

            // Check if already registered
            if (workerRunnerManager.hasWorker(worker_id)) {
                // Ports already registered at startup or by an earlier attach are skipped, so the
                // same id is never added twice from here.
                systemLogger.info(LOG_TAG, "Serial worker " + worker_id + " already registered — skipping");
                continue;
            }

            SerialConfig config = loadOrCreate(configDir, worker_id, SerialConfig.class);
            if (config == null) {
                config = createDeviceSpecificSerialConfig(device, known);
                systemLogger.info(LOG_TAG, "Created new config for hot-plugged " + worker_id
                        + (known != null ? " (" + known.description + ")" : ""));
            }
            config.setRecordingRoot(recordingsRoot);
            setConfigFilePath(config, configDir, worker_id);
            // Saved as in startup discovery, so the config file exists from the first attach on.
            saveWorkerConfig(config);

            SerialGpsWorkerFactory factory = new SerialGpsWorkerFactory(this, worker_id, config, device);
            // Added to the running manager directly, whereas startup discovery passes the full
            // list to start.
            workerRunnerManager.addWorker(factory);
            systemLogger.info(LOG_TAG, "Dynamically registered serial worker: " + worker_id);
        }
    }

    /** Returns the recordings root from global settings, or default external files dir. */
    private String getRecordingsRoot() {
        // The settings branch runs whenever initialization has loaded them; the other branch
        // covers a null globalSettings with the default app-specific directory.
        if (globalSettings != null) {
            return resolveRecordingsDir(globalSettings).getAbsolutePath();
        }
        return new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "MMSdata")
                .getAbsolutePath();
    }

    // ── Virtual Camera Discovery ────────────────────────────────────────────

    private void discoverVirtualCameras(List<IWorkerFactory> factories, File configDir, String recordingsRoot) {
        // Discover from JSON config files matching virtualcamera*.json
        File[] vcFiles = (configDir != null)
                ? configDir.listFiles((dir, name) -> name.matches("^virtualcamera.*\\.json$"))
                : null;

        // listFiles returns names in no guaranteed order, so virtual camera factories register in
        // whatever order the file system gives.
        if (vcFiles != null && vcFiles.length > 0) {
            for (File cf : vcFiles) {
                String worker_id = cf.getName().replace(".json", "");
                VirtualCameraConfig config = loadOrCreate(configDir, worker_id, VirtualCameraConfig.class);
                if (config == null) {
                    // An unreadable file falls back to a default built with index 0; the index is
                    // then replaced from the file name below.
                    config = new VirtualCameraConfig(0);
                }

                // Derive virtual index from the worker id suffix:
                // virtualcamera0 -> 0, virtualcamera1 -> 1, etc.
                String suffix = worker_id.replaceFirst("^virtualcamera", "");
                // Index from the name suffix: virtualcamera2.json gives 2 and virtualcamera.json
                // gives 0, while virtualcamerax.json logs a warning and gives 0.
                int vIdx = 0;
                if (!suffix.isEmpty()) {
                    try {
                        vIdx = Integer.parseInt(suffix);
                    } catch (NumberFormatException e) {
                        systemLogger.warning(LOG_TAG, "Virtual camera config " + cf.getName()
                                + " has non-numeric suffix '" + suffix
                                + "' — falling back to index 0, may collide with virtualcamera0");
                    }
                }
                // Index, folders and ids are overwritten from the file name on every start,
                // whatever the JSON holds.
                config.setVirtualIndex(vIdx);
                config.setRecordingRoot(recordingsRoot);
                config.setDataTypeDirectoryName("Video");
                config.setWorkerDirectoryName(VirtualCameraConfig.buildWorkerDir(vIdx));
                config.setMMSWorkerId(worker_id);
                config.setMMSDisplayName(worker_id);
                setConfigFilePath(config, configDir, worker_id);

                factories.add(new VirtualCameraWorkerFactory(this, config));
                systemLogger.info(LOG_TAG, "Registered virtual camera factory from config: " + cf.getName());
            }
        } else {
            // No config files found. Create and save one default config.
            String worker_id = VirtualCameraConfig.buildWorkerId(0);
            // Reached when nothing matches virtualcamera*.json or the directory cannot be listed;
            // one default with index 0 is built.
            VirtualCameraConfig config = new VirtualCameraConfig(0);

            config.setRecordingRoot(recordingsRoot);
            config.setDataTypeDirectoryName("Video");
            config.setWorkerDirectoryName(VirtualCameraConfig.buildWorkerDir(0));
            setConfigFilePath(config, configDir, worker_id);
            // Unlike the file-based virtual cameras, this default is saved right away.
            saveWorkerConfig(config);

            factories.add(new VirtualCameraWorkerFactory(this, config));
            systemLogger.info(LOG_TAG, "Created default virtual camera factory: " + worker_id);
        }
    }

    // ── TCP/IP Config Discovery ─────────────────────────────────────────────

    private void discoverTcpConfigs(List<IWorkerFactory> factories, File configDir, String recordingsRoot) {
        // Matches any name starting with tcpgps, such as tcpgps.json and tcpgps2.json.
        File[] tcpFiles = configDir.listFiles((dir, name) -> name.matches("^tcpgps.*\\.json$"));

        if (tcpFiles != null && tcpFiles.length > 0) {
            for (File cf : tcpFiles) {
                String worker_id = cf.getName().replace(".json", "");
                TcpIpConfig config = loadOrCreate(configDir, worker_id, TcpIpConfig.class);
                if (config == null) {
                    // An unreadable file gets plain defaults but is still registered under the
                    // file's id.
                    config = new TcpIpConfig();
                }
                config.setRecordingRoot(recordingsRoot);
                setConfigFilePath(config, configDir, worker_id);

                // Every TCP factory shares the process-wide networkInterfaceManager.
                factories.add(new TcpGpsWorkerFactory(worker_id, config, networkInterfaceManager));
                systemLogger.info(LOG_TAG, "Registered TCP factory from config: " + cf.getName());
            }
        } else {
            // No config files found: register a disabled default TCP worker
            TcpIpConfig config = new TcpIpConfig();
            // Registered disabled and never saved here, so each start without tcpgps*.json files
            // repeats this default until something writes tcpgps.json; the path set below lets
            // saveWorkerConfig do so.
            config.setEnabled(false);
            config.setRecordingRoot(recordingsRoot);
            setConfigFilePath(config, configDir, "tcpgps");

            factories.add(new TcpGpsWorkerFactory("tcpgps", config, networkInterfaceManager));
            systemLogger.info(LOG_TAG, "Created default TCP factory (disabled): tcpgps");
        }
    }

    // ── Accessors ───────────────────────────────────────────────────────────

    public static MultiCamApplication getInstance() {
        return instance;
    }

    public SystemLogger getSystemLogger() {
        return systemLogger;
    }

    public NetworkInterfaceManager getNetworkInterfaceManager() { return networkInterfaceManager; }

    public GlobalSettings getGlobalSettings() {
        return globalSettings;
    }

    public StorageProvider getStorageProvider() {
        return storageProvider;
    }

    /**
     * Static, so it is usable before initialization.
     */
    public static File getConfigDir() {
        return CONFIG_DIR;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Null until a recordings directory has first been resolved.
     */
    public File getEffectiveRecordingsDir() {
        return effectiveRecordingsDir;
    }

    public String getExpectedRecordingsPath() {
        return expectedRecordingsPath;
    }

    /**
     * Reflects the most recent resolution, which hot-plug handling can repeat.
     */
    public boolean isStorageFallbackTriggered() {
        return storageFallbackTriggered;
    }

    public boolean isRecordAnywayAcknowledged() {
        return recordAnywayAcknowledged;
    }

    /**
     * Mark that the user has explicitly acknowledged the storage fallback and wants to
     * start recording anyway.
     */
    public void acknowledgeRecordAnyway() {
        // Nothing shown resets this flag; it stays set through reconnect and shutdown for the life
        // of the process.
        recordAnywayAcknowledged = true;
    }

    /**
     * Null before initialization and during a reconnect, so callers must check.
     */
    public WorkerRunnerManager getWorkerRunnerManager() {
        return workerRunnerManager;
    }
}
