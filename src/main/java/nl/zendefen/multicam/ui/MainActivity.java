/*
 * Drives the main screen: after camera, audio and location permissions and, on Android 11+,
 * all-files access, it starts the camera foreground service, initializes the application's workers
 * and binds the UI to the WorkerRunnerManager that MultiCamApplication holds. State flows from the
 * application singleton into two RecyclerView adapters (camera previews and worker status) and
 * into the top and bottom bar views. One main-thread Handler carries listener callbacks, delayed
 * retries and a 2-second telemetry poll that repaints all of them. Connect and reconnect work runs
 * on a single-thread executor, then posts back to re-read the manager and register this activity
 * as its listener, while settings dialogs call back through the Host interfaces.
 */
package nl.zendefen.multicam.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.zendefen.mms.core.WorkerRunner;
import nl.zendefen.multicam.R;
import nl.zendefen.multicam.mms.WorkerRunnerManager;
import nl.zendefen.multicam.network.NetworkInterfaceManager;
import nl.zendefen.multicam.workers.WorkerStatus;
import nl.zendefen.multicam.workers.camera.CameraEngine;

/**
 * Main Activity — MultiCam MMS.
 * <p>
 * - Top bar with GPS/IMU/Sync status indicators and connection pill button
 * - Camera preview grid (up to 2 columns)
 * - Worker status list; tapping a worker opens its settings dialog
 * - Color-coded status: green=ok, orange=warning, red=error
 * - Button color matches connection status (grey/orange/green/red)
 */
