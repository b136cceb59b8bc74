/*
 * Shows a full-screen settings dialog that loads GlobalSettings from the app config directory,
 * fills the storage, endpoint, camera-direction and logging controls, and writes them back when
 * the user saves, closes via navigation, or the view is torn down. Storage choices are built as
 * parallel lists in which a dropdown position indexes both volumeLabels and availableVolumes; the
 * trailing SAF row exists only in volumeLabels. Settings must be loaded and the lists populated
 * before binding, because binding reads both. When a save changes any storage field, the user is
 * asked to restart the whole process.
 */
package nl.zendefen.multicam.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.zendefen.multicam.MultiCamApplication;
import nl.zendefen.multicam.R;
import nl.zendefen.multicam.settings.GlobalSettings;

/**
 * Invulling van het globale instellingenscherm.
 *
 * Instellingen:
 *   - MMS server endpoint
 *   - storage volume + USB SSD (SAF picker)
 *   - beperk camera richting
 *   - troubleshoot logging
 *
 * Layout: @layout/dialog_global_settings
 *
 * Alle instellingen worden opgeslagen via GlobalSettings.save(configDir).
 */
public class GlobalSettingsDialogFragment extends DialogFragment {

    public static final String TAG = "GlobalSettingsDialog";

    private static final int SAF_PICKER_REQUEST = 9001;

    private static final int SHARED_STORAGE_INDEX = -1;
    /**
     * Loaded in onViewCreated and then changed in place by the SAF picker callback and
     * persistSettings; it stays null until onViewCreated runs, which persistSettings checks before
     * doing anything.
     */
    private GlobalSettings settings;

    // ── Views — Uploads ─────────────────────────────────────────────────────
    private MaterialAutoCompleteTextView actvStorageVolume;
    private TextInputEditText           etMmsEndpoint;
    private TextView                    tvStoragePath;

    // ── Views — Camera ──────────────────────────────────────────────────────
    private MaterialAutoCompleteTextView actvLimitCameraDirection;
    private SwitchMaterial             switchTroubleshootLogging;

    // ── Storage volume state ────────────────────────────────────────────────
    private final List<File>    availableVolumes   = new ArrayList<>();
    /**
     * One entry per dropdown row. Rows 0 to availableVolumes.size()-1 line up with
     * availableVolumes by position, and the last row is the SAF entry, which has no File behind
     * it.
     */
    private final List<String>  volumeLabels       = new ArrayList<>();
    /**
     * For each app-only row, the index that directory had in getExternalFilesDirs; this is the
     * value stored as the storage volume index. App-only rows come first, so a row position is
     * also its index here.
     */
    private final List<Integer> externalDirIndices = new ArrayList<>();
    /**
     * Stays -1 when no shared storage row is offered (SDK below 30), so it never equals a real
     * dropdown position.
     */
    private int sharedStoragePosition = -1;
    /**
     * Always overwritten by populateStorageVolumes with the index of the last row.
     */
    private int safSsdPosition        = -1;

    // ── SAF picker result ───────────────────────────────────────────────────
    private ActivityResultLauncher<Intent> safPickerLauncher;

    // ── Camera richting opties ──────────────────────────────────────────────
    private static final String[] CAMERA_DIRECTION_LABELS = {
            "All cameras", "Back only", "Front only", "No camera"
    };
    /**
     * Set by each persistSettings call and read by saveSettings right after it to decide on the
     * restart prompt. It is reset at the start of persist, so a failed save leaves it false.
     */
    private boolean lastPersistStorageChanged;

    // ────────────────────────────────────────────────────────────────────────

    public interface Host {
        /**
         * Called on the hosting activity, when it implements Host, only after a successful save
         * from the toolbar menu; navigation close and view teardown never call it.
         */
        void onGlobalSettingsSaved();
    }

    public static GlobalSettingsDialogFragment newInstance() {
        return new GlobalSettingsDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ThemeOverlay_MultiCam_FullScreenDialog);

