/*
 * Shows a full-screen dialog that edits and saves the settings of one worker, picked by the id
 * given to newInstance. onViewCreated asks the hosting activity (the Host) for four things: the
 * worker's display info, its live camera engine, its GPS worker and its persisted configuration.
 * It fills the header and telemetry line, then chooses one bind method by the concrete
 * configuration type and makes only that settings section visible. Pressing save runs
 * saveAllSettings, which repeats the same type dispatch and reads the widgets back into the
 * configuration. It also pushes camera changes into the live engine, persists the configuration
 * through the application and notifies the host. Bind and save methods share no fields; they meet
 * only through the view ids both look up, so each save method must read exactly the widgets its
 * bind counterpart filled.
 */
package nl.zendefen.multicam.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.zendefen.core.gps.GPSState;
import nl.zendefen.core.gps.ntrip.NTRIPConfiguration;
import nl.zendefen.core.nmea.enums.WellknownTalker;
import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerConfiguration;
import nl.zendefen.mms.gpsworker.worker.enums.CorrectionSource;
import nl.zendefen.mms.gpsworker.worker.enums.GPSDevice;
import nl.zendefen.mms.gpsworker.worker.enums.GPSFormat;
import nl.zendefen.multicam.MultiCamApplication;
import nl.zendefen.multicam.R;
import nl.zendefen.multicam.mms.AudioModeMapping;
import nl.zendefen.multicam.mms.CameraMmsConfig;
import nl.zendefen.multicam.mms.CameraPropertyHelper;
import nl.zendefen.multicam.mms.OutputFormatMapping;
import nl.zendefen.multicam.mms.SessionCoordinatorConfig;
import nl.zendefen.multicam.mms.VirtualCameraConfig;
import nl.zendefen.multicam.workers.camera.AudioMode;
import nl.zendefen.multicam.workers.camera.CameraEngine;
import nl.zendefen.multicam.workers.internal.InternalGpsConfig;
import nl.zendefen.multicam.workers.serial.SerialConfig;
import nl.zendefen.multicam.workers.tcpip.TcpIpConfig;

/**
 * Keeps no state of its own except the worker id in the argument bundle; every engine, worker and
 * configuration is fetched from the Host again when it is needed.
 */
public class WorkerSettingsDialogFragment extends DialogFragment {

    public static final String TAG = "WorkerSettingsDialog";
    /**
     * Bundle key under which newInstance stores the worker id and onViewCreated reads it back.
     */
    private static final String ARG_WORKER_ID = "worker_id";
    /**
     * Fixed choices for the TCP network transport dropdown; saveTcpGpsSettings stores the chosen
     * text unchanged, so these strings are also the persisted values.
     */
    private static final String[] TRANSPORT_OPTIONS = {"ETHERNET", "WIFI", "CELLULAR", "SYSTEM_DEFAULT"};
    /**
     * Virtual camera format choices; the dropdown is preselected with the persisted string form of
     * the config's resolved format, which is shown even if it is not one of these entries.
     */
    private static final String[] VC_FORMAT_OPTIONS = OutputFormatMapping.VALUES;

    /**
     * Lookups the owning activity must supply; requireDialogHost checks only the activity, not a
     * parent fragment. Each find method may return null, and both onViewCreated and
     * saveAllSettings query afresh, so the objects seen when opening and when saving can differ.
     */
    public interface Host {
        @Nullable
        WorkerDisplayInfo findWorkerInfoById(@NonNull String workerId);

        @Nullable
        CameraEngine findCameraEngineById(@NonNull String workerId);

        @Nullable
        GPSWorkerBase findGpsWorkerById(@NonNull String workerId);

        @Nullable
        MMSConfiguration findWorkerConfigById(@NonNull String workerId);

        /**
         * Called once per save, after the config has been handed to the application and just
         * before the dialog dismisses.
         */
        void onWorkerSettingsSaved(@NonNull String workerId);
    }

    /**
     * The id travels in the arguments rather than a constructor parameter because the framework
     * recreates fragments through the no-argument constructor, and only the argument bundle is
     * kept across recreation.
     */
    public static WorkerSettingsDialogFragment newInstance(@NonNull String workerId) {
        WorkerSettingsDialogFragment fragment = new WorkerSettingsDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WORKER_ID, workerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set before the dialog is created, so it goes in onCreate; together
        // with the MATCH_PARENT layout in onStart it makes the dialog fill the screen.
        setStyle(STYLE_NORMAL, R.style.ThemeOverlay_MultiCam_FullScreenDialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the window's own title bar, since the layout's toolbar shows the worker type;
        // requestWindowFeature must run before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; the dialog adds the returned view itself.
        return inflater.inflate(R.layout.dialog_worker_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // requireArguments throws if the fragment was created without newInstance and so has no
        // argument bundle.
        String workerId = requireArguments().getString(ARG_WORKER_ID);
        // Throws IllegalStateException when the activity is not a Host, so a wrongly hosted dialog
        // fails as soon as its view is created.
        Host host = requireDialogHost();
        WorkerDisplayInfo info = host.findWorkerInfoById(workerId);
        // If the host no longer knows this id the dialog closes itself at once;
        // dismissAllowingStateLoss avoids the exception a plain dismiss throws when instance state
        // has already been saved.
        if (info == null) {
            dismissAllowingStateLoss();
            return;
        }

        MaterialToolbar toolbar = view.findViewById(R.id.toolbarSettings);
        toolbar.setTitle(info.getWorkerType());
        toolbar.setNavigationOnClickListener(v -> dismiss());
        toolbar.inflateMenu(R.menu.menu_worker_settings);
        // Only the save item is handled; other items return false so they are not consumed. The
        // lambda captures this view, id and host, so the save reads the same widgets that were
        // bound here.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_save) {
                saveAllSettings(view, workerId, host);
                return true;
            }
            return false;
        });

        TextView tvTitle = view.findViewById(R.id.tvWorkerTitle);
        TextView tvSubtitle = view.findViewById(R.id.tvWorkerSubtitle);
        TextView tvTelemetry = view.findViewById(R.id.tvTelemetry);
        tvTitle.setText(info.getWorkerId());
        // Joins type, hardware id and a status word from getDisplayStatus; for example, a worker
        // whose sensor is not connected shows its type, its hardware id and NO SENSOR.
        tvSubtitle.setText(info.getWorkerType() + " | " + info.getHardwareId() + " | " + getDisplayStatus(info));

        SwitchMaterial switchEnabled = view.findViewById(R.id.switchWorkerEnabled);

        // Any of the three lookups may return null; the telemetry and settings branches below test
        // them in a fixed order.
        CameraEngine cameraEngine = host.findCameraEngineById(workerId);
        GPSWorkerBase gpsWorker = host.findGpsWorkerById(workerId);
        MMSConfiguration config = host.findWorkerConfigById(workerId);