public class MainActivity extends AppCompatActivity
        implements WorkerRunnerManager.WorkerManagerListener,
                   WorkerSettingsDialogFragment.Host,
                   GlobalSettingsDialogFragment.Host {

    private static final String LOG_TAG = "MainActivity";

    /**
     * Checked together by hasAllPermissions and requested together on first launch; a refusal does
     * not stop initialization, because the result callback continues either way.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /** Debounce window for connect/reconnect button. */
    private static final long CONNECT_BUTTON_DEBOUNCE_MS = 2500;

    /** Telemetry poll interval for top-bar status indicators. */
    private static final long TELEMETRY_POLL_INTERVAL_MS = 2000;

    // ── Top bar: status indicators ──
    private TextView tvGpsStatus;
    private TextView tvImuStatus;
    private TextView tvSyncStatus;

    private TextView tvNetworkInfo;
    private TextView tvNetworkAdapterName;
    private TextView tvAdapterIndex;

    /**
     * Pairs of adapter label and URL, replaced as a whole by updateNetworkInfoDisplay;
     * currentAdapterIndex points into this list and is reset to 0 whenever the new list is shorter
     * than the index.
     */
    private List<AbstractMap.SimpleEntry<String, String>> networkAdapters = new ArrayList<>();
    private int currentAdapterIndex = 0;
    /**
     * Main-looper handler shared by the delayed refreshes, the poll chain and the posts from
     * background threads, so every view update runs on the UI thread; onDestroy removes the poller
     * and the preview refresh runnable from it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from the reconnect confirmation until the background reconnect posts back; while set,
     * updateConnectionState leaves the status text and the button alone so the RECONNECT label
     * stays visible.
     */
    private boolean reconnecting = false;

    // ── Center: camera previews + worker status ──
    private RecyclerView rvCameraPreviews;
    private RecyclerView rvWorkerStatus;

    private CameraPreviewAdapter cameraAdapter;
    private WorkerStatusAdapter workerStatusAdapter;
    private GridLayoutManager cameraLayoutManager;

    // ── Bottom bar: MMS connection ──
    private TextView tvMmsStatus;
    private MaterialButton btnMmsConnect;

    // ── Pause test ──
    private MaterialButton btnPauseTest;
    private View pauseBanner;
    private TextView pauseBannerElapsed;
    private nl.zendefen.multicam.mms.PauseCoordinator.Listener pauseListener;
    // ── /Pause test ──

    private ImageView ivWifiIndicator;
    private ImageView ivEthernetIndicator;
    private NetworkInterfaceManager.NetworkChangeListener networkChangeListener;

    // ── Telemetry polling ──
    private boolean telemetryPollingActive = false;
    /**
     * Starts at -1 so the first telemetry poll never matches a real count and always rebinds the
     * camera grid once.
     */
    private int lastKnownEnabledCameraCount = -1;
    /**
     * Kept as one instance so the staggered posts from onWorkerSettingsSaved can all be removed in
     * onDestroy with a single removeCallbacks.
     */
    private final Runnable refreshPreviewsRunnable = this::refreshCameraPreviews;
    /**
     * Snapshot of the enabled engines last given to the preview adapter; the poller compares
     * instances against it to spot engines that were swapped while the count stayed the same.
     */
    private List<CameraEngine> lastBoundEngines = new ArrayList<>();

    /**
     * Self-rescheduling poll: each run repaints the indicators and the pause counter, then posts
     * itself again. Clearing telemetryPollingActive ends the chain at its next run even if a post
     * is already queued, and stopTelemetryPolling also drops the queued post.
     */
    private final Runnable telemetryPoller = new Runnable() {
        @Override
        public void run() {
            if (!telemetryPollingActive) return;
            updateTelemetryIndicators();
            updatePauseBannerCounter();
            mainHandler.postDelayed(this, TELEMETRY_POLL_INTERVAL_MS);
        }
    };

    // ── Application ──
    private nl.zendefen.multicam.logging.SystemLogger logger;
    private WorkerRunnerManager workerRunnerManager;
    private ExecutorService backgroundExecutor;

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started. Both branches end in ensureAllFilesAccessThenInit, so a
     * denied permission only adds a long toast and initialization still runs with whatever was
     * granted.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    permissions -> {
                        permissionRequestPending = false;
                        // Any single false in the result map makes allGranted false; an empty map
                        // leaves it true.
                        boolean allGranted = true;
                        for (Boolean granted : permissions.values()) {
                            if (!granted) {
                                allGranted = false;
                                break;
                            }
                        }
                        if (allGranted) {
                            ensureAllFilesAccessThenInit();
                        } else {
                            Toast.makeText(this,
                                    "Permissions required for full functionality",
                                    Toast.LENGTH_LONG).show();
                            ensureAllFilesAccessThenInit();
                        }
                    });

    /**
     * Per-instance flag so the fallback dialog appears at most once, even though onResume calls
     * maybeShowStorageMisconfigDialog on every resume.
     */
    private boolean storageMisconfigDialogShown = false;

    /** True while the runtime permission request launched from onCreate awaits its result. */
    private boolean permissionRequestPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The logger is taken before bindViews and setupButtons because setupPauseTestButton logs
        // through it.
        logger = nl.zendefen.multicam.MultiCamApplication
                .getInstance().getSystemLogger();
        // One thread, so connect, reconnect and worker restart requests run one at a time in the
        // order they were submitted.
        backgroundExecutor = Executors.newSingleThreadExecutor();

        // Order matters: setupAdapters and setupButtons use the view fields that bindViews fills,
        // and bindViews already renders network info into them.
        bindViews();
        setupAdapters();
        setupButtons();

        // With every permission already held, initialization goes ahead directly; otherwise it
        // waits for the launcher callback above.
        if (hasAllPermissions()) {
            ensureAllFilesAccessThenInit();
        } else {
            permissionRequestPending = true;
            permissionLauncher.launch(REQUIRED_PERMISSIONS);
        }
    }

    /**
     * On Android 11+ asks for the MANAGE_EXTERNAL_STORAGE ("All files access")
     * permission before initializing; otherwise initializes right away.
     */
    private void ensureAllFilesAccessThenInit() {
        // On API 30 and later without external storage manager access, the user is sent to the
        // system all-files screen for this package and initialization is skipped for now.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
                && !android.os.Environment.isExternalStorageManager()) {
            Toast.makeText(this,
                    "Please grant \"All files access\" so settings can be stored at /sdcard/setting/",
                    Toast.LENGTH_LONG).show();
            Intent intent = new Intent(
                    android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(android.net.Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            // The settings screen returns asynchronously; onResume() re-enters
            // this method and proceeds to initializeAndConnect() once access exists.
            return;
        }
        initializeAndConnect();
    }

    // ── View binding ──

    private void bindViews() {
        tvGpsStatus = findViewById(R.id.tvGpsStatus);
        tvImuStatus = findViewById(R.id.tvImuStatus);
        tvSyncStatus = findViewById(R.id.tvSyncStatus);
        tvNetworkInfo = findViewById(R.id.tvNetworkInfo);
        tvNetworkAdapterName = findViewById(R.id.tvNetworkAdapterName);
        tvAdapterIndex = findViewById(R.id.tvAdapterIndex);

        rvCameraPreviews = findViewById(R.id.rvCameraPreviews);
        rvWorkerStatus = findViewById(R.id.rvWorkerStatus);

        tvMmsStatus = findViewById(R.id.tvMmsStatus);
        btnMmsConnect = findViewById(R.id.btnMmsConnect);

        ivWifiIndicator = findViewById(R.id.ivWifiIndicator);
        ivEthernetIndicator = findViewById(R.id.ivEthernetIndicator);

        MaterialCardView networkInfoCard = findViewById(R.id.networkInfoCard);
        if (networkInfoCard != null) {
            networkInfoCard.setOnClickListener(v -> {
                if (networkAdapters.size() > 1) {
                    // Cycles the shown adapter only when two or more exist; with three adapters
                    // the index runs 0, 1, 2, 0.
                    currentAdapterIndex = (currentAdapterIndex + 1) % networkAdapters.size();
                    renderCurrentAdapter();
                }
            });
        }

        ImageButton btnGlobal = findViewById(R.id.btnGlobalSettings);
        if (btnGlobal != null) {
            btnGlobal.setOnClickListener(v -> showGlobalSettingsDialog());
        }

        // Registers for network changes and renders the first network info right away, so it must
        // come after the network views are bound.
        registerNetworkInfoListener();
    }

    // ── Adapters ──

    private void setupAdapters() {
        cameraAdapter = new CameraPreviewAdapter();
        // Each time a preview cell is bound, its TextureView is handed to the matching engine
        // through onTextureViewReady.
        cameraAdapter.setBindCallback(this::onTextureViewReady);

        // Starts with two columns; refreshCameraPreviews narrows this to one column when fewer
        // than two engines are enabled.
        cameraLayoutManager = new GridLayoutManager(this, 2);
        rvCameraPreviews.setLayoutManager(cameraLayoutManager);
        rvCameraPreviews.setAdapter(cameraAdapter);

        workerStatusAdapter = new WorkerStatusAdapter();
        // Tapping a worker row opens its settings dialog with that row's data.
        workerStatusAdapter.setWorkerClickCallback(this::showWorkerSettingsDialog);
        rvWorkerStatus.setLayoutManager(new LinearLayoutManager(this));
        rvWorkerStatus.setAdapter(workerStatusAdapter);
    }

    /**
     * Any dialog already shown under the same tag is dismissed first, so only one worker settings
     * dialog exists at a time. The dialog receives only the worker id and looks up its data
     * through the Host methods below; a null row is ignored.
     */
    private void showWorkerSettingsDialog(WorkerDisplayInfo info) {
        if (info == null) return;
        WorkerSettingsDialogFragment existing = (WorkerSettingsDialogFragment)
                getSupportFragmentManager().findFragmentByTag("WorkerSettingsDialog");
        if (existing != null) existing.dismissAllowingStateLoss();

        WorkerSettingsDialogFragment dialog = WorkerSettingsDialogFragment.newInstance(info.getWorkerId());
        dialog.show(getSupportFragmentManager(), "WorkerSettingsDialog");
    }

    // ── WorkerSettingsDialogFragment.Host ─────────────────────────────────────

    @Override
    public WorkerDisplayInfo findWorkerInfoById(String workerId) {
        // Rebuilds the full display list on every call and returns the first entry whose id
        // matches, or null when the id is unknown or no manager is set yet. workerId must be
        // non-null, since equals is called on it.
        for (WorkerDisplayInfo info : buildWorkerDisplayInfos()) {
            if (workerId.equals(info.getWorkerId())) return info;
        }
        return null;
    }

    @Override
    public nl.zendefen.multicam.workers.camera.CameraEngine findCameraEngineById(String workerId) {
        // Delegates to the application, which owns the engines; the dialog uses this to reach the
        // live camera behind a worker id.
        return nl.zendefen.multicam.MultiCamApplication.getInstance()
                .findCameraEngineByWorkerId(workerId);
    }

    @Override
    public nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase findGpsWorkerById(String workerId) {
        return nl.zendefen.multicam.MultiCamApplication.getInstance()
                .findGpsWorkerByWorkerId(workerId);
    }

    @Override
    public nl.zendefen.mms.configuration.MMSConfiguration findWorkerConfigById(String workerId) {
        return nl.zendefen.multicam.MultiCamApplication.getInstance()
                .findWorkerConfigById(workerId);
    }

    @Override
    public void onWorkerSettingsSaved(String workerId) {
        // The preview grid and worker list are refreshed before any restart, so the new enable
        // flags show at once.
        refreshCameraPreviews();
        workerStatusAdapter.setWorkers(buildWorkerDisplayInfos());
        Toast.makeText(this, "Settings saved for " + workerId, Toast.LENGTH_SHORT).show();
        logger.info(LOG_TAG, "Settings saved for worker " + workerId);

        // Skip restart for SessionCoordinator — it is not a runnable worker/hub.
        if (nl.zendefen.multicam.MultiCamApplication.getInstance()
                .findWorkerConfigById(workerId) instanceof nl.zendefen.multicam.mms.SessionCoordinatorConfig) {
            return;
        }

        // A restart is requested only while the manager is running; when it is not, the save only
        // refreshes the UI and shows the toast.
        if (workerRunnerManager != null && workerRunnerManager.isRunning()) {
            // The restart request runs on the background executor so the UI thread is not blocked
            // by it.
            backgroundExecutor.execute(() ->
                    workerRunnerManager.requestWorkerRestart(workerId));

            // The restart runs asynchronously; re-bind the preview surfaces
            // a few times while it settles.
            long[] delays = {700L, 1_500L, 3_500L};
            // The same runnable is posted three times, at 0.7, 1.5 and 3.5 seconds; each run
            // rebuilds the preview list from the engines present at that moment, so engines that
            // appear late are still picked up.
            for (long delay : delays) {
                mainHandler.postDelayed(refreshPreviewsRunnable, delay);
            }
        }
    }

    /**
     * Like the worker dialog, an existing dialog under the same tag is dismissed before a new one
     * is shown.
     */
    private void showGlobalSettingsDialog() {
        GlobalSettingsDialogFragment existing = (GlobalSettingsDialogFragment)
                getSupportFragmentManager().findFragmentByTag("GlobalSettingsDialog");
        if (existing != null) existing.dismissAllowingStateLoss();

        GlobalSettingsDialogFragment dialog = GlobalSettingsDialogFragment.newInstance();
        dialog.show(getSupportFragmentManager(), "GlobalSettingsDialog");
    }

    @Override
    public void onGlobalSettingsSaved() {
        // Only logged; the saved global settings are not applied to running workers here.
        logger.info(LOG_TAG, "Global settings saved — restart required to apply");
    }

    // ── Buttons ──

    private void setupButtons() {
        MaterialButton startBtn = findViewById(R.id.btnStartRecording);
        MaterialButton stopBtn = findViewById(R.id.btnStopRecording);
        // The recording start and stop buttons are always hidden on this screen.
        if (startBtn != null) startBtn.setVisibility(View.GONE);
        if (stopBtn != null) stopBtn.setVisibility(View.GONE);

        if (btnMmsConnect != null) {
            btnMmsConnect.setOnClickListener(v -> onConnectButtonClicked());
        }

        MaterialButton launchMmsBtn = findViewById(R.id.btnLaunchMmsTopBar);
        if (launchMmsBtn != null) {
            launchMmsBtn.setOnClickListener(v -> {
                // Opens another installed app by its package name; when that app has no launch
                // intent the tap does nothing.
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.termux");
                if (intent != null) {
                    // NEW_TASK starts it in its own task and REORDER_TO_FRONT brings an existing
                    // instance forward instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            });
        }

        MaterialButton restartBtn = findViewById(R.id.btnAppRestart);
        if (restartBtn != null) {
            restartBtn.setOnClickListener(v -> {
                // Restart only happens after confirmation; Cancel just closes the dialog.
                androidx.appcompat.app.AlertDialog alertDialog =
                        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                        .setTitle("Restart")
                        .setMessage("Restart the application? All sensors will be reinitialized.")
                        .setPositiveButton("Restart", (d, w) -> executeAppRestart())
                        .setNegativeButton("Cancel", null)
                        .create();
                
                // The button colors are set in the show listener because that is when the dialog's
                // buttons have been built and getButton can return them.
                alertDialog.setOnShowListener(dialogInterface -> {
                    alertDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.multicam_accent));
                    alertDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.multicam_on_surface));
                });
                alertDialog.show();
            });
        }

        setupPauseTestButton();
    }

    /**
     * Wires the PAUSE test button and the overlay banner.
     */
    private void setupPauseTestButton() {
        btnPauseTest = findViewById(R.id.btnPauseTest);
        pauseBanner = findViewById(R.id.pauseBanner);
        pauseBannerElapsed = findViewById(R.id.pauseBannerElapsed);

        logger.info(LOG_TAG, "setupPauseTestButton: btn=" + (btnPauseTest != null)
                + " banner=" + (pauseBanner != null)
                + " elapsed=" + (pauseBannerElapsed != null));

        if (btnPauseTest != null) {
            // The button toggles the shared PauseCoordinator; the label change comes from the
            // listener below, not from this click.
            btnPauseTest.setOnClickListener(v ->
                    nl.zendefen.multicam.mms.PauseCoordinator.getInstance().togglePause());
        }
        if (pauseBanner != null) {
            // Tapping the banner resumes too, in case the user can't reach the button.
            pauseBanner.setOnClickListener(v ->
                    nl.zendefen.multicam.mms.PauseCoordinator.getInstance().resumeAll());
            // The banner starts hidden; only the pause listener shows it.
            pauseBanner.setVisibility(View.GONE);
        }

        // Registered on the PauseCoordinator singleton, and removed in onDestroy; on each change it
        // relabels the button and shows or hides the banner. bringToFront raises the banner above
        // its siblings so it covers the camera grid, and requestLayout makes it measure again once
        // it becomes visible.
        pauseListener = paused -> {
            logger.info(LOG_TAG, "PauseCoordinator listener fired, paused=" + paused
                    + " bannerView=" + (pauseBanner != null));
            if (btnPauseTest != null) {
                btnPauseTest.setText(paused ? "RESUME" : "PAUSE (test)");
            }
            if (pauseBanner != null) {
                pauseBanner.setVisibility(paused ? View.VISIBLE : View.GONE);
                pauseBanner.bringToFront();
                if (paused) pauseBanner.requestLayout();
            }
        };
        nl.zendefen.multicam.mms.PauseCoordinator.getInstance().addListener(pauseListener);
    }

    /**
     * Refreshes elapsed-paused counter on the overlay banner. Called from
     * the telemetry poller on every poll. No-op when not paused.
     */
    private void updatePauseBannerCounter() {
        // Returns without work when the elapsed view is missing or no pause is active. Whole
        // seconds come from integer division of nanoseconds, and minutes are not capped: 125 s
        // shows 02:05 and 3725 s shows 62:05.
        if (pauseBannerElapsed == null) return;
        nl.zendefen.multicam.mms.PauseCoordinator co =
                nl.zendefen.multicam.mms.PauseCoordinator.getInstance();
        if (!co.isPaused()) return;
        long totalSec = co.elapsedPausedNanos() / 1_000_000_000L;
        long m = totalSec / 60;
        long s = totalSec % 60;
        pauseBannerElapsed.setText(String.format(java.util.Locale.US, "%02d:%02d", m, s));
    }
    // ── /Pause test ──

    private void executeAppRestart() {
        // Starts this app's launch activity in a fresh task, with CLEAR_TASK removing the current
        // task's activities, then ends the process. exit(0) runs even when no launch intent is
        // found, in which case the app just closes.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        Runtime.getRuntime().exit(0);
    }

    private void onConnectButtonClicked() {
        // Does nothing when the button view is missing.
        if (btnMmsConnect == null) return;

        // A running manager needs confirmation because reconnecting stops every worker; otherwise
        // the first connect starts without a dialog.
        if (workerRunnerManager != null && workerRunnerManager.isRunning()) {
            androidx.appcompat.app.AlertDialog alertDialog =
                    new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                    .setTitle("Reconnect")
                    .setMessage("Stop all workers and reconnect?")
                    .setPositiveButton("Reconnect", (d, w) -> executeReconnect())
                    .setNegativeButton("Cancel", null)
                    .create();
                    
            // Same button coloring as the restart dialog, applied once the buttons exist.
            alertDialog.setOnShowListener(dialogInterface -> {
                alertDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.multicam_accent));
                alertDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.multicam_on_surface));
            });
            alertDialog.show();
        } else {
            executeConnect();
        }
    }

    /** Full reconnect: stop everything, reinitialize from scratch. */
    private void executeReconnect() {
        // reconnecting is set before the label is applied so that state callbacks arriving during
        // the reconnect do not overwrite RECONNECT.
        reconnecting = true;
        disableConnectButtonBriefly();
        applyConnectButtonState("RECONNECT", getThemeColor(R.color.multicam_warning));

        backgroundExecutor.execute(() -> {
            nl.zendefen.multicam.MultiCamApplication app =
                    nl.zendefen.multicam.MultiCamApplication.getInstance();
            // Blocks the background thread until the application finishes reconnecting; the
            // manager field is read again only afterwards.
            app.reconnect();

            // Re-grab the WorkerRunnerManager on the main thread
            mainHandler.post(() -> {
                // Clearing the flag here, on the UI thread, lets the next state update repaint the
                // button.
                reconnecting = false;
                // The manager is read again from the application and this activity registers on
                // it; when the application has none, the previews and worker list are still
                // refreshed.
                workerRunnerManager = app.getWorkerRunnerManager();
                if (workerRunnerManager != null) {
                    workerRunnerManager.setListener(this);
                }
                refreshCameraPreviews();
                scheduleWorkerRefresh();
            });
        });
    }

    /** First-time connect: initialize workers. */
    private void executeConnect() {
        // Unlike initializeAndConnect, this runs initializeIfNeeded off the UI thread. When the
        // application still has no manager afterwards, nothing else happens and the button keeps
        // its previous label.
        disableConnectButtonBriefly();
        backgroundExecutor.execute(() -> {
            nl.zendefen.multicam.MultiCamApplication app =
                    nl.zendefen.multicam.MultiCamApplication.getInstance();
            app.initializeIfNeeded();

            mainHandler.post(() -> {
                workerRunnerManager = app.getWorkerRunnerManager();
                if (workerRunnerManager != null) {
                    workerRunnerManager.setListener(this);
                    populateUi();
                    scheduleWorkerRefresh();
                    // Polling is started here as well; startTelemetryPolling removes any queued
                    // poll first, so repeated connects keep one chain.
                    startTelemetryPolling();
                }
            });
        });
    }

    /** Temporarily disable the connect button to prevent rapid re-taps. */
    private void disableConnectButtonBriefly() {
        // Disables the button for 2500 ms; the re-enable always runs after that delay, whatever
        // state the connect or reconnect has reached.
        if (btnMmsConnect == null) return;
        btnMmsConnect.setEnabled(false);
        mainHandler.postDelayed(() -> {
            if (btnMmsConnect != null) btnMmsConnect.setEnabled(true);
        }, CONNECT_BUTTON_DEBOUNCE_MS);
    }

    // ── Initialization ──

    private void initializeAndConnect() {
        // Runs on the UI thread: the camera foreground service is started first, then
        // initializeIfNeeded runs synchronously. Only when a manager exists does it wire the
        // listener, fill the UI, schedule the camera readiness checks and start polling.
        startForegroundService(new Intent(this,
                nl.zendefen.multicam.service.CameraForegroundService.class));
        nl.zendefen.multicam.MultiCamApplication app =
                nl.zendefen.multicam.MultiCamApplication.getInstance();
        app.initializeIfNeeded();

        workerRunnerManager = app.getWorkerRunnerManager();
        if (workerRunnerManager != null) {
            workerRunnerManager.setListener(this);
            populateUi();
            scheduleWorkerRefresh();
            startTelemetryPolling();
        }
    }

    /**
     * Checks camera readiness every 500 ms, starting 500 ms from now, for at most 10 attempts
     * (about 5 s). The attempt counter lives in this runnable, so every call starts its own chain.
     * Example: 3 enabled camera factories and only 2 enabled engines at attempt 10 gives the
     * warning "Camera issue: 2/3 ready" plus the missing worker ids; once the counts match, the
     * chain stops silently.
     */
    private void scheduleWorkerRefresh() {
        mainHandler.postDelayed(new Runnable() {
            int attempt = 0;
            @Override
            public void run() {
                attempt++;
                nl.zendefen.multicam.MultiCamApplication app =
                        nl.zendefen.multicam.MultiCamApplication.getInstance();
                List<CameraEngine> engines = app.getCameraEngines();

                refreshCameraPreviews();
                // Both lists are refreshed on every attempt, ready or not, so late engines appear
                // without waiting for the poller.
                workerStatusAdapter.setWorkers(buildWorkerDisplayInfos());

                // Camera readiness check: count enabled engines vs enabled camera factories
                int expectedCameras = app.getEnabledCameraFactoryCount();
                int readyCameras = 0;
                for (CameraEngine engine : engines) {
                    // An engine counts as ready when it reports itself enabled.
                    if (engine.isEnabled()) readyCameras++;
                }

                if (readyCameras < expectedCameras && attempt < 10) {
                    // Keep retrying — cameras not all ready yet
                    mainHandler.postDelayed(this, 500);
                } else if (readyCameras < expectedCameras && attempt >= 10) {
                    // Exhausted retries — show warning
                    List<String> missingCameras = findMissingCameras(app, engines);
                    String warning = "Camera issue: " + readyCameras + "/" +
                            expectedCameras + " ready" +
                            (missingCameras.isEmpty() ? "" : " \u2014 missing: " +
                                    String.join(", ", missingCameras));
                    logger.warning(LOG_TAG, warning);
                    Toast.makeText(MainActivity.this, warning,
                            Toast.LENGTH_LONG).show();
                }
            }
        }, 500);
    }

    /**
     * Returns list of mmsWorkerIds for enabled cameras that have no ready engine.
     */
    private List<String> findMissingCameras(
            nl.zendefen.multicam.MultiCamApplication app,
            List<CameraEngine> engines) {
        // Returns an empty list when no manager is set. Only contexts with an enabled
        // CameraMmsConfig are checked; a camera is missing when no engine is found for its worker
        // id or the engine found is not in the enabled set.
        List<String> missing = new ArrayList<>();
        if (workerRunnerManager == null) return missing;

        // Engine ids of the enabled engines in the given list, used for membership checks below.
        java.util.Set<String> readyEngineIds = new java.util.HashSet<>();
        for (CameraEngine engine : engines) {
            if (engine.isEnabled()) readyEngineIds.add(engine.getEngineId());
        }

        List<WorkerRunner.WorkerRunnerContext> contexts = workerRunnerManager.getWorkerContexts();
        for (WorkerRunner.WorkerRunnerContext ctx : contexts) {
            nl.zendefen.mms.configuration.MMSConfiguration config =
                    ctx.getWorkerFactory().getMMSConfiguration();
            if (!(config instanceof nl.zendefen.multicam.mms.CameraMmsConfig)) continue;
            nl.zendefen.multicam.mms.CameraMmsConfig camConfig =
                    (nl.zendefen.multicam.mms.CameraMmsConfig) config;
            if (!camConfig.isEnabled()) continue;

            String mmsWorkerId = camConfig.getMMSWorkerId();
            CameraEngine engine = app.findCameraEngineByWorkerId(mmsWorkerId);
            if (engine == null || !readyEngineIds.contains(engine.getEngineId())) {
                missing.add(mmsWorkerId);
            }
        }
        return missing;
    }

    /**
     * Falls back to STOPPED for the status display when no manager is set.
     */
    private void populateUi() {
        refreshCameraPreviews();
        workerStatusAdapter.setWorkers(buildWorkerDisplayInfos());
        updateConnectionState(
                workerRunnerManager != null
                        ? workerRunnerManager.getConnectionState()
                        : WorkerRunnerManager.ConnectionState.STOPPED);
    }

    /**
     * One entry per worker context, in the manager's order; an empty list when no manager is set.
     */
    private List<WorkerDisplayInfo> buildWorkerDisplayInfos() {
        List<WorkerDisplayInfo> infos = new ArrayList<>();
        if (workerRunnerManager == null) return infos;

        boolean running = workerRunnerManager.isRunning();

        List<WorkerRunner.WorkerRunnerContext> contexts = workerRunnerManager.getWorkerContexts();
        for (WorkerRunner.WorkerRunnerContext ctx : contexts) {
            // The MMS worker id is the key used to find the linked camera engine and to open the
            // settings dialog.
            String workerId = ctx.getWorkerFactory().getMMSConfiguration().getMMSWorkerId();
            String type = ctx.getWorkerFactory().getWorkerTypeName();

            // Find linked camera
            CameraEngine engine = nl.zendefen.multicam.MultiCamApplication
                    .getInstance().findCameraEngineByWorkerId(workerId);
            // Shows the camera id and direction separated by a space for camera workers, or an
            // empty string when no engine is linked.
            String camInfo = engine != null
                    ? engine.getCameraId() + " " + engine.getDirection()
                    : "";

            WorkerDisplayInfo info = new WorkerDisplayInfo(workerId, type, camInfo);

            // Set enabled state from configuration
            nl.zendefen.mms.configuration.MMSConfiguration config = ctx.getWorkerFactory().getMMSConfiguration();
            // Only these four configuration types set the recording flag; other configurations
            // keep WorkerDisplayInfo's default.
            if (config instanceof nl.zendefen.multicam.mms.CameraMmsConfig) {
                info.setEnabledForRecording(((nl.zendefen.multicam.mms.CameraMmsConfig) config).isEnabled());
            } else if (config instanceof nl.zendefen.multicam.workers.internal.InternalGpsConfig) {
                info.setEnabledForRecording(((nl.zendefen.multicam.workers.internal.InternalGpsConfig) config).isEnabled());
            } else if (config instanceof nl.zendefen.multicam.workers.serial.SerialConfig) {
                info.setEnabledForRecording(((nl.zendefen.multicam.workers.serial.SerialConfig) config).isEnabled());
            } else if (config instanceof nl.zendefen.multicam.workers.tcpip.TcpIpConfig) {
                info.setEnabledForRecording(((nl.zendefen.multicam.workers.tcpip.TcpIpConfig) config).isEnabled());
            }

            // MMS connection: worker created and its hub reports a live connection.
            nl.zendefen.mms.core.IHub hub = ctx.getHub();
            nl.zendefen.mms.core.IWorker worker = ctx.getWorker();
            // Counts as MMS-connected only when the worker exists, the hub exists and the hub
            // reports a connection.
            info.setMmsConnected(worker != null && hub != null && hub.getIsConnected());

            // Sensor connection state: not connected while a TCP GPS factory is still
            // waiting for a receiver, or while a GPS worker reports no sensor.
            // All other workers count as connected.
            boolean sensorOk = true;
            // A TCP GPS factory with no worker yet that is still waiting for a receiver, or a GPS
            // worker without its sensor, marks the sensor as not connected; every other worker
            // counts as connected.
            if (worker == null && ctx.getWorkerFactory()
                    instanceof nl.zendefen.multicam.mms.TcpGpsWorkerFactory
                    && ((nl.zendefen.multicam.mms.TcpGpsWorkerFactory) ctx.getWorkerFactory())
                            .isWaitingForReceiver()) {
                sensorOk = false;
            }
            if (worker instanceof nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase
                    && !((nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase) worker).isSensorConnected()) {
                sensorOk = false;
            }
            info.setSensorConnected(sensorOk);

            // State choice: a linked engine that is recording gives RECORDING; otherwise, while
            // running, a camera or created worker gives CONFIGURED and an uncreated worker gives
            // INITIALIZING. When the manager is not running and nothing records, the entry keeps
            // its default state.
            if (engine != null) {
                if (engine.isRecording()) {
                    info.setState(WorkerStatus.RECORDING);
                } else if (running) {
                    info.setState(WorkerStatus.CONFIGURED);
                }
            } else if (running) {
                if (ctx.getWorker() != null) {
                    // Worker created
                    info.setState(WorkerStatus.CONFIGURED);
                } else {
                    // Worker registered but not yet created — show spinner
                    info.setState(WorkerStatus.INITIALIZING);
                }
            }

            infos.add(info);
        }
        return infos;
    }

    private void refreshCameraPreviews() {
        nl.zendefen.multicam.MultiCamApplication app =
                nl.zendefen.multicam.MultiCamApplication.getInstance();
        // Only enabled engines get preview cells.
        List<CameraEngine> engines = app.getCameraEngines();
        List<CameraEngine> enabledEngines = new ArrayList<>();
        for (CameraEngine engine : engines) {
            if (engine.isEnabled()) enabledEngines.add(engine);
        }

        // Remember what we bound to so the telemetry poller can avoid rebinding
        // when the engines haven't changed.
        lastBoundEngines = new ArrayList<>(enabledEngines);

        cameraAdapter.setCameraEngines(enabledEngines);

        // Span is the number of enabled engines clamped to 1..2: no engines gives 1 with the grid
        // hidden, one gives 1 and three give 2.
        int spanCount = Math.max(1, Math.min(enabledEngines.size(), 2));
        cameraLayoutManager.setSpanCount(spanCount);

        rvCameraPreviews.setVisibility(
                enabledEngines.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void onTextureViewReady(CameraEngine engine, TextureView textureView) {
        // Disabled engines get no surface, so a preview cell bound just before an engine was
        // disabled is ignored.
        if (!engine.isEnabled()) return;

        engine.setTextureView(textureView);
        logger.info(LOG_TAG, "TextureView assigned to: " + engine.getEngineId());
    }

    // ── WorkerManagerListener ──

    @Override
    public void onConnectionStateChanged(WorkerRunnerManager.ConnectionState state) {
        // Posting keeps the view changes on the UI thread, whichever thread the manager calls
        // from.
        mainHandler.post(() -> {
            updateConnectionState(state);
        });
    }

    // ── Telemetry polling ──

    private void startTelemetryPolling() {
        // The first poll runs one interval after this call, not immediately.
        telemetryPollingActive = true;
        // Keep a single poll chain even when polling is started again.
        mainHandler.removeCallbacks(telemetryPoller);
        mainHandler.postDelayed(telemetryPoller, TELEMETRY_POLL_INTERVAL_MS);
    }

    private void stopTelemetryPolling() {
        // Clearing the flag also stops a poll that is already running from posting itself again.
        telemetryPollingActive = false;
        mainHandler.removeCallbacks(telemetryPoller);
    }

    /**
     * Called on every poll; reads everything fresh from the application singleton and the manager,
     * keeping no cache except the camera-grid snapshot.
     */
    private void updateTelemetryIndicators() {
        nl.zendefen.multicam.MultiCamApplication app =
                nl.zendefen.multicam.MultiCamApplication.getInstance();

        // ── GPS ──
        nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase gpsWorker =
                app.findFirstGpsWorkerWithFix();
        // Uses the first GPS worker with a fix; the fused state is preferred, and the non-fused
        // state is used when the fused one has no latitude.
        if (gpsWorker != null) {
            nl.zendefen.core.gps.GPSState state = gpsWorker.getSensorFusedState();
            nl.zendefen.core.gps.GPSState nonFusedState = gpsWorker.getNonFusedState();
            if (!state.location_latitude_deg.isSet()) {
                state = nonFusedState;
            }

            // With a satellite count, fix quality defaults to 0 when unset; quality 1 with 8
            // satellites shows "Fix:1 Sat:8" in the success color, and quality 0 uses the warning
            // color.
            if (state.satellite_count.isSet()) {
                int sats = state.satellite_count.getValue().intValue();
                int fixQuality = state.fix_quality.isSet()
                        ? state.fix_quality.getValue().intValue() : 0;
                tvGpsStatus.setText(String.format(Locale.US,
                        "Fix:%d Sat:%d", fixQuality, sats));
                tvGpsStatus.setTextColor(getThemeColor(
                        fixQuality > 0 ? R.color.multicam_success
                                : R.color.multicam_warning));
            } else if (state.location_latitude_deg.isSet()) {
                // Position without a satellite count still counts as a fix.
                tvGpsStatus.setText("Fix");
                tvGpsStatus.setTextColor(getThemeColor(R.color.multicam_success));
            } else {
                tvGpsStatus.setText(R.string.gps_indicator_no_fix);
                tvGpsStatus.setTextColor(getThemeColor(R.color.multicam_warning));
            }
        } else {
            tvGpsStatus.setText(R.string.gps_indicator_na);
            tvGpsStatus.setTextColor(getThemeColor(R.color.multicam_disabled));
        }

        // ── IMU ──
        nl.zendefen.multicam.workers.internal.AndroidInternalGpsWorker internalWorker =
                app.findInternalGpsWorker();
        // Only yaw is checked before formatting, and the angles are shown with no decimals, so a
        // yaw of 12.6 shows 13.
        if (internalWorker != null) {
            // Try to get IMU state from the internal worker
            nl.zendefen.core.imu.ImuState imu = internalWorker.getImuState();
            if (imu != null && imu.rotation_yaw.isSet()) {
                tvImuStatus.setText(String.format(Locale.US, "Y:%.0f P:%.0f R:%.0f",
                        imu.rotation_yaw.getValue(),
                        imu.rotation_pitch.getValue(),
                        imu.rotation_roll.getValue()));
                tvImuStatus.setTextColor(getThemeColor(R.color.multicam_success));
            } else {
                tvImuStatus.setText(R.string.imu_indicator_na);
                tvImuStatus.setTextColor(getThemeColor(R.color.multicam_disabled));
            }
        } else {
            tvImuStatus.setText(R.string.imu_indicator_na);
            tvImuStatus.setTextColor(getThemeColor(R.color.multicam_disabled));
        }

        // ── Sync ──
        if (workerRunnerManager != null) {
            // The count covers every worker context, enabled or not; four contexts show "4 OK"
            // while running and "4 idle" otherwise.
            int activeCount = workerRunnerManager.getWorkerContexts().size();
            boolean running = workerRunnerManager.isRunning();
            tvSyncStatus.setText(activeCount + (running ? " OK" : " idle"));
            tvSyncStatus.setTextColor(getThemeColor(
                    running ? R.color.multicam_success : R.color.multicam_disabled));
        } else {
            tvSyncStatus.setText("--");
            tvSyncStatus.setTextColor(getThemeColor(R.color.multicam_disabled));
        }

        // ── Camera previews ──
        // Rebind the camera grid whenever the enabled-engine count changes or
        // the engine instances differ from the ones that were last bound
        // (a restart can swap engines while keeping the count the same).
        List<CameraEngine> allEngines = app.getCameraEngines();
        List<CameraEngine> currentEnabled = new ArrayList<>();
        for (CameraEngine e : allEngines) {
            if (e.isEnabled()) currentEnabled.add(e);
        }
        int currentCount = currentEnabled.size();
        if (currentCount != lastKnownEnabledCameraCount
                || !InstanceLists.sameInstances(currentEnabled, lastBoundEngines)) {
            // Recording the count here, before the rebind, means the next poll only rebinds again
            // on a new change; refreshCameraPreviews updates the instance snapshot itself.
            lastKnownEnabledCameraCount = currentCount;
            refreshCameraPreviews();
        } else {
            // Same engines: redraw each cell's recording dot and frame count.
            for (CameraEngine e : currentEnabled) cameraAdapter.updateCamera(e);
        }

        // Refresh worker status entries (recording states may change)
        workerStatusAdapter.setWorkers(buildWorkerDisplayInfos());

        // ── Pill label: derived per-context from each worker's connection state ──
        if (workerRunnerManager != null) {
            // Reapplying the state each poll lets the button follow hub connections, which change
            // without a manager state event.
            updateConnectionState(workerRunnerManager.getConnectionState());
        }
    }

    // ── MMS Connection UI ──

    private void updateConnectionState(WorkerRunnerManager.ConnectionState state) {
        // Don't touch the button while a manual reconnect is in progress
        if (reconnecting) return;

        if (tvMmsStatus != null) {
            // The status text is the enum constant's name as declared.
            tvMmsStatus.setText(state.name());
            switch (state) {
                case RUNNING:
                    tvMmsStatus.setTextColor(getThemeColor(R.color.multicam_success));
                    break;
                case STARTING:
                    tvMmsStatus.setTextColor(getThemeColor(R.color.multicam_warning));
                    break;
                case ERROR:
                    tvMmsStatus.setTextColor(getThemeColor(R.color.multicam_error));
                    break;
                default:
                    tvMmsStatus.setTextColor(getThemeColor(R.color.multicam_disabled));
                    break;
            }
        }

        // Connect button: reflects the hub connection of each enabled worker.
        if (btnMmsConnect != null) {
            // While running, the button reflects enabled workers only, checked in priority order:
            // none enabled gives CONNECT, all connected gives CONNECTED, any created worker
            // without a live hub gives CONNECTING, otherwise DISCONNECTED. Example: worker A
            // connected and worker B with no worker created yet gives DISCONNECTED; if B existed
            // but its hub was down, CONNECTING.
            switch (state) {
                case RUNNING: {
                    boolean hasEnabledWorker = false;
                    boolean allConnected = true;
                    boolean anyConnecting = false;
                    if (workerRunnerManager != null) {
                        for (WorkerRunner.WorkerRunnerContext ctx
                                : workerRunnerManager.getWorkerContexts()) {
                            nl.zendefen.mms.configuration.MMSConfiguration config = ctx.getWorkerFactory().getMMSConfiguration();
                            // Configurations without an enabled flag count as enabled.
                            boolean enabled = true;
                            if (config instanceof nl.zendefen.multicam.mms.CameraMmsConfig) {
                                enabled = ((nl.zendefen.multicam.mms.CameraMmsConfig) config).isEnabled();
                            } else if (config instanceof nl.zendefen.multicam.workers.internal.InternalGpsConfig) {
                                enabled = ((nl.zendefen.multicam.workers.internal.InternalGpsConfig) config).isEnabled();
                            } else if (config instanceof nl.zendefen.multicam.workers.serial.SerialConfig) {
                                enabled = ((nl.zendefen.multicam.workers.serial.SerialConfig) config).isEnabled();
                            } else if (config instanceof nl.zendefen.multicam.workers.tcpip.TcpIpConfig) {
                                enabled = ((nl.zendefen.multicam.workers.tcpip.TcpIpConfig) config).isEnabled();
                            }
                            if (!enabled) continue;

                            hasEnabledWorker = true;
                            boolean hasWorker = ctx.getWorker() != null;
                            nl.zendefen.mms.core.IHub hub = ctx.getHub();
                            boolean connected = hasWorker && hub != null && hub.getIsConnected();
                            if (!connected) {
                                allConnected = false;
                                if (hasWorker) anyConnecting = true;
                            }
                        }
                    }
                    // This check must come first, because allConnected stays true when no enabled
                    // worker was seen.
                    if (!hasEnabledWorker) {
                        applyConnectButtonState("CONNECT", getThemeColor(R.color.multicam_disabled));
                    } else if (allConnected) {
                        applyConnectButtonState("CONNECTED", getThemeColor(R.color.multicam_success));
                    } else if (anyConnecting) {
                        applyConnectButtonState("CONNECTING", getThemeColor(R.color.multicam_warning));
                    } else {
                        applyConnectButtonState("DISCONNECTED", getThemeColor(R.color.multicam_error));
                    }
                    break;
                }
                case STARTING:
                    applyConnectButtonState("CONNECTING", getThemeColor(R.color.multicam_warning));
                    break;
                case ERROR:
                    applyConnectButtonState("RECONNECT", getThemeColor(R.color.multicam_error));
                    break;
                default:
                    applyConnectButtonState("CONNECT", getThemeColor(R.color.multicam_disabled));
                    break;
            }
        }
    }

    /**
     * Sets the MMS connect button text, tint, and leading icon from a single
     * source of truth so the three fields can't drift out of sync between
     * branches.
     */
    private void applyConnectButtonState(String text, int tintColor) {
        // The icon follows the tint by comparing it with the resolved theme colors: success gives
        // the check icon, warning the restart icon, and every other color, including error and
        // disabled, the close icon. If two resources resolved to the same value, the first
        // matching branch would win.
        if (btnMmsConnect == null) return;
        btnMmsConnect.setText(text);
        btnMmsConnect.setBackgroundTintList(ColorStateList.valueOf(tintColor));

        int iconRes;
        if (tintColor == getThemeColor(R.color.multicam_success)) {
            iconRes = R.drawable.ic_check;
        } else if (tintColor == getThemeColor(R.color.multicam_warning)) {
            iconRes = R.drawable.ic_restart;
        } else {
            iconRes = R.drawable.ic_close;
        }
        btnMmsConnect.setIconResource(iconRes);
        btnMmsConnect.setIconGravity(com.google.android.material.button.MaterialButton.ICON_GRAVITY_TEXT_START);
        // The icon is always tinted white, whatever the background tint.
        btnMmsConnect.setIconTint(ColorStateList.valueOf(getColor(android.R.color.white)));
    }

    private int getConnectionStateColor(WorkerRunnerManager.ConnectionState state) {
        switch (state) {
            case RUNNING:
                return getThemeColor(R.color.multicam_success);
            case STARTING:
                return getThemeColor(R.color.multicam_warning);
            case ERROR:
                return getThemeColor(R.color.multicam_error_variant);
            default:
                return getThemeColor(R.color.multicam_disabled);
        }
    }

    /**
     * Resolves a color resource to its color value.
     */
    private int getThemeColor(int colorRes) {
        return ContextCompat.getColor(this, colorRes);
    }


    // ── Permissions ──

    private boolean hasAllPermissions() {
        // Returns false at the first permission not granted.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this latest intent instead of the one that created the
        // activity.
        setIntent(intent);
        // Only USB attach intents are handled; the device is forwarded to the application, and
        // logging is skipped when the logger is not set yet.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            android.hardware.usb.UsbDevice device =
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
                if (logger != null) {
                    logger.info(LOG_TAG, "USB device attached: "
                            + device.getManufacturerName() + " "
                            + device.getProductName()
                            + " (vid=" + device.getVendorId()
                            + " pid=" + device.getProductId() + ")");
                }
                nl.zendefen.multicam.MultiCamApplication.getInstance()
                        .onUsbDeviceAttached(device);
            }
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first after onCreate. While the application reports
        // itself not initialized and no permission request is pending, the all-files check is
        // repeated, so returning from the settings screen with access granted finishes
        // initialization.
        super.onResume();
        nl.zendefen.multicam.MultiCamApplication app =
                nl.zendefen.multicam.MultiCamApplication.getInstance();
        // If the user just returned from granting All files access,
        // complete the initialization that was deferred until access existed.
        if (!app.isInitialized() && !permissionRequestPending) {
            ensureAllFilesAccessThenInit();
        }
        // Re-attach preview surfaces after returning to the foreground.
        for (CameraEngine engine : app.getCameraEngines()) {
            // Only enabled engines have their preview restored.
            if (engine.isEnabled()) engine.restoreForegroundPreview();
        }
        // The banner is updated on every resume; the dialog appears only once per activity.
        updateStorageStatusBanner();
        maybeShowStorageMisconfigDialog();
    }

    /**
     * Updates the storage status banner at the top of the activity. Shows a
     * prominent warning when storage access or the recordings directory is
     * misconfigured, including a tap-through to fix the configuration.
     */
    private void updateStorageStatusBanner() {
        // Checks run in priority order and the first match wins: missing all-files access, SAF
        // fallback, storage fallback with a known directory, SAF aimed at non-removable media,
        // then an app-private file path; otherwise the banner is hidden. Each visible case also
        // sets its own click action, replacing the previous one.
        View banner = findViewById(R.id.storageStatusBanner);
        TextView text = findViewById(R.id.storageStatusText);
        if (banner == null || text == null) return;

        nl.zendefen.multicam.MultiCamApplication app =
                nl.zendefen.multicam.MultiCamApplication.getInstance();
        File shown = app.getEffectiveRecordingsDir();

        // All-files-access missing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
                && !android.os.Environment.isExternalStorageManager()) {
            text.setText("\u26A0 All Files Access missing \u2014 tap to grant");
            banner.setBackgroundColor(0xFFC62828);
            banner.setVisibility(View.VISIBLE);
            banner.setOnClickListener(v -> {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            });
            return;
        }

        // SAF fallback to internal storage.
        if (app.isSafFallbackTriggered()) {
            text.setText("\u26A0 USB SSD not available \u2014 "
                    + "recording will fall back to internal storage. "
                    + "Tap to reconfigure.");
            banner.setBackgroundColor(0xFFC62828);
            banner.setVisibility(View.VISIBLE);
            banner.setOnClickListener(v -> openGlobalSettings());
            return;
        }

        // Storage fallback triggered.
        if (app.isStorageFallbackTriggered() && shown != null) {
            text.setText("\u26A0 Storage fallback: recording to "
                    + shown.getAbsolutePath()
                    + " instead of "
                    + app.getExpectedRecordingsPath()
                    + " \u2014 tap to fix");
            banner.setBackgroundColor(0xFFC62828);
            banner.setVisibility(View.VISIBLE);
            banner.setOnClickListener(v -> openGlobalSettings());
            return;
        }

        // SAF is active: warn only when its target is not on removable media.
        if (app.isSafActive()) {
            if (!app.isSafTargetOnRemovableMedia()) {
                text.setText("\u26A0 USB SSD setting points to internal storage "
                        + "\u2014 recordings will not be picked up by the hub. "
                        + "Tap to reconfigure.");
                banner.setBackgroundColor(0xFFB26A00);  // amber
                banner.setVisibility(View.VISIBLE);
                banner.setOnClickListener(v -> openGlobalSettings());
                return;
            }
            // Removable-media target — nothing to warn about.
            banner.setVisibility(View.GONE);
            return;
        }

        // File-based path.
        if (shown != null && isAppScopedStorage(shown.getAbsolutePath())) {
            text.setText("\u26A0 Recording to app-only storage \u2014 hub cannot upload from here. Tap to fix.");
            banner.setBackgroundColor(0xFFB26A00);
            banner.setVisibility(View.VISIBLE);
            banner.setOnClickListener(v -> openGlobalSettings());
            return;
        }

        banner.setVisibility(View.GONE);
    }

    /**
     * True when the given path is inside one of this app's private
     * directories (internal data, external app data, or obb).
     */
    private boolean isAppScopedStorage(String path) {
        // Null gives false. Internal data must be a prefix, while the external app-data and obb
        // forms may sit under any volume root. The trailing slash keeps a package whose name
        // merely starts with this one from matching, and also means the bare package directory
        // without a slash does not match.
        if (path == null) return false;
        String pkg = getPackageName();
        // Internal app data directory.
        if (path.startsWith("/data/data/" + pkg + "/")) return true;
        if (path.startsWith(getApplicationInfo().dataDir + "/")) return true;
        // External app-specific files directory.
        if (path.contains("/Android/data/" + pkg + "/")) return true;
        // App-specific obb directory.
        if (path.contains("/Android/obb/" + pkg + "/")) return true;
        return false;
    }

    /**
     * One-shot alert dialog that fires when recordings fell back to another
     * directory than the configured one. "Open Settings" routes the user to the
     * Global Settings dialog so they can fix the configured path. Shown only
     * once per activity instance.
     */
    private void maybeShowStorageMisconfigDialog() {
        // The flag is set before the dialog is built, so a resume while it is open does not stack
        // a second one. A missing effective directory shows as "?".
        if (storageMisconfigDialogShown) return;
        nl.zendefen.multicam.MultiCamApplication app =
                nl.zendefen.multicam.MultiCamApplication.getInstance();
        if (!app.isStorageFallbackTriggered()) return;
        storageMisconfigDialogShown = true;

        String expected = app.getExpectedRecordingsPath();
        File shown = app.getEffectiveRecordingsDir();
        String msg = "The app was configured to record to:\n  "
                + expected
                + "\n\nBut it fell back to:\n  "
                + (shown != null ? shown.getAbsolutePath() : "?")
                + "\n\nRecordings on the fallback path will not be picked up for upload. "
                + "Grant All Files Access or fix the storage volume in Global Settings.";

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this,
                R.style.ThemeOverlay_MultiCam_WorkerDialog)
                .setTitle("Storage misconfigured")
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Grant Access", (d, w) -> {
                    // Below API 30 this button does nothing.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                })
                .setNeutralButton("Open Settings", (d, w) -> openGlobalSettings())
                .setNegativeButton("Later", null)
                .show();
    }

    /**
     * Opens the Global Settings dialog so the user can change the configured
     * storage settings.
     */
    private void openGlobalSettings() {
        // Uses the tag "global_settings", unlike showGlobalSettingsDialog, so a dialog opened
        // through one path is neither found nor dismissed by the other. Any exception while
        // creating or showing the dialog becomes a short toast.
        try {
            nl.zendefen.multicam.ui.GlobalSettingsDialogFragment dialog =
                    nl.zendefen.multicam.ui.GlobalSettingsDialogFragment.newInstance();
            dialog.show(getSupportFragmentManager(), "global_settings");
        } catch (Exception ignored) {
            Toast.makeText(this, "Could not open Global Settings", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns early when the application has no network manager, leaving the network info
     * unrendered. The change arguments are ignored; every change posts a full rebuild to the UI
     * thread. The listener is kept in a field so onDestroy can remove it.
     */
    private void registerNetworkInfoListener() {
        NetworkInterfaceManager nim = nl.zendefen.multicam.MultiCamApplication
                .getInstance().getNetworkInterfaceManager();
        if (nim == null) return;

        networkChangeListener = (previousNetwork, newNetwork, transportType) -> {
            mainHandler.post(this::updateNetworkInfoDisplay);
        };
        nim.addListener(networkChangeListener);

        // Initial update
        updateNetworkInfoDisplay();
    }

    /**
     * Builds at most one entry per network in the fixed order WiFi, Ethernet, Cellular, so there
     * are at most three. The index is reset when the new list is shorter. WiFi and Ethernet icons
     * are shown only while that network exists; cellular has no icon.
     */
    private void updateNetworkInfoDisplay() {
        if (tvNetworkInfo == null) return;
        nl.zendefen.multicam.MultiCamApplication app = nl.zendefen.multicam.MultiCamApplication.getInstance();
        NetworkInterfaceManager nim = app.getNetworkInterfaceManager();
        if (nim == null) return;

        // Every URL shares the port taken from the configured MMS endpoint.
        int port = extractPort(app);

        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager)
                        getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

        List<AbstractMap.SimpleEntry<String, String>> newAdapters = new ArrayList<>();
        collectAdapterUrls(cm, nim.getWifiNetwork(), "WiFi", port, newAdapters);
        collectAdapterUrls(cm, nim.getEthernetNetwork(), "Ethernet", port, newAdapters);
        collectAdapterUrls(cm, nim.getCellularNetwork(), "Cellular", port, newAdapters);

        this.networkAdapters = newAdapters;
        if (currentAdapterIndex >= networkAdapters.size()) {
            currentAdapterIndex = 0;
        }

        boolean hasWifi = nim.getWifiNetwork() != null;
        boolean hasEthernet = nim.getEthernetNetwork() != null;

        if (ivWifiIndicator != null) {
            ivWifiIndicator.setVisibility(hasWifi ? View.VISIBLE : View.GONE);
            ivWifiIndicator.setColorFilter(getThemeColor(R.color.multicam_success));
        }

        if (ivEthernetIndicator != null) {
            ivEthernetIndicator.setVisibility(hasEthernet ? View.VISIBLE : View.GONE);
            ivEthernetIndicator.setColorFilter(getThemeColor(R.color.multicam_success));
        }

        renderCurrentAdapter();
    }

    /**
     * With no adapters the name and index are hidden. With several, the index shows its position
     * one-based: the second of two shows 2/2.
     */
    private void renderCurrentAdapter() {
        if (tvNetworkInfo == null) return;

        if (networkAdapters.isEmpty()) {
            tvNetworkInfo.setText("No network connection");
            if (tvNetworkAdapterName != null) {
                tvNetworkAdapterName.setVisibility(View.GONE);
            }
            if (tvAdapterIndex != null) {
                tvAdapterIndex.setVisibility(View.GONE);
            }
        } else {
            AbstractMap.SimpleEntry<String, String> current = networkAdapters.get(currentAdapterIndex);
            tvNetworkInfo.setText(current.getValue());

            if (tvNetworkAdapterName != null) {
                tvNetworkAdapterName.setText(current.getKey());
                tvNetworkAdapterName.setVisibility(View.VISIBLE);
            }

            boolean multiple = networkAdapters.size() > 1;
            if (tvAdapterIndex != null) {
                if (multiple) {
                    tvAdapterIndex.setText((currentAdapterIndex + 1) + "/" + networkAdapters.size());
                    tvAdapterIndex.setVisibility(View.VISIBLE);
                } else {
                    tvAdapterIndex.setVisibility(View.GONE);
                }
            }
        }
    }

    /** Adds the URL of the first non-loopback IPv4 address of the network. */
    private void collectAdapterUrls(android.net.ConnectivityManager cm, android.net.Network network,
                                    String networkType, int port, List<AbstractMap.SimpleEntry<String, String>> outList) {
        if (network == null || cm == null) return;
        android.net.LinkProperties props = cm.getLinkProperties(network);
        if (props == null) return;
        for (android.net.LinkAddress linkAddr : props.getLinkAddresses()) {
            java.net.InetAddress addr = linkAddr.getAddress();
            if (addr instanceof java.net.Inet4Address && !addr.isLoopbackAddress()) {
                String value = "http://" + addr.getHostAddress() + ":" + port;
                outList.add(new AbstractMap.SimpleEntry<>(networkType, value));
                return;
            }
        }
    }

    /**
     * Defaults to 3000 and uses the endpoint's port only when it names one explicitly: an endpoint
     * with :8080 gives 8080, while one with no port gives -1 from getPort and keeps 3000 rather
     * than the scheme's default. Malformed endpoints keep 3000.
     */
    private int extractPort(nl.zendefen.multicam.MultiCamApplication app) {
        int port = 3000;
        nl.zendefen.multicam.settings.GlobalSettings gs = app.getGlobalSettings();
        if (gs == null) return port;

        String mmsEndpoint = gs.getMmsEndpoint();
        if (mmsEndpoint != null && !mmsEndpoint.isEmpty()) {
            try {
                java.net.URL url = new java.net.URL(mmsEndpoint);
                if (url.getPort() > 0) port = url.getPort();
            } catch (Exception ignored) {}
        }
        return port;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the poll chain and the staggered preview refreshes so no queued runnable touches
        // this activity after it is destroyed.
        stopTelemetryPolling();
        mainHandler.removeCallbacks(refreshPreviewsRunnable);

        NetworkInterfaceManager nim = nl.zendefen.multicam.MultiCamApplication
                .getInstance().getNetworkInterfaceManager();
        if (nim != null && networkChangeListener != null) {
            nim.removeListener(networkChangeListener);
        }
        nl.zendefen.multicam.mms.PauseCoordinator.getInstance().removeListener(pauseListener);

        if (workerRunnerManager != null) {
            // Detaches from the manager so later state changes no longer post to this activity.
            workerRunnerManager.setListener(null);
        }
        if (backgroundExecutor != null) {
            // shutdown stops new submissions; a task already queued or running still finishes.
            backgroundExecutor.shutdown();
        }
    }
}