        // Registered in onCreate because activity-result launchers must exist before the fragment
        // starts; the callback runs later, when the document tree picker returns.
        safPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == android.app.Activity.RESULT_OK
                            && result.getData() != null) {
                        Uri treeUri = result.getData().getData();
                        if (treeUri != null) {
                            // Taking the persistable grant keeps read/write access to the chosen
                            // tree across process restarts; the picker intent requests
                            // FLAG_GRANT_PERSISTABLE_URI_PERMISSION so this grant can be taken.
                            requireContext().getContentResolver()
                                    .takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            // Only the in-memory settings change here. The URI reaches disk on the
                            // next persistSettings, and only while the SAF row is still selected,
                            // because every other row clears it.
                            settings.setSafTreeUri(treeUri.toString());
                            tvStoragePath.setText("SSD: " + treeUri.getLastPathSegment());
                            Toast.makeText(requireContext(), "USB SSD selected", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The layout supplies its own toolbar, so the platform title bar is removed before the
        // dialog content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_global_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialToolbar toolbar = view.findViewById(R.id.toolbarGlobalSettings);
        // Closing with the navigation icon saves silently: the persist result, the Host callback
        // and the restart prompt are all skipped.
        toolbar.setNavigationOnClickListener(v -> {
            persistSettings();
            dismiss();
        });
        toolbar.inflateMenu(R.menu.menu_global_settings);
        // Only the save action is handled; other item ids return false so the toolbar can pass
        // them on.
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);

        // ── Bind views ──────────────────────────────────────────────────────
        actvStorageVolume = view.findViewById(R.id.actvStorageVolume);
        etMmsEndpoint     = view.findViewById(R.id.etMmsEndpoint);
        tvStoragePath     = view.findViewById(R.id.tvStoragePath);
        actvLimitCameraDirection = view.findViewById(R.id.actvLimitCameraDirection);
        switchTroubleshootLogging = view.findViewById(R.id.switchTroubleshootLogging);

        // ── Laad en toon instellingen ───────────────────────────────────────
        loadSettings();

        // Order matters: populateStorageVolumes fills the lists and position fields that
        // bindSettings reads, and both depend on settings having been loaded just before.
        populateStorageVolumes();
        bindSettings();
        bindMmsEndpoint();
        bindCameraSettings();
        bindDiagnosticsSettings();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // The window is resized in onStart, when the dialog's window exists, so the dialog
            // fills the screen rather than wrapping its content.
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    // ── Toolbar ─────────────────────────────────────────────────────────────

    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_save_global) {
            saveSettings();
            return true;
        }
        return false;
    }

    // ── Laden / tonen / opslaan ─────────────────────────────────────────────

    private void loadSettings() {
        // Replaces any earlier settings object, so values picked but not yet saved are discarded.
        settings = GlobalSettings.load(MultiCamApplication.getConfigDir());
    }

    /**
     * Vul de storage dropdown met beschikbare volumes:
     *   - App-only externe map (altijd beschikbaar, ook zonder permissie)
     *   - Gedeelde opslag MMSdata (Android 11+, met melding als permissie ontbreekt)
     *   - USB SSD via SAF picker
     */
    private void populateStorageVolumes() {
        Context ctx = requireContext();
        // All lists are cleared so that a repeated call does not duplicate rows or leave stale
        // positions.
        availableVolumes.clear();
        volumeLabels.clear();
        externalDirIndices.clear();
        sharedStoragePosition = -1;

        // App-only externe map
        File[] externalDirs = ctx.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
        StorageManager sm = ctx.getSystemService(StorageManager.class);

        // getExternalFilesDirs can return null entries for volumes that are not available right
        // now.
        if (externalDirs != null) {
            for (int i = 0; i < externalDirs.length; i++) {
                File dir = externalDirs[i];
                // A null entry is skipped, but the loop index is still recorded, so each volume
                // keeps its original index. With dirs [A, null, C] the rows are A and C, and
                // externalDirIndices holds [0, 2].
                if (dir == null) continue;

                availableVolumes.add(dir);
                externalDirIndices.add(i);

                String label = "App-only storage (not accessible for upload)";
                // Without a StorageManager every app-only row keeps the non-removable label.
                if (sm != null) {
                    StorageVolume vol = sm.getStorageVolume(dir);
                    if (vol != null && vol.isRemovable()) {
                        label = "App-only storage on removable volume (not accessible for upload)";
                    }
                }
                // Identical labels get the row number appended so each row's text is unique.
                if (volumeLabels.contains(label)) label += " [" + (volumeLabels.size() + 1) + "]";
                volumeLabels.add(label);
            }
        }

        // Gedeelde opslag - Android 11+
        if (Build.VERSION.SDK_INT >= 30) {
            File mmsData = new File(Environment.getExternalStorageDirectory(), "MMSdata");
            String label = "Shared storage (" + mmsData.getAbsolutePath() + ")";

            // The row is still offered without All files access; only its label warns, and
            // selecting it leads to the permission screen.
            if (!Environment.isExternalStorageManager()) {
                label += " — permission required";
            }

            // Taken before the add, so the shared row follows the app-only rows. With two app dirs
            // it becomes position 2 and the SAF row becomes 3.
            sharedStoragePosition = volumeLabels.size();
            availableVolumes.add(mmsData);
            volumeLabels.add(label);
        }

        // Altijd zichtbaar: USB SSD via SAF picker
        safSsdPosition = volumeLabels.size();
        // No File is added for this row, so updateStoragePathLabel ignores its position.
        volumeLabels.add("USB SSD (select folder)");

        // Koppel adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                R.layout.item_dialog_dropdown, volumeLabels);
        actvStorageVolume.setAdapter(adapter);

        // The listener only sets up the selection; nothing is saved until persistSettings reads
        // the displayed text.
        actvStorageVolume.setOnItemClickListener((parent, v, position, id) -> {
            if (position == sharedStoragePosition) {
                handleSharedStorageSelection();
            } else if (position == safSsdPosition) {
                launchSafPicker();
            }
            // Runs for every row. For the SAF row the position is past availableVolumes, so the
            // path label only changes when the picker callback sets it.
            updateStoragePathLabel(position);
        });
    }

    /**
     * Start de "All files access" pagina als permissie ontbreekt.
     */
    private void handleSharedStorageSelection() {
        // All files access exists only from API 30, and populateStorageVolumes only offers the
        // shared row there.
        if (Build.VERSION.SDK_INT < 30) return;

        // When the permission is already granted, nothing happens beyond the path label update in
        // the caller.
        if (!Environment.isExternalStorageManager()) {
            Toast.makeText(requireContext(),
                    "Please grant \"All files access\" to enable shared storage",
                    Toast.LENGTH_LONG).show();

            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            // The package URI opens the permission page for this app rather than the general list.
            intent.setData(Uri.parse("package:" + requireContext().getPackageName()));
            startActivity(intent);
        }
    }

    /**
     * Open SAF document tree picker voor USB SSD.
     */
    private void launchSafPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The result arrives in the callback registered in onCreate; a cancelled picker leaves the
        // settings untouched.
        safPickerLauncher.launch(intent);
    }

    /**
     * Toon opgeslagen instellingen in de velden.
     *
     * Volgorde:
     *   1. Eerst SAF (SSD) — hoogste prioriteit
     *   2. Dan shared storage
     *   3. Dan volume path match
     *   4. Dan volume index fallback
     *   5. Ultieme fallback: eerste beschikbare volume
     */
    private void bindSettings() {
        // The first rule that matches wins, so a stored SAF URI hides any stored shared-storage
        // flag or volume path.
        String safUri = settings.getSafTreeUri();

        // 1. SAF URI opgeslagen?
        if (safUri != null && !safUri.isEmpty() && safSsdPosition >= 0) {
            // Passing false for filter sets the text without filtering or opening the dropdown
            // list.
            actvStorageVolume.setText(volumeLabels.get(safSsdPosition), false);
            Uri uri = Uri.parse(safUri);
            tvStoragePath.setText("SSD: " + uri.getLastPathSegment());
            return;
        }

        // 2. Shared storage?
        if (settings.isUseSharedStorage() && sharedStoragePosition >= 0) {
            // Requires that the shared row was offered on this device; otherwise the rules below
            // choose an app-only row.
            actvStorageVolume.setText(volumeLabels.get(sharedStoragePosition), false);
            updateStoragePathLabel(sharedStoragePosition);
            return;
        }

        // 3. Volume path match
        String storagePath = settings.getStorageVolumePath();
        // Stored paths are each app-only dir plus "MMSdata", the form persistSettings writes, so
        // matching rebuilds that form. A dir of /x/Documents is compared as /x/Documents/MMSdata.
        if (storagePath != null && !storagePath.isEmpty()) {
            for (int i = 0; i < availableVolumes.size(); i++) {
                // The shared row's File already ends in MMSdata, and the shared case is handled by
                // rule 2.
                if (i == sharedStoragePosition) continue;
                File mmsData = new File(availableVolumes.get(i), "MMSdata");
                if (mmsData.getAbsolutePath().equals(storagePath)) {
                    actvStorageVolume.setText(volumeLabels.get(i), false);
                    updateStoragePathLabel(i);
                    return;
                }
            }
        }

        // 4. Volume index fallback
        int savedIndex = settings.getStorageVolumeIndex();
        // Matches the stored getExternalFilesDirs index instead of the row position. With
        // externalDirIndices [0, 2] and a saved index of 2, row 1 is shown.
        for (int i = 0; i < externalDirIndices.size(); i++) {
            if (externalDirIndices.get(i) == savedIndex) {
                actvStorageVolume.setText(volumeLabels.get(i), false);
                updateStoragePathLabel(i);
                return;
            }
        }

        // 5. Ultieme fallback
        if (!volumeLabels.isEmpty()) {
            // volumeLabels always holds at least the SAF row when this runs. If that is row 0,
            // updateStoragePathLabel returns without changing the label.
            actvStorageVolume.setText(volumeLabels.get(0), false);
            updateStoragePathLabel(0);
        }
    }

    /**
     * Toon MMS endpoint URL in het veld.
     */
    private void bindMmsEndpoint() {
        etMmsEndpoint.setText(settings.getMmsEndpoint());
    }

    /**
     * Toon camera richting instelling.
     */
    private void bindCameraSettings() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                R.layout.item_dialog_dropdown, CAMERA_DIRECTION_LABELS);
        // The stored camera value is a position in CAMERA_DIRECTION_LABELS, so reordering the
        // labels changes what saved values mean.
        actvLimitCameraDirection.setAdapter(adapter);

        int dirIndex = settings.getLimitCameraDirection();
        // Out-of-range stored values show "All cameras" rather than failing.
        if (dirIndex >= 0 && dirIndex < CAMERA_DIRECTION_LABELS.length) {
            actvLimitCameraDirection.setText(CAMERA_DIRECTION_LABELS[dirIndex], false);
        } else {
            actvLimitCameraDirection.setText(CAMERA_DIRECTION_LABELS[0], false);
        }
    }

    private void bindDiagnosticsSettings() {
        switchTroubleshootLogging.setChecked(settings.isTroubleshootLoggingEnabled());
    }

    /**
     * Werk het pad-label bij onder de storage dropdown.
     */
    private void updateStoragePathLabel(int position) {
        // Rejects -1 and the SAF row, which has no File in availableVolumes.
        if (position < 0 || position >= availableVolumes.size()) return;

        File volumeDir = availableVolumes.get(position);

        // The shared row's File already is the MMSdata folder; other rows get MMSdata appended,
        // matching what persistSettings stores.
        if (position == sharedStoragePosition) {
            tvStoragePath.setText(volumeDir.getAbsolutePath());
        } else {
            File mmsData = new File(volumeDir, "MMSdata");
            tvStoragePath.setText(mmsData.getAbsolutePath());
        }
    }

    /**
     * Lees alle velden terug naar GlobalSettings:
     *   - Storage volume + Endpoint + Camera richting
     *   - Troubleshoot logging aan/uit
     */
    private boolean persistSettings() {
        // Returns false without touching settings if called before onViewCreated has bound the
        // fields.
        if (settings == null || actvStorageVolume == null || etMmsEndpoint == null
                || actvLimitCameraDirection == null) return false;

        // The storage fields are captured before any change, so detectStorageChanged can compare
        // them after saving. The SAF URI is taken from the saved file, because the picker callback
        // has already put a newly picked tree into settings.
        String previousStoragePath = settings.getStorageVolumePath();
        String previousSafTreeUri = GlobalSettings.load(MultiCamApplication.getConfigDir()).getSafTreeUri();
        boolean previousUseSharedStorage = settings.isUseSharedStorage();
        int previousStorageVolumeIndex = settings.getStorageVolumeIndex();
        lastPersistStorageChanged = false;

        // ── Camera richting ────────────────────────────────────────────────
        String camDirLabel = actvLimitCameraDirection.getText().toString();
        // Unknown text falls back to index 0, "All cameras".
        int camDirIndex = 0;
        for (int i = 0; i < CAMERA_DIRECTION_LABELS.length; i++) {
            if (CAMERA_DIRECTION_LABELS[i].equals(camDirLabel)) {
                camDirIndex = i;
                break;
            }
        }
        settings.setLimitCameraDirection(camDirIndex);

        // Left unchanged if the switch was not found.
        if (switchTroubleshootLogging != null) {
            settings.setTroubleshootLoggingEnabled(switchTroubleshootLogging.isChecked());
        }

        // ── Determine position from displayed text ─────────────────────────
        String currentText = actvStorageVolume.getText().toString();
        // The row is found by its label text, which populateStorageVolumes keeps unique. Unmatched
        // text falls back to row 0.
        int position = volumeLabels.indexOf(currentText);
        if (position < 0) position = 0;

        // ── Endpoint ─────────────────────────────────────────────────────────
        String endpoint;
        if (etMmsEndpoint.getText() != null) {
            endpoint = etMmsEndpoint.getText().toString().trim();
        } else {
            endpoint = settings.getMmsEndpoint();
        }
        // Blank input keeps the stored endpoint; "  " trims to empty, so the endpoint cannot be
        // cleared here.
        if (endpoint.isEmpty()) {
            endpoint = settings.getMmsEndpoint();
        }

        // Both flags come from the one position, and the position fields never share a value, so
        // at most one can be true.
        boolean isSsdSelected = (position == safSsdPosition);
        boolean isSharedSelected = (position == sharedStoragePosition);

        if (isSsdSelected) {
            // ── SSD geselecteerd ──────────────────────────────────────────
            // Without a picked tree the storage target is left as it was.
            if (settings.getSafTreeUri() != null && !settings.getSafTreeUri().isEmpty()) {
                settings.setUseSharedStorage(false);
            }
            // The SSD branch leaves the stored volume path and index untouched, so they remain for
            // the path and index fallbacks in bindSettings.
            settings.setMmsEndpoint(endpoint);
            settings.setLimitCameraDirection(camDirIndex);

            try {
                File out = MultiCamApplication.getConfigDir();
                // Any exception from saving or applying logging returns false and leaves
                // lastPersistStorageChanged false.
                settings.save(out);

                applyTroubleshootLoggingLive();

                lastPersistStorageChanged = detectStorageChanged(
                        previousStoragePath, previousSafTreeUri, previousUseSharedStorage,
                        previousStorageVolumeIndex);
                return true;

            } catch (Exception e) {
                return false;
            }
        }

        // ── Niet-SSD: clear SAF URI de opgeslagen instelling ──────────────
        settings.setSafTreeUri(null);

        // ── Gedeelde opslag: verifieer "All files access" ─────────────────
        if (isSharedSelected && Build.VERSION.SDK_INT >= 30
                && !Environment.isExternalStorageManager()) {
            // Without All files access the shared choice is dropped and row 0 is saved instead.
            isSharedSelected = false;
            position = 0;
        }

        // Written after the SAF URI is cleared, so the stored state never has both SAF and shared
        // storage set.
        settings.setUseSharedStorage(isSharedSelected);
        settings.setMmsEndpoint(endpoint);

        if (isSharedSelected) {
            // ── Gedeelde opslag: MMSdata in de externe opslag ─────────────
            File mmsData = new File(Environment.getExternalStorageDirectory(), "MMSdata");
            settings.setStorageVolumePath(mmsData.getAbsolutePath());
            // The index is set to 0 when shared storage is chosen, and bindSettings never reads it
            // while the shared flag is set and the row is offered.
            settings.setStorageVolumeIndex(0);
        } else if (position >= 0 && position < availableVolumes.size()) {
            // ── App-only externe opslag ──────────────────────────────────
            File volumeDir = availableVolumes.get(position);
            File mmsData = new File(volumeDir, "MMSdata");
            settings.setStorageVolumePath(mmsData.getAbsolutePath());
            // Only app-only rows have an entry here; for any other row the stored index is kept.
            if (position < externalDirIndices.size()) {
                settings.setStorageVolumeIndex(externalDirIndices.get(position));
            }
        }

        // ── Sla op ────────────────────────────────────────────────────────
        try {
            File configDir = MultiCamApplication.getConfigDir();
            // Everything is written in one save call, so a failure persists none of the changes
            // made above.
            settings.save(configDir);

            applyTroubleshootLoggingLive();

            // Evaluated only after a successful save, so the restart prompt never follows a failed
            // write.
            lastPersistStorageChanged = detectStorageChanged(
                    previousStoragePath, previousSafTreeUri, previousUseSharedStorage,
                    previousStorageVolumeIndex);
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    private boolean detectStorageChanged(String previousStoragePath, String previousSafTreeUri,
                                       boolean previousUseSharedStorage, int previousStorageVolumeIndex) {
        // Only the four storage fields count; changes to the endpoint, camera direction or logging
        // never trigger the restart prompt.
        return !Objects.equals(previousStoragePath, settings.getStorageVolumePath())
                || !Objects.equals(previousSafTreeUri, settings.getSafTreeUri())
                || previousUseSharedStorage != settings.isUseSharedStorage()
                || previousStorageVolumeIndex != settings.getStorageVolumeIndex();
    }

    private void applyTroubleshootLoggingLive() {
        MultiCamApplication app = MultiCamApplication.getInstance();
        // With no application instance the logging change is still saved but not applied until it
        // is next read.
        if (app != null) {
            app.applyTroubleshootLoggingSetting(settings.isTroubleshootLoggingEnabled());
        }
    }

    /**
     * Sla instellingen op en sluit dialoog.
     */
    private void saveSettings() {
        // The Host is notified before any restart prompt, so it runs even if the user then
        // restarts.
        if (persistSettings()) {
            if (getActivity() instanceof Host) {
                ((Host) getActivity()).onGlobalSettingsSaved();
            }
            // Returns without dismissing; the prompt's buttons either kill the process or dismiss.
            if (lastPersistStorageChanged) {
                promptRestartAfterStorageChange();
                return;
            }
            Toast.makeText(requireContext(), "Global settings saved.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(requireContext(), "Failed to save settings", Toast.LENGTH_LONG).show();
        }
        // Reached after both success and failure, so a failed save also closes the dialog.
        dismiss();
    }

    private void promptRestartAfterStorageChange() {
        // The prompt is not cancelable, so one of its two buttons must be chosen.
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext(),
                R.style.ThemeOverlay_MultiCam_WorkerDialog)
                .setTitle("Restart required")
                .setMessage("The storage settings have changed.\n\n"
                        + "The app must restart before new recordings use the updated location "
                        + "— until then, recordings still go to the previous target and may not "
                        + "upload to the hub.\n\n"
                        + "Restart now?")
                .setCancelable(false)
                .setPositiveButton("Restart", (d, which) -> restartApp())
                .setNegativeButton("Cancel", (d, which) -> dismiss())
                .create();

        dialog.show();

        // Dialog buttons exist only after show(), so the color is set afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(R.color.multicam_accent, null));
    }

    private void restartApp() {
        try {
            // The application context is used because the fragment dies with the process right
            // after this.
            Context context = requireContext().getApplicationContext();
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                // NEW_TASK is required when starting an activity from a non-activity context;
                // CLEAR_TASK removes the old task's activities.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        } catch (Exception ignored) {
            // Always continue to the process kill below.
        }
        // Always reached, even when no launch intent exists, so the app can end without
        // relaunching.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Runs persistSettings on every teardown, before super while the views are still bound,
     * including after a menu save or a navigation close, so fields are written again. Its result
     * and the storage-change flag are ignored here, so no restart prompt follows.
     */
    @Override
    public void onDestroyView() {
        // Also persist when the view is torn down
        persistSettings();
        super.onDestroyView();
    }
}