        // Telemetry source preference: a live camera engine first, then a GPS worker, and
        // otherwise the state or error text from the display info.
        if (cameraEngine != null) {
            tvTelemetry.setText(formatCameraTelemetry(cameraEngine, config));
        } else if (gpsWorker != null) {
            tvTelemetry.setText(formatGpsTelemetry(gpsWorker));
        } else {
            tvTelemetry.setText(formatTelemetry(info));
        }

        // Same dispatch order as saveAllSettings: a live engine wins, then the configuration type
        // decides, so a bind branch and its save branch always match.
        if (cameraEngine != null) {
            switchEnabled.setChecked(cameraEngine.isEnabled());
            // Enabled with canDisable true gives an editable switch; enabled with canDisable false
            // locks the switch on; a disabled camera can always be switched on.
            switchEnabled.setEnabled(cameraEngine.canDisable() || !cameraEngine.isEnabled());
            bindCameraSettings(view, cameraEngine, config);
        } else if (config instanceof CameraMmsConfig) {
            CameraMmsConfig cameraConfig = (CameraMmsConfig) config;
            switchEnabled.setChecked(cameraConfig.isEnabled());
            // Nog geen CameraEngine: wél aan/uitzetten toestaan
            switchEnabled.setEnabled(true);
        } else if (config instanceof SerialConfig) {
            SerialConfig serial = (SerialConfig) config;
            switchEnabled.setChecked(serial.isEnabled());
            // Each GPS config type is also handled as a GPSWorkerConfiguration: the shared GPS
            // section is bound first, then the type-specific section.
            bindCommonGpsSettings(view, (GPSWorkerConfiguration) config);
            bindSerialGpsSettings(view, serial);
        } else if (config instanceof TcpIpConfig) {
            TcpIpConfig tcp = (TcpIpConfig) config;
            switchEnabled.setChecked(tcp.isEnabled());
            bindCommonGpsSettings(view, (GPSWorkerConfiguration) config);
            bindTcpGpsSettings(view, tcp);
        } else if (config instanceof InternalGpsConfig) {
            InternalGpsConfig internalConfig = (InternalGpsConfig) config;
            switchEnabled.setChecked(internalConfig.isEnabled());
            bindCommonGpsSettings(view, (GPSWorkerConfiguration) config);
            bindInternalGpsSettings(view, internalConfig);
        } else if (config instanceof VirtualCameraConfig) {
            VirtualCameraConfig vcConfig = (VirtualCameraConfig) config;
            switchEnabled.setChecked(vcConfig.isEnabled());
            bindVirtualCameraSettings(view, vcConfig);
        } else if (config instanceof SessionCoordinatorConfig) {
            // The session coordinator has no enable switch, so it is hidden here and
            // saveAllSettings never reads it for this type.
            switchEnabled.setVisibility(View.GONE);
            bindSessionCoordinatorSettings(view, (SessionCoordinatorConfig) config);
        } else {
            // Any other type, or no config at all, shows only the header and telemetry; saving
            // then writes back an existing config unchanged and still notifies the host.
            switchEnabled.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Runs once the dialog window exists to stretch it to full width and height; getDialog
            // or its window may be null, for example when the fragment is not shown as a dialog.
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Fills the camera section from the live engine's capability lists. Each selection is
     * preselected from the persisted CameraMmsConfig when one exists and from the engine
     * otherwise, and every control is locked while recording. saveCameraSettings reads the same
     * widgets back by id.
     */
    private void bindCameraSettings(@NonNull View view,
                                    @NonNull CameraEngine engine,
                                    @Nullable MMSConfiguration config) {
        View cameraLayout = view.findViewById(R.id.layoutCameraSettings);
        cameraLayout.setVisibility(View.VISIBLE);

        // Sampled once when the dialog opens; saveCameraSettings checks the engine's recording
        // state again before it applies anything.
        boolean editable = !engine.isRecording();

        MaterialAutoCompleteTextView actFrameRate = view.findViewById(R.id.actFrameRate);
        MaterialAutoCompleteTextView actResolution = view.findViewById(R.id.actResolution);
        MaterialAutoCompleteTextView actFormat = view.findViewById(R.id.actFormat);
        MaterialAutoCompleteTextView actAudioMode = view.findViewById(R.id.actAudioMode);

        TextInputLayout tilFrameRate = view.findViewById(R.id.tilFrameRate);
        TextInputLayout tilResolution = view.findViewById(R.id.tilResolution);
        TextInputLayout tilFormat = view.findViewById(R.id.tilFormat);
        TextInputLayout tilAudioMode = view.findViewById(R.id.tilAudioMode);
        MaterialAutoCompleteTextView actFocus = view.findViewById(R.id.actFocus);
        TextInputLayout tilFocus = view.findViewById(R.id.tilFocus);
        MaterialAutoCompleteTextView actGpsSource = view.findViewById(R.id.actGpsSource);
        TextInputLayout tilGpsSource = view.findViewById(R.id.tilGpsSource);

        // Labels take the form "<n> fps", so 30 becomes "30 fps"; saveCameraSettings strips the "
        // fps" suffix to parse the number back.
        List<Integer> rateSelectable = engine.getSelectableFrameRates();
        List<String> fpsLabels = new ArrayList<>();
        for (Integer fps : rateSelectable) {
            fpsLabels.add(fps + " fps");
        }
        // The persisted target rate wins over the engine's; if it is not among the selectable
        // rates it is still shown, because bindDropdown sets the text whatever the item list
        // holds.
        int activeRate = config instanceof CameraMmsConfig
                ? ((CameraMmsConfig) config).getTargetFrameRate()
                : engine.getTargetFrameRate();
        bindDropdown(actFrameRate, fpsLabels, activeRate + " fps", editable);

        List<Size> videoSizes = engine.getSupportedVideoSizes();
        List<String> resolutionItems = new ArrayList<>();
        for (Size size : videoSizes) {
            resolutionItems.add(formatSize(size));
        }
        // Falls back to the engine's current size; the persisted width and height are used only
        // when that exact Size is in the supported list. For example, a stored 1920 x 1080 on a
        // camera that lacks it shows the engine's size instead.
        Size resolutionSelection = engine.getSelectedVideoSize();
        if (config instanceof CameraMmsConfig) {
            CameraMmsConfig mmsConfig = (CameraMmsConfig) config;
            Size mmsSize = new Size(mmsConfig.getVideoWidth(), mmsConfig.getVideoHeight());
            if (videoSizes.contains(mmsSize)) {
                resolutionSelection = mmsSize;
            }
        }
        bindDropdown(actResolution, resolutionItems, formatSize(resolutionSelection), editable);

        List<CameraEngine.VideoOutputFormat> formats = engine.getSupportedVideoOutputFormats();
        List<String> formatLabels = new ArrayList<>();
        for (CameraEngine.VideoOutputFormat format : formats) {
            formatLabels.add(format.getDisplayName());
        }
        // Whenever a CameraMmsConfig exists, its resolved format overrides the engine's, without
        // any check against the supported list.
        CameraEngine.VideoOutputFormat formatSelection = engine.getVideoOutputFormat();
        if (config instanceof CameraMmsConfig) {
            formatSelection = ((CameraMmsConfig) config).resolveOutputFormat();
        }
        bindDropdown(actFormat, formatLabels, formatSelection.getDisplayName(), editable);

        List<AudioMode> audioModes = engine.getSupportedAudioModes();
        List<String> audioLabels = new ArrayList<>();
        for (AudioMode mode : audioModes) {
            audioLabels.add(mode.getDisplayName());
        }
        // Audio uses the same rule as the format: the config's resolved mode when a camera config
        // exists, else the engine's mode.
        AudioMode audioSelection = config instanceof CameraMmsConfig
                ? ((CameraMmsConfig) config).resolveAudioMode()
                : engine.getAudioMode();
        bindDropdown(actAudioMode, audioLabels, audioSelection.getDisplayName(), editable);

        // The outer input layouts are disabled as well, so the whole field renders as disabled and
        // not only the inner dropdown.
        tilFrameRate.setEnabled(editable);
        tilResolution.setEnabled(editable);
        tilFormat.setEnabled(editable);
        tilAudioMode.setEnabled(editable);

        // The choices come from the stored mode plus the engine's focus distances and autofocus
        // modes. If FocusModeChoices.hasChoice finds nothing to pick, the field is disabled even
        // when the engine is not recording.
        List<nl.zendefen.multicam.mms.FocusModeChoices.Choice> focusChoices = focusChoices(engine, config);
        String focusStored = config instanceof CameraMmsConfig
                ? ((CameraMmsConfig) config).getFocusMode()
                : engine.getFocusMode();
        boolean focusEditable = editable && nl.zendefen.multicam.mms.FocusModeChoices.hasChoice(focusChoices);
        bindDropdown(actFocus, nl.zendefen.multicam.mms.FocusModeChoices.labels(focusChoices),
                nl.zendefen.multicam.mms.FocusModeChoices.labelFor(focusChoices, focusStored), focusEditable);
        tilFocus.setEnabled(focusEditable);

        // GPS-bron alleen voor een camera-config
        if (config instanceof CameraMmsConfig) {
            // Only a camera config can hold the picked source, since saveCameraSettings writes it
            // solely into a CameraMmsConfig; otherwise the field is hidden.
            bindGpsSourceDropdown(actGpsSource, ((CameraMmsConfig) config).getGpsSource(), editable);
            tilGpsSource.setEnabled(editable);
        } else {
            tilGpsSource.setVisibility(View.GONE);
        }

        MaterialCardView cardNote = view.findViewById(R.id.cardCameraNote);
        TextView tvNote = view.findViewById(R.id.tvCameraNote);
        // Notes are always shown; the recording note is added first, and only while editing is
        // locked.
        List<String> notes = new ArrayList<>();
        if (!editable) {
            notes.add("Settings changes are disabled while recording.");
        }
        notes.add("MKV is not exposed by Android MediaRecorder. This build supports MP4 and MPEG-TS containers.");
        notes.add("Only one camera should enable microphone audio at a time. Audio is not recorded in the GoPro-MP4 format.");
        // Uses the first entry of getSupportedFrameRates, which must be non-empty; if that list
        // starts at 15, the note reads "below 15 fps".
        notes.add("Frame rates below " + engine.getSupportedFrameRates().get(0).intValue() + " fps are recorded as one frame per interval (real-time playback, fewer frames).");
        notes.add("Focus: Infinity / Hyperfocal keep distant objects sharp and stop the camera from focusing on the windshield.");
        cardNote.setVisibility(View.VISIBLE);
        // joinNotes puts each note on its own line in a single text block.
        tvNote.setText(joinNotes(notes));
    }

    /**
     * Shared by bind and save so that the label the user picked maps back against the same list it
     * was shown in; the persisted focus mode is preferred over the engine's when a CameraMmsConfig
     * exists.
     */
    @NonNull
    private static List<nl.zendefen.multicam.mms.FocusModeChoices.Choice> focusChoices(
            @NonNull CameraEngine engine, @Nullable MMSConfiguration config) {
        String stored = config instanceof CameraMmsConfig
                ? ((CameraMmsConfig) config).getFocusMode()
                : engine.getFocusMode();
        return nl.zendefen.multicam.mms.FocusModeChoices.build(
                stored, engine.getMinimumFocusDistance(), engine.getHyperfocalDistance(),
                engine.getAfAvailableModes());
    }

    /**
     * Fills the section shared by all GPS types: each enum dropdown lists every constant by name()
     * and preselects the config's value. The NTRIP fields are filled only when the config has an
     * active NTRIP entry. saveCommonGpsSettings matches against exactly these names.
     */
    private void bindCommonGpsSettings(@NonNull View view,
                                       @NonNull GPSWorkerConfiguration config) {
        LinearLayout layout = view.findViewById(R.id.layoutCommonGpsSettings);
        layout.setVisibility(View.VISIBLE);

        MaterialAutoCompleteTextView actDevice = view.findViewById(R.id.actGpsDevice);
        List<String> deviceNames = new ArrayList<>();
        for (GPSDevice device : GPSDevice.values()) {
            deviceNames.add(device.name());
        }
        // Calling name() on each getter result requires the device, format, correction source and
        // talker to be non-null.
        bindDropdown(actDevice, deviceNames, config.getGPSDevice().name(), true);

        MaterialAutoCompleteTextView actFormat = view.findViewById(R.id.actGpsFormat);
        List<String> formatNames = new ArrayList<>();
        for (GPSFormat f : GPSFormat.values()) formatNames.add(f.name());
        bindDropdown(actFormat, formatNames, config.getGPSFormat().name(), true);

        MaterialAutoCompleteTextView actCorr = view.findViewById(R.id.actCorrectionSource);
        List<String> corrNames = new ArrayList<>();
        for (CorrectionSource c : CorrectionSource.values()) corrNames.add(c.name());
        bindDropdown(actCorr, corrNames, config.getCorrectionSource().name(), true);

        MaterialAutoCompleteTextView actTalker = view.findViewById(R.id.actDefaultTalker);
        List<String> talkerNames = new ArrayList<>();
        for (WellknownTalker t : WellknownTalker.values()) talkerNames.add(t.name());
        bindDropdown(actTalker, talkerNames, config.getDefaultTalker().name(), true);

        SwitchMaterial switchSaveRaw = view.findViewById(R.id.switchSaveRaw);
        switchSaveRaw.setChecked(config.getSaveRaw());

        NTRIPConfiguration ntrip = config.getActiveNTRIPConfigOrNull();
        TextInputEditText etNtripHost = view.findViewById(R.id.etNtripHost);
        TextInputEditText etNtripPort = view.findViewById(R.id.etNtripPort);
        TextInputEditText etNtripMountpoint = view.findViewById(R.id.etNtripMountpoint);
        TextInputEditText etNtripUsername = view.findViewById(R.id.etNtripUsername);
        TextInputEditText etNtripPassword = view.findViewById(R.id.etNtripPassword);

        // With no active NTRIP entry the fields stay blank, and saveCommonGpsSettings then ignores
        // them completely, so anything typed there is not stored.
        if (ntrip != null) {
            if (ntrip.getHost() != null) etNtripHost.setText(ntrip.getHost());
            // The port is always written, even when it is 0, while each text field is set only
            // when its value is non-null.
            etNtripPort.setText(String.valueOf(ntrip.getPort()));
            if (ntrip.getMountpoint() != null) etNtripMountpoint.setText(ntrip.getMountpoint());
            if (ntrip.getUsername() != null) etNtripUsername.setText(ntrip.getUsername());
            if (ntrip.getPassword() != null) etNtripPassword.setText(ntrip.getPassword());
        }
    }

    /**
     * Shows the serial line parameters as fixed dropdown lists, and the preferred vendor id as
     * plain decimal text.
     */
    private void bindSerialGpsSettings(@NonNull View view, @NonNull SerialConfig config) {
        LinearLayout layout = view.findViewById(R.id.layoutSerialGpsSettings);
        layout.setVisibility(View.VISIBLE);

        MaterialAutoCompleteTextView actBaud = view.findViewById(R.id.actBaudRate);
        MaterialAutoCompleteTextView actDataBits = view.findViewById(R.id.actDataBits);
        MaterialAutoCompleteTextView actStopBits = view.findViewById(R.id.actStopBits);
        MaterialAutoCompleteTextView actParity = view.findViewById(R.id.actParity);
        TextInputEditText etVendorId = view.findViewById(R.id.etVendorId);

        // Fixed baud list; a configured rate outside it still appears as the dropdown text,
        // because bindDropdown does not require the current value to be an item.
        int[] baudRates = {4800, 9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600};
        List<String> baudItems = new ArrayList<>();
        for (int r : baudRates) baudItems.add(String.valueOf(r));
        bindDropdown(actBaud, baudItems, String.valueOf(config.getBaudRate()), true);
        bindDropdown(actDataBits, List.of("5", "6", "7", "8"), String.valueOf(config.getDataBits()), true);
        bindDropdown(actStopBits, List.of("1", "2"), String.valueOf(config.getStopBits()), true);
        // Parity is stored as an index into this array, so 2 shows "Even", and any index outside 0
        // to 4 shows "None". saveSerialGpsSettings uses the same array, so both must keep the same
        // order.
        String[] parityNames = {"None", "Odd", "Even", "Mark", "Space"};
        int parityIdx = config.getParity();
        String activeParity = (parityIdx >= 0 && parityIdx < parityNames.length) ? parityNames[parityIdx] : "None";
        bindDropdown(actParity, List.of(parityNames), activeParity, true);

        // saveSerialGpsSettings parses this back with Integer.parseInt; if parsing fails, the
        // stored id is kept.
        etVendorId.setText(String.valueOf(config.getPreferredVendorId()));
    }

    /**
     * Fills the TCP section: transport dropdown, primary endpoint, optional fallback endpoint and
     * connect timeout in milliseconds.
     */
    private void bindTcpGpsSettings(@NonNull View view, @NonNull TcpIpConfig config) {
        LinearLayout layout = view.findViewById(R.id.layoutTcpGpsSettings);
        layout.setVisibility(View.VISIBLE);

        MaterialAutoCompleteTextView actTransport = view.findViewById(R.id.actNetworkTransport);
        TextInputEditText etTcpHost = view.findViewById(R.id.etTcpHost);
        TextInputEditText etTcpPort = view.findViewById(R.id.etTcpPort);
        TextInputEditText etFallbackHost = view.findViewById(R.id.etFallbackHost);
        TextInputEditText etFallbackPort = view.findViewById(R.id.etFallbackPort);
        TextInputEditText etConnectTimeout = view.findViewById(R.id.etConnectTimeout);

        // A null transport is shown as "ETHERNET"; save writes back any non-empty dropdown text,
        // so opening and saving such a config stores "ETHERNET" explicitly.
        bindDropdown(actTransport, List.of(TRANSPORT_OPTIONS),
                config.getNetworkTransport() != null ? config.getNetworkTransport() : "ETHERNET", true);

        etTcpHost.setText(config.getPrimaryHost());
        etTcpPort.setText(String.valueOf(config.getPrimaryPort()));
        if (config.getFallbackHost() != null) etFallbackHost.setText(config.getFallbackHost());
        // The fallback port is shown only when positive; a blank field fails parsing on save and
        // leaves the stored fallback port untouched.
        if (config.getFallbackPort() > 0) etFallbackPort.setText(String.valueOf(config.getFallbackPort()));
        etConnectTimeout.setText(String.valueOf(config.getConnectTimeoutMs()));
    }

    /**
     * Fills the internal GPS section: separate switches for location and IMU, plus their update
     * intervals.
     */
    private void bindInternalGpsSettings(@NonNull View view, @NonNull InternalGpsConfig config) {
        LinearLayout layout = view.findViewById(R.id.layoutInternalGpsSettings);
        layout.setVisibility(View.VISIBLE);

        SwitchMaterial switchGpsEnabled = view.findViewById(R.id.switchGpsEnabled);
        SwitchMaterial switchImuEnabled = view.findViewById(R.id.switchImuEnabled);
        TextInputEditText etLocationInterval = view.findViewById(R.id.etLocationInterval);
        TextInputEditText etSensorDelay = view.findViewById(R.id.etSensorDelay);

        switchGpsEnabled.setChecked(config.isGpsEnabled());
        switchImuEnabled.setChecked(config.isImuEnabled());
        // The location interval is in milliseconds and the sensor delay in microseconds; save
        // parses the first as a long and the second as an int.
        etLocationInterval.setText(String.valueOf(config.getLocationUpdateIntervalMs()));
        etSensorDelay.setText(String.valueOf(config.getSensorDelayUs()));
    }

    /**
     * Shows the coordinator's only setting; unlike the other types, it has no enable switch.
     */
    private void bindSessionCoordinatorSettings(@NonNull View view,
                                                @NonNull SessionCoordinatorConfig config) {
        View layout = view.findViewById(R.id.layoutSessionCoordinatorSettings);
        layout.setVisibility(View.VISIBLE);

        SwitchMaterial switchFlatSessionFolder = view.findViewById(R.id.switchFlatSessionFolder);
        switchFlatSessionFolder.setChecked(config.isFlatSessionFolder());
    }

    /**
     * Counterpart of bindSessionCoordinatorSettings; the flat-folder switch is the only value
     * written for this type.
     */
    private void saveSessionCoordinatorSettings(@NonNull View view,
                                                @NonNull SessionCoordinatorConfig config) {
        SwitchMaterial switchFlatSessionFolder = view.findViewById(R.id.switchFlatSessionFolder);
        config.setFlatSessionFolder(switchFlatSessionFolder.isChecked());
    }

    /**
     * Queries the host again instead of reusing what onViewCreated saw, then dispatches in the
     * same order: a live engine first, then the configuration type. Each branch writes widget
     * values into the config object in place. The config is then passed to
     * MultiCamApplication.saveWorkerConfig, the host is notified and the dialog closes.
     */
    private void saveAllSettings(@NonNull View view,
                                 @NonNull String workerId,
                                 @NonNull Host host) {
        CameraEngine cameraEngine = host.findCameraEngineById(workerId);
        MMSConfiguration config = host.findWorkerConfigById(workerId);
        MultiCamApplication app = MultiCamApplication.getInstance();
        SwitchMaterial switchEnabled = view.findViewById(R.id.switchWorkerEnabled);

        // With a live engine, the switch state goes to the engine immediately and is mirrored into
        // the CameraMmsConfig, so both hold the same enabled flag.
        if (cameraEngine != null) {
            saveCameraSettings(view, cameraEngine, config);
            // saveCameraSettings has already run, so the engine gets its new settings before its
            // enabled state changes.
            boolean enableNow = switchEnabled.isChecked();
            cameraEngine.setEnabled(enableNow);
            if (config instanceof CameraMmsConfig) {
                ((CameraMmsConfig) config).setEnabled(enableNow);
            }
        } else if (config instanceof CameraMmsConfig) {
            // Geen live CameraEngine: alleen de aan/uit-stand opslaan
            ((CameraMmsConfig) config).setEnabled(switchEnabled.isChecked());
        } else if (config instanceof SerialConfig) {
            // Each GPS branch stores the enable switch, then the shared GPS fields, then its
            // type-specific fields, mirroring the bind order.
            SerialConfig serial = (SerialConfig) config;
            serial.setEnabled(switchEnabled.isChecked());
            saveCommonGpsSettings(view, (GPSWorkerConfiguration) config);
            saveSerialGpsSettings(view, serial);
        } else if (config instanceof TcpIpConfig) {
            TcpIpConfig tcp = (TcpIpConfig) config;
            tcp.setEnabled(switchEnabled.isChecked());
            saveCommonGpsSettings(view, (GPSWorkerConfiguration) config);
            saveTcpGpsSettings(view, tcp);
        } else if (config instanceof InternalGpsConfig) {
            InternalGpsConfig internalConfig = (InternalGpsConfig) config;
            internalConfig.setEnabled(switchEnabled.isChecked());
            saveCommonGpsSettings(view, (GPSWorkerConfiguration) config);
            saveInternalGpsSettings(view, internalConfig);
        } else if (config instanceof VirtualCameraConfig) {
            VirtualCameraConfig vcConfig = (VirtualCameraConfig) config;
            vcConfig.setEnabled(switchEnabled.isChecked());
            saveVirtualCameraSettings(view, vcConfig);
        } else if (config instanceof SessionCoordinatorConfig) {
            // No enable switch is read for this type, since bind hid it.
            saveSessionCoordinatorSettings(view, (SessionCoordinatorConfig) config);
        }

        // The branches above changed the config in place, so this single call persists all of
        // their edits; with a null config nothing is persisted, but the host is still notified.
        if (config != null) {
            app.saveWorkerConfig(config);
        }
        host.onWorkerSettingsSaved(workerId);
        // A plain dismiss is enough here, since this runs from a toolbar click while the fragment
        // is active.
        dismiss();
    }

    /**
     * Reads the camera dropdowns and applies each changed value to the engine only while it is
     * neither recording nor starting. It writes every value into the CameraMmsConfig when one
     * exists. Engine setters are skipped when the value already matches, so unchanged fields do
     * not reconfigure the camera.
     */
    private void saveCameraSettings(@NonNull View view,
                                    @NonNull CameraEngine engine,
                                    @Nullable MMSConfiguration config) {
        MaterialAutoCompleteTextView actFrameRate = view.findViewById(R.id.actFrameRate);
        MaterialAutoCompleteTextView actResolution = view.findViewById(R.id.actResolution);
        MaterialAutoCompleteTextView actFormat = view.findViewById(R.id.actFormat);
        MaterialAutoCompleteTextView actAudioMode = view.findViewById(R.id.actAudioMode);

        CameraMmsConfig cameraConfig = config instanceof CameraMmsConfig ? (CameraMmsConfig) config : null;
        // Starts from the persisted target, so unparsable or non-positive text keeps it: "25 fps"
        // becomes 25, while an empty field leaves the old value.
        int targetFps = cameraConfig != null ? cameraConfig.getTargetFrameRate() : engine.getTargetFrameRate();

        String fpsText = actFrameRate.getText().toString().replace(" fps", "").trim();
        try {
            int parsed = Integer.parseInt(fpsText);
            if (parsed > 0) targetFps = parsed;
        } catch (NumberFormatException ignored) {
        }
        // Compared with the engine's own current rate, not the persisted one, so a config and
        // engine that disagree are brought into line on save.
        if (!engine.isRecordingOrStarting() && targetFps != engine.getTargetFrameRate()) {
            engine.setTargetFrameRate(targetFps);
        }

        // Zero stands for no known size; without a config and without a matching label both stay 0
        // and no size is written.
        int videoWidth = cameraConfig != null ? cameraConfig.getVideoWidth() : 0;
        int videoHeight = cameraConfig != null ? cameraConfig.getVideoHeight() : 0;
        String selectedResolutionText = actResolution.getText().toString().trim();
        // The selected text is matched against freshly formatted supported sizes, so "1280 x 720"
        // selects the 1280 by 720 Size; text matching no size keeps the previous width and height.
        for (Size size : engine.getSupportedVideoSizes()) {
            if (!formatSize(size).equals(selectedResolutionText)) {
                continue;
            }
            videoWidth = size.getWidth();
            videoHeight = size.getHeight();
            if (!engine.isRecordingOrStarting() && !size.equals(engine.getSelectedVideoSize())) {
                engine.setVideoSize(size);
            }
            break;
        }

        CameraEngine.VideoOutputFormat format = cameraConfig != null
                ? cameraConfig.resolveOutputFormat()
                : engine.getVideoOutputFormat();
        // Maps the shown label back to a format, falling back to the persisted or engine format
        // when the text is not recognised.
        CameraEngine.VideoOutputFormat selectedFormat =
                OutputFormatMapping.fromDialogChoice(actFormat.getText().toString().trim(), format);
        if (!engine.isRecordingOrStarting() && selectedFormat != engine.getVideoOutputFormat()) {
            engine.setVideoOutputFormat(selectedFormat);
        }

        // Audio follows the same pattern: AudioModeMapping turns the label back into a mode, the
        // current mode is the fallback, and the engine is changed only outside recording and
        // start-up.
        AudioMode audioMode = cameraConfig != null ? cameraConfig.resolveAudioMode() : engine.getAudioMode();
        AudioMode selectedAudioMode =
                AudioModeMapping.fromDialogChoice(actAudioMode.getText().toString(), audioMode);
        if (!engine.isRecordingOrStarting() && selectedAudioMode != engine.getAudioMode()) {
            engine.setAudioMode(selectedAudioMode);
        }

        // Scherpstelling
        String currentFocus = cameraConfig != null ? cameraConfig.getFocusMode() : engine.getFocusMode();
        MaterialAutoCompleteTextView actFocus = view.findViewById(R.id.actFocus);
        // The choice list is rebuilt before the config's focus mode is overwritten below, so it
        // matches the list bindCameraSettings showed; unrecognised text keeps currentFocus.
        String selectedFocus = nl.zendefen.multicam.mms.FocusModeChoices.valueForLabel(
                focusChoices(engine, config), actFocus.getText().toString(), currentFocus);
        if (!engine.isRecordingOrStarting()) {
            // Unlike the other engine setters, this one is called even when the value is
            // unchanged.
            engine.setFocusMode(selectedFocus);
        }

        // The config receives every value even while the engine is recording, so the persisted
        // settings can differ from what the running engine uses; only the GPS source is held back
        // then.
        if (cameraConfig != null) {
            cameraConfig.setTargetFrameRate(targetFps);
            // A size is written only when both dimensions are positive, which excludes the 0
            // placeholders.
            if (videoWidth > 0 && videoHeight > 0) {
                cameraConfig.setVideoWidth(videoWidth);
                cameraConfig.setVideoHeight(videoHeight);
            }
            // Format and audio mode are stored in the persisted string forms from the mapping
            // classes, not as display names.
            cameraConfig.setOutputFormat(OutputFormatMapping.toPersisted(selectedFormat));
            cameraConfig.setAudioMode(AudioModeMapping.toPersisted(selectedAudioMode));
            cameraConfig.setFocusMode(selectedFocus);
            if (!engine.isRecordingOrStarting()) {
                cameraConfig.setGpsSource(readGpsSourceDropdown(
                        view.findViewById(R.id.actGpsSource), cameraConfig.getGpsSource()));
            }
        }
    }

    /**
     * Maps each enum dropdown's text back by an exact name match; text matching no constant leaves
     * that config value unchanged. The NTRIP fields are read only if the config already has an
     * active NTRIP entry.
     */
    private void saveCommonGpsSettings(@NonNull View view, @NonNull GPSWorkerConfiguration config) {
        MaterialAutoCompleteTextView actDevice = view.findViewById(R.id.actGpsDevice);
        String deviceText = actDevice.getText().toString().trim();
        for (GPSDevice device : GPSDevice.values()) {
            if (device.name().equals(deviceText)) {
                config.setGPSDevice(device);
                break;
            }
        }

        MaterialAutoCompleteTextView actFormat = view.findViewById(R.id.actGpsFormat);
        String formatText = actFormat.getText().toString().trim();
        for (GPSFormat f : GPSFormat.values()) {
            if (f.name().equals(formatText)) {
                config.setGPSFormat(f);
                break;
            }
        }

        MaterialAutoCompleteTextView actCorr = view.findViewById(R.id.actCorrectionSource);
        String corrText = actCorr.getText().toString().trim();
        for (CorrectionSource c : CorrectionSource.values()) {
            if (c.name().equals(corrText)) {
                config.setCorrectionSource(c);
                break;
            }
        }

        MaterialAutoCompleteTextView actTalker = view.findViewById(R.id.actDefaultTalker);
        String talkerText = actTalker.getText().toString().trim();
        for (WellknownTalker t : WellknownTalker.values()) {
            if (t.name().equals(talkerText)) {
                config.setDefaultTalker(t);
                break;
            }
        }

        SwitchMaterial switchSaveRaw = view.findViewById(R.id.switchSaveRaw);
        config.setSaveRaw(switchSaveRaw.isChecked());

        NTRIPConfiguration ntrip = config.getActiveNTRIPConfigOrNull();
        if (ntrip != null) {
            TextInputEditText etNtripHost = view.findViewById(R.id.etNtripHost);
            TextInputEditText etNtripPort = view.findViewById(R.id.etNtripPort);
            TextInputEditText etNtripMountpoint = view.findViewById(R.id.etNtripMountpoint);
            TextInputEditText etNtripUsername = view.findViewById(R.id.etNtripUsername);
            TextInputEditText etNtripPassword = view.findViewById(R.id.etNtripPassword);

            String ntripHost = etNtripHost.getText().toString().trim();
            // An empty host keeps the old one, while an empty mountpoint, username or password
            // clears that field to null; an unparsable port keeps the old port.
            if (!ntripHost.isEmpty()) ntrip.setHost(ntripHost);
            try {
                ntrip.setPort(Integer.parseInt(etNtripPort.getText().toString().trim()));
            } catch (NumberFormatException ignored) {
            }
            String mountpoint = etNtripMountpoint.getText().toString().trim();
            ntrip.setMountpoint(mountpoint.isEmpty() ? null : mountpoint);
            String username = etNtripUsername.getText().toString().trim();
            ntrip.setUsername(username.isEmpty() ? null : username);
            String password = etNtripPassword.getText().toString().trim();
            ntrip.setPassword(password.isEmpty() ? null : password);
        }
    }

    /**
     * Each numeric field is parsed on its own, and a parse failure keeps that stored value, so one
     * bad entry does not block the others.
     */
    private void saveSerialGpsSettings(@NonNull View view, @NonNull SerialConfig config) {
        MaterialAutoCompleteTextView actBaud = view.findViewById(R.id.actBaudRate);
        MaterialAutoCompleteTextView actDataBits = view.findViewById(R.id.actDataBits);
        MaterialAutoCompleteTextView actStopBits = view.findViewById(R.id.actStopBits);
        MaterialAutoCompleteTextView actParity = view.findViewById(R.id.actParity);
        TextInputEditText etVendorId = view.findViewById(R.id.etVendorId);

        try {
            config.setBaudRate(Integer.parseInt(actBaud.getText().toString().trim()));
        } catch (NumberFormatException ignored) {
        }
        try {
            config.setDataBits(Integer.parseInt(actDataBits.getText().toString().trim()));
        } catch (NumberFormatException ignored) {
        }
        try {
            config.setStopBits(Integer.parseInt(actStopBits.getText().toString().trim()));
        } catch (NumberFormatException ignored) {
        }
        String parityText = actParity.getText().toString().trim();
        String[] parityNames = {"None", "Odd", "Even", "Mark", "Space"};
        // Stores the index of the matching name, so "Odd" becomes 1; text matching no name leaves
        // the stored parity.
        for (int i = 0; i < parityNames.length; i++) {
            if (parityNames[i].equals(parityText)) {
                config.setParity(i);
                break;
            }
        }
        try {
            config.setPreferredVendorId(Integer.parseInt(etVendorId.getText().toString().trim()));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * An empty transport or primary host keeps the stored value, and an empty fallback host clears
     * it to null. An empty fallback port fails parsing and keeps the old port, and so does an
     * empty timeout.
     */
    private void saveTcpGpsSettings(@NonNull View view, @NonNull TcpIpConfig config) {
        MaterialAutoCompleteTextView actTransport = view.findViewById(R.id.actNetworkTransport);
        TextInputEditText etTcpHost = view.findViewById(R.id.etTcpHost);
        TextInputEditText etTcpPort = view.findViewById(R.id.etTcpPort);
        TextInputEditText etFallbackHost = view.findViewById(R.id.etFallbackHost);
        TextInputEditText etFallbackPort = view.findViewById(R.id.etFallbackPort);
        TextInputEditText etConnectTimeout = view.findViewById(R.id.etConnectTimeout);

        String transport = actTransport.getText().toString().trim();
        if (!transport.isEmpty()) config.setNetworkTransport(transport);
        String tcpHost = etTcpHost.getText().toString().trim();
        if (!tcpHost.isEmpty()) config.setPrimaryHost(tcpHost);
        try {
            config.setPrimaryPort(Integer.parseInt(etTcpPort.getText().toString().trim()));
        } catch (NumberFormatException ignored) {
        }
        String fallbackHost = etFallbackHost.getText().toString().trim();
        config.setFallbackHost(fallbackHost.isEmpty() ? null : fallbackHost);
        try {
            config.setFallbackPort(Integer.parseInt(etFallbackPort.getText().toString().trim()));
        } catch (NumberFormatException ignored) {
        }
        try {
            config.setConnectTimeoutMs(Integer.parseInt(etConnectTimeout.getText().toString().trim()));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * The switches are stored directly; the two number fields keep their old values when their
     * text does not parse.
     */
    private void saveInternalGpsSettings(@NonNull View view, @NonNull InternalGpsConfig config) {
        SwitchMaterial switchGpsEnabled = view.findViewById(R.id.switchGpsEnabled);
        SwitchMaterial switchImuEnabled = view.findViewById(R.id.switchImuEnabled);
        TextInputEditText etLocationInterval = view.findViewById(R.id.etLocationInterval);
        TextInputEditText etSensorDelay = view.findViewById(R.id.etSensorDelay);

        config.setGpsEnabled(switchGpsEnabled.isChecked());
        config.setImuEnabled(switchImuEnabled.isChecked());
        try {
            // Parsed as a long to match the interval setter; the sensor delay below uses int.
            config.setLocationUpdateIntervalMs(Long.parseLong(etLocationInterval.getText().toString().trim()));
        } catch (NumberFormatException ignored) {
        }
        try {
            config.setSensorDelayUs(Integer.parseInt(etSensorDelay.getText().toString().trim()));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Fills the virtual camera section: width, height and fps are free text, while format and GPS
     * source use the shared dropdown helpers.
     */
    private void bindVirtualCameraSettings(@NonNull View view, @NonNull VirtualCameraConfig config) {
        LinearLayout layout = view.findViewById(R.id.layoutVirtualCameraSettings);
        layout.setVisibility(View.VISIBLE);

        TextInputEditText etVcWidth = view.findViewById(R.id.etVcWidth);
        TextInputEditText etVcHeight = view.findViewById(R.id.etVcHeight);
        TextInputEditText etVcFps = view.findViewById(R.id.etVcFps);
        MaterialAutoCompleteTextView actVcFormat = view.findViewById(R.id.actVcFormat);
        MaterialAutoCompleteTextView actVcGpsSource = view.findViewById(R.id.actVcGpsSource);

        etVcWidth.setText(String.valueOf(config.getVideoWidth()));
        etVcHeight.setText(String.valueOf(config.getVideoHeight()));
        etVcFps.setText(String.valueOf(config.getTargetFps()));

        // The preselected text is the persisted string form, the same kind of value as the
        // VC_FORMAT_OPTIONS entries; saveVirtualCameraSettings stores whatever text the field
        // holds.
        String activeFormat = OutputFormatMapping.toPersisted(config.resolveOutputFormat());
        bindDropdown(actVcFormat, List.of(VC_FORMAT_OPTIONS), activeFormat, true);
        bindGpsSourceDropdown(actVcGpsSource, config.getGpsSource(), true);
    }

    /**
     * Numbers are clamped before storing, with width and height at least 16 and fps at least 1, so
     * a typed 8 stores 16 and 0 fps stores 1; unparsable text keeps the old value.
     */
    private void saveVirtualCameraSettings(@NonNull View view, @NonNull VirtualCameraConfig config) {
        TextInputEditText etVcWidth = view.findViewById(R.id.etVcWidth);
        TextInputEditText etVcHeight = view.findViewById(R.id.etVcHeight);
        TextInputEditText etVcFps = view.findViewById(R.id.etVcFps);
        MaterialAutoCompleteTextView actVcFormat = view.findViewById(R.id.actVcFormat);
        MaterialAutoCompleteTextView actVcGpsSource = view.findViewById(R.id.actVcGpsSource);

        try {
            config.setVideoWidth(Math.max(16, Integer.parseInt(etVcWidth.getText().toString().trim())));
        } catch (NumberFormatException ignored) {
        }
        try {
            config.setVideoHeight(Math.max(16, Integer.parseInt(etVcHeight.getText().toString().trim())));
        } catch (NumberFormatException ignored) {
        }
        try {
            config.setTargetFps(Math.max(1, Integer.parseInt(etVcFps.getText().toString().trim())));
        } catch (NumberFormatException ignored) {
        }
        String formatText = actVcFormat.getText().toString().trim();
        // Empty text keeps the stored format; any other text is stored as it is.
        if (!formatText.isEmpty()) config.setOutputFormat(formatText);
        config.setGpsSource(readGpsSourceDropdown(actVcGpsSource, config.getGpsSource()));
    }

    /**
     * Builds the choices from the currently available GPS candidates plus the stored value, then
     * preselects the label of the stored choice as normalised by GpsSourceChoices.selectedValue.
     * Used by both the camera and the virtual camera sections.
     */
    private void bindGpsSourceDropdown(@NonNull MaterialAutoCompleteTextView dropdown,
                                       @Nullable String current, boolean enabled) {
        List<nl.zendefen.multicam.mms.GpsSourceChoices.Choice> choices =
                nl.zendefen.multicam.mms.GpsSourceChoices.build(CameraPropertyHelper.currentGpsCandidates(), current);
        List<String> labels = new ArrayList<>();
        for (nl.zendefen.multicam.mms.GpsSourceChoices.Choice choice : choices) {
            labels.add(choice.label);
        }
        String selectedValue = nl.zendefen.multicam.mms.GpsSourceChoices.selectedValue(current);
        bindDropdown(dropdown, labels,
                nl.zendefen.multicam.mms.GpsSourceChoices.labelFor(choices, selectedValue), enabled);
    }

    /**
     * Builds the choice list the same way as the bind step, then maps the picked label back to a
     * value. The candidates are fetched again at save time, so they can differ from those shown. A
     * null stored source is passed to valueForPick as "none".
     */
    @NonNull
    private String readGpsSourceDropdown(@NonNull MaterialAutoCompleteTextView dropdown, @Nullable String current) {
        List<nl.zendefen.multicam.mms.GpsSourceChoices.Choice> choices =
                nl.zendefen.multicam.mms.GpsSourceChoices.build(CameraPropertyHelper.currentGpsCandidates(), current);
        String effectiveCurrent = current == null ? "none" : current;
        return nl.zendefen.multicam.mms.GpsSourceChoices.valueForPick(
                choices, dropdown.getText().toString(), effectiveCurrent);
    }

    /**
     * Used by every dropdown: installs a fresh adapter with the given items, sets the visible text
     * without triggering filtering (the false argument) and enables or disables the field. The
     * current value need not be one of the items.
     */
    private void bindDropdown(@NonNull MaterialAutoCompleteTextView dropdown,
                              @NonNull List<String> items,
                              @NonNull String current,
                              boolean enabled) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), R.layout.item_dialog_dropdown, items);
        dropdown.setAdapter(adapter);
        dropdown.setText(current, false);
        dropdown.setEnabled(enabled);
    }

    /**
     * Only the activity is checked. Because onViewCreated calls this first, a missing Host fails
     * before any widget is bound.
     */
    @NonNull
    private Host requireDialogHost() {
        if (getActivity() instanceof Host) {
            return (Host) getActivity();
        }
        throw new IllegalStateException("Host activity must implement WorkerSettingsDialogFragment.Host");
    }

    /**
     * Produces, for example, "1920 x 1080"; binding and saving both use it, so the text must stay
     * identical for a chosen resolution to match on save.
     */
    @NonNull
    private static String formatSize(@NonNull Size size) {
        return size.getWidth() + " x " + size.getHeight();
    }

    /**
     * Puts a newline only between items, so there is no trailing newline, and an empty list gives
     * an empty string.
     */
    @NonNull
    private static String joinNotes(@NonNull List<String> notes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < notes.size(); i++) {
            if (i > 0) sb.append('\n');
            sb.append(notes.get(i));
        }
        return sb.toString();
    }

    /**
     * Checks in priority order: not enabled for recording, no sensor, MMS connected, and otherwise
     * the state name. A worker disabled for recording shows UNAVAILABLE even when its sensor is
     * also missing.
     */
    @NonNull
    private static String getDisplayStatus(@NonNull WorkerDisplayInfo info) {
        if (!info.isEnabledForRecording()) return "UNAVAILABLE";
        if (!info.isSensorConnected()) return "NO SENSOR";
        if (info.isMmsConnected()) return "CONNECTED";
        return info.getState().name();
    }

    /**
     * A non-empty error message replaces the state line; otherwise the state name is shown, with "
     * | fallback" appended when the fallback was used.
     */
    @NonNull
    private static String formatTelemetry(@NonNull WorkerDisplayInfo info) {
        if (info.getErrorMessage() != null && !info.getErrorMessage().isEmpty()) {
            return "Telemetry: " + info.getErrorMessage();
        }
        return "Telemetry: " + info.getState().name()
                + (info.isFallbackUsed() ? " | fallback" : "");
    }

    /**
     * While recording, shows the measured and target rates plus the audio mode, for example
     * "Telemetry: 29.8 FPS | target 30 | ...". When idle, it shows the target, the enabled state,
     * the size, the format and the audio mode. Locale.US keeps the decimal point the same whatever
     * the device locale.
     */
    @NonNull
    private static String formatCameraTelemetry(@NonNull CameraEngine engine,
                                                @Nullable MMSConfiguration config) {
        if (engine.isRecording()) {
            double fps = engine.getCurrentFrameRate();
            int target = engine.getTargetFrameRate();
            return String.format(Locale.US,
                    "Telemetry: %.1f FPS | target %d | %s",
                    fps, target, engine.getAudioMode().getDisplayName());
        }
        // When idle, the format shown prefers the persisted config's, while size, target rate and
        // audio mode always come from the engine.
        CameraEngine.VideoOutputFormat format = config instanceof CameraMmsConfig
                ? ((CameraMmsConfig) config).resolveOutputFormat()
                : engine.getVideoOutputFormat();
        return String.format(Locale.US,
                "Telemetry: target %d FPS | %s | %s %s | %s",
                engine.getTargetFrameRate(),
                engine.isEnabled() ? "preview ready" : "disabled",
                formatSize(engine.getSelectedVideoSize()),
                format.getDisplayName(),
                engine.getAudioMode().getDisplayName());
    }

    /**
     * Builds a multi-line summary from the fused state if it has a latitude, otherwise from the
     * non-fused state. Coordinates print to six decimals and altitude to one. Satellites start a
     * new line, and HDOP and fix quality are appended when set. Internal GPS workers add an IMU
     * line.
     */
    @NonNull
    private static String formatGpsTelemetry(@NonNull GPSWorkerBase gpsWorker) {
        StringBuilder sb = new StringBuilder();
        GPSState fused = gpsWorker.getSensorFusedState();
        GPSState nonFused = gpsWorker.getNonFusedState();
        // The choice depends on latitude alone: with a fused latitude but no fused satellite
        // count, no satellite line appears even if the non-fused state has one.
        GPSState display = fused.location_latitude_deg.isSet() ? fused : nonFused;

        if (display.location_latitude_deg.isSet()) {
            sb.append(String.format(Locale.US, "Position: %.6f, %.6f",
                    display.location_latitude_deg.getValue(),
                    display.location_longitude_deg.getValue()));
            // Altitude is appended only together with a position, never after "No fix".
            if (display.location_altitude_msl.isSet()) {
                sb.append(String.format(Locale.US, " | Alt: %.1fm",
                        display.location_altitude_msl.getValue()));
            }
        } else {
            sb.append("Position: No fix");
        }

        // When satellites are unset but HDOP or fix quality is set, those parts join the position
        // line after " | ".
        if (display.satellite_count.isSet()) {
            sb.append(String.format(Locale.US, "\nSatellites: %d",
                    display.satellite_count.getValue()));
        }
        if (display.dop_horizontal.isSet()) {
            sb.append(String.format(Locale.US, " | HDOP: %.1f",
                    display.dop_horizontal.getValue()));
        }
        if (display.fix_quality.isSet()) {
            sb.append(String.format(Locale.US, " | Fix: %d",
                    display.fix_quality.getValue()));
        }

        // Only the internal Android GPS worker adds IMU data; the line appears when yaw is set,
        // and pitch and roll are printed without their own isSet checks.
        if (gpsWorker instanceof nl.zendefen.multicam.workers.internal.AndroidInternalGpsWorker) {
            nl.zendefen.multicam.workers.internal.AndroidInternalGpsWorker internalWorker =
                    (nl.zendefen.multicam.workers.internal.AndroidInternalGpsWorker) gpsWorker;
            nl.zendefen.core.imu.ImuState imuState = internalWorker.getImuState();
            if (imuState.rotation_yaw.isSet()) {
                sb.append(String.format(Locale.US, "\nIMU: Y=%.1f P=%.1f R=%.1f",
                        imuState.rotation_yaw.getValue(),
                        imuState.rotation_pitch.getValue(),
                        imuState.rotation_roll.getValue()));
            }
        }
        return sb.toString();
    }
}
