/*
 * Base for workers that write one recording at a time to disk. On construction it publishes the
 * lever arm corrections from RecordingWorkerConfig as editable properties in the Leverarms
 * category, with the correction type shown read-only. startRecording builds the recording folder
 * and writes a JSON manifest and a lever arm file into it before handing over to the subclass;
 * stopRecording tags the stop and hands over again. recording_lock guards the current recording
 * across start, stop, telemetry and getCurrentRecording, and telemetry also reports free disk
 * space under the recording root.
 */
package nl.zendefen.mms.workers;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.filesystem.FileSystem;
import nl.zendefen.core.utils.filesystem.SpaceInfo;
import nl.zendefen.mms.Recording;
import nl.zendefen.mms.RecordingManifest;
import nl.zendefen.mms.RecordingType;
import nl.zendefen.mms.core.IProperty;
import nl.zendefen.mms.core.ISpecializedProperty;
import nl.zendefen.mms.core.MMSDefaultActionsConfig;
import nl.zendefen.mms.core.WorkerBase;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.enums.SystemStatus;
import nl.zendefen.mms.settings.adapters.DoubleAdapter;
import nl.zendefen.mms.settings.adapters.PassthroughAdapter;
import nl.zendefen.mms.settings.base.PropertyBase;
import nl.zendefen.mms.settings.properties.ReflectionFieldProperty;

public abstract class RecordingWorkerBase extends WorkerBase {

	private static final String logtag = "RecordingWorkerBase";
	
	/**
	 * Each id is passed to ReflectionFieldProperty twice, as the property id and next to
	 * cfg_recording; the strings are the same as the field names in RecordingWorkerConfig.
	 */
	private static final String MMS_PROPID_CORRECTION_Z = "correction_z";
	private static final String MMS_PROPID_CORRECTION_Y = "correction_y";
	private static final String MMS_PROPID_CORRECTION_X = "correction_x";
	private static final String MMS_PROPID_CORRECTION_YAW = "correction_yaw";
	private static final String MMS_PROPID_CORRECTION_PITCH = "correction_pitch";
	private static final String MMS_PROPID_CORRECTION_ROLL = "correction_roll";
	private static final String MMS_PROPID_CORRECTION_TYPE = "correction_type";

	private final RecordingWorkerConfig cfg_recording;

	private ISpecializedProperty<Double> mms_prop_correction_x;
	private ISpecializedProperty<Double> mms_prop_correction_y;
	private ISpecializedProperty<Double> mms_prop_correction_z;
	private ISpecializedProperty<Double> mms_prop_correction_yaw;
	private ISpecializedProperty<Double> mms_prop_correction_pitch;
	private ISpecializedProperty<Double> mms_prop_correction_roll;
	private ISpecializedProperty<String> mms_prop_correction_type;

	/**
	 * Null while no recording is active. startRecording sets it and stopRecording clears it,
	 * always under recording_lock.
	 */
	private Recording recording_curr = null;
	private final Object recording_lock = new Object();

	private static final String MMS_PROPCAT_CORRECTION = "Leverarms";

	public RecordingWorkerBase(RecordingWorkerConfig recordingCfg, String workerId, MMSDefaultActionsConfig actionsCfg) {
		super(recordingCfg, workerId, actionsCfg);
		this.cfg_recording = recordingCfg;
		// This runs inside the constructor, so getDefaultCorrectionType is called before subclass
		// fields are initialised and must not depend on them.
		setupLeverArmProperties();
	}

	private void setupLeverArmProperties() {
		final String defCorrectionType = cfg_recording.getCorrectionType();
		// Only a null or empty configured type is replaced; a type loaded from config is kept.
		if(defCorrectionType == null || defCorrectionType.isEmpty()) {
			// Fall back to the correction type supplied by the subclass
			cfg_recording.setCorrectionType(getDefaultCorrectionType());
		}

		Map<String, IProperty> properties = mms_properties.getMap();

		// Angle corrections are bounded to -360 to 360.
		var adapterDegrees = new DoubleAdapter(-360.0, 360.0, 0.1);
		var adapterDistance = new DoubleAdapter(-Double.MAX_VALUE, Double.MAX_VALUE, 0.1);

		try {
			var prop_correction_type = new ReflectionFieldProperty<String>(MMS_PROPID_CORRECTION_TYPE, "LeverArm Type", "", PassthroughAdapter.get(), cfg_recording, MMS_PROPID_CORRECTION_TYPE, true);
			// Read-only, so the type taken from config or from the subclass default cannot be
			// changed through the property interface.
			prop_correction_type.setIsReadOnly(true);

			var prop_correction_x = new ReflectionFieldProperty<Double>(MMS_PROPID_CORRECTION_X, "LeverArm X", "LeverArm X displacement", adapterDistance, cfg_recording, MMS_PROPID_CORRECTION_X, true);
			var prop_correction_y = new ReflectionFieldProperty<Double>(MMS_PROPID_CORRECTION_Y, "LeverArm Y", "LeverArm Y displacement", adapterDistance, cfg_recording, MMS_PROPID_CORRECTION_Y, true);
			var prop_correction_z = new ReflectionFieldProperty<Double>(MMS_PROPID_CORRECTION_Z, "LeverArm Z", "LeverArm Z displacement", adapterDistance, cfg_recording, MMS_PROPID_CORRECTION_Z, true);
			var prop_correction_yaw = new ReflectionFieldProperty<Double>(MMS_PROPID_CORRECTION_YAW, "LeverArm Yaw", "LeverArm Yaw Angle", adapterDegrees, cfg_recording, MMS_PROPID_CORRECTION_YAW, true);
			var prop_correction_pitch = new ReflectionFieldProperty<Double>(MMS_PROPID_CORRECTION_PITCH, "LeverArm Pitch", "LeverArm Pitch Angle", adapterDegrees, cfg_recording, MMS_PROPID_CORRECTION_PITCH, true);
			var prop_correction_roll = new ReflectionFieldProperty<Double>(MMS_PROPID_CORRECTION_ROLL, "LeverArm Roll", "LeverArm Roll Angle", adapterDegrees, cfg_recording, MMS_PROPID_CORRECTION_ROLL, true);

			this.mms_prop_correction_type = prop_correction_type;

			this.mms_prop_correction_yaw = prop_correction_yaw;
			this.mms_prop_correction_pitch = prop_correction_pitch;
			this.mms_prop_correction_roll = prop_correction_roll;

			this.mms_prop_correction_x = prop_correction_x;
			this.mms_prop_correction_y = prop_correction_y;
			this.mms_prop_correction_z = prop_correction_z;

			PropertyBase[] createdProperties = new PropertyBase[] {
					prop_correction_type, prop_correction_yaw, prop_correction_pitch, prop_correction_roll,
					prop_correction_x, prop_correction_y, prop_correction_z
			};

			// Each property gets the Leverarms category and is stored under its id, replacing any
			// existing property with the same id.
			for(var prop : createdProperties) {
				PropertyBase propBase = prop;
				propBase.setCategory(MMS_PROPCAT_CORRECTION);
				properties.put(propBase.getId(), propBase);
			}
		} catch (Exception e) {
			// Any failure while building the properties makes the worker's constructor fail.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The folder parts come from config. When the data type directory name is null or empty, the
	 * recording type's toString() is used in its place.
	 */
	protected Recording createRecording(RecordingParameters parameters) throws IOException {
		String recordingRoot = cfg_recording.getRecordingRootPath();
		String workerDirname = cfg_recording.getWorkerDirectoryName();
		String dirname_datatype = cfg_recording.getDataTypeDirectoryName();

		RecordingType recordingType = this.getRecordingType();
		if(dirname_datatype == null || dirname_datatype.equals("")) {
			dirname_datatype = recordingType.toString();
		}

		return new Recording(parameters, recordingType, recordingRoot, workerDirname, dirname_datatype);
	}

	@Override
	public void startRecording(RecordingParameters parameters) throws Exception {
		// The whole start runs under the lock, so a concurrent stop or a second start waits until
		// this recording is fully set up.
		synchronized(recording_lock) {
			if(recording_curr != null) {
				Logger.warning(logtag, "Got recording signal while a recording is already active! Ignoring...");
				return;
			}

			// This is assigned before the manifest is written and before the subclass starts. If
			// startRecordingInternal throws, it is cleared again; if createRecording throws, it
			// stays null.
			recording_curr = createRecording(parameters);
			File recordingPath = recording_curr.getRecordingFolderPath();

			// For worker id cam1 and effective label run5, the name is manifest_cam1_run5.json
			// inside the recording folder.
			String manifestFilename = String.format("manifest_%s_%s.json", this.getId(), recording_curr.getEffectiveRecordingLabel());
			File recordingManifestPath = new File(recordingPath, manifestFilename);
			Logger.debug(logtag, "Attempting to save recording manifest to " + recordingManifestPath);

			RecordingManifest manifest = this.createRecordingManifest();

			// Manifest errors are only logged, and the recording still starts.
			try { manifest.setDefaults(); } catch(Exception err) { Logger.error(logtag, "Failed to set common recording manifest information! " + err); }
			RecordingManifest.MMSInfo manifest_mms = manifest.getMMSInfo();
			// Label and timestamp are set after setDefaults, so these values replace anything
			// setDefaults wrote to those fields.
			manifest_mms.mms_rec_label = parameters.getLabel();
			manifest_mms.mms_rec_timestamp = parameters.getTimestamp();

			try { manifest.save(recordingManifestPath.toString(), false, "   ", true); } catch(Exception err) { Logger.error(logtag, "Failed to save recording manifest! " + err); }

			File leverArmFilePath = recordingPath;
			// Lever arm values are captured at start, so later property edits do not change this
			// recording's file.
			writeLeverArmFile(leverArmFilePath);

			Logger.info(logtag, "Starting recording in root directory: " + recordingPath.getAbsolutePath());
			// The subclass starts only after the manifest and the lever arm file have been
			// attempted.
			try {
				startRecordingInternal(recording_curr);
			} catch(Exception e) {
				recording_curr = null;
				throw e;
			}
		}
	}

	@Override
	public void stopRecording() throws Exception {
		synchronized(recording_lock) {
			if(recording_curr == null) {
				Logger.warning(logtag, "Got recording stop signal while no recording is active! Ignoring...");
				return;
			}

			// The stop is tagged before the subclass stops. recording_curr is cleared only if
			// stopRecordingInternal returns normally.
			recording_curr.tagStop();
			stopRecordingInternal(recording_curr);
			recording_curr = null;
		}
	}

	/**
	 * Subclasses may return a RecordingManifest subclass here; startRecording fills in the
	 * defaults and MMS info on whatever object is returned.
	 */
	protected RecordingManifest createRecordingManifest() {
		return new RecordingManifest();
	}

	protected abstract RecordingType getRecordingType();
	protected abstract String getDefaultCorrectionType();

	protected abstract void startRecordingInternal(Recording recording) throws Exception;
	protected abstract void stopRecordingInternal(Recording recording) throws Exception;

	/**
	 * For worker id cam1 this writes leverarm_cam1.json into the recording folder. A write failure
	 * is only logged and does not stop the recording.
	 */
	private void writeLeverArmFile(File recordingPath) {

		String filename = "leverarm_" + getId() + ".json";
		File leverArmFile = new File(recordingPath, filename);

		Logger.debug(logtag, "Attempting to write lever arm file: " + leverArmFile);

		try {
			cfg_recording.createLeverArmConfig().save(leverArmFile.getPath(), false, "   ", true);
		}
		catch(Exception ex) {
			Logger.error(logtag, "Failed to write lever arm file " + leverArmFile + "! " + ex.getMessage());
		}
	}

	private static long folderSize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		if(files == null) return 0;
		for(File f : files) size += f.isDirectory() ? folderSize(f) : f.length();
		return size;
	}

	@Override
	protected void getTelemetryData(Telemetry telemetry) {
		super.getTelemetryData(telemetry);

		telemetry.addEntry("Root path", cfg_recording.getRecordingRootPath());
		// Locked so the recording cannot be cleared between the null check and the read of its
		// folder.
		synchronized(recording_lock) {
			if(recording_curr != null) {
				File path = recording_curr.getRecordingFolderPath();
				telemetry.addEntry("Recording path", path.getAbsolutePath());

				if(path.exists()) {
					telemetry.addEntry("Recording size", Long.toString(folderSize(path)));
				}
			}
		}

		// Disk space
		try {
			String recdir = cfg_recording.getRecordingRootPath();
			File root = new File(recdir);
			// A missing root is created here. Only if creation fails is the status raised to
			// Critical, and free space is then not reported.
			if(!root.exists() && root.mkdirs() == false) {
				telemetry.escalateStatus(SystemStatus.Critical);
				telemetry.appendLine("Recording root " + recdir + " does not exist and could not be created! Is the disk connected?");
				Logger.error(logtag, "Recording root " + recdir + " does not exist and could not be created!");
			}
			else {
				SpaceInfo space = FileSystem.getVolumeSpace(cfg_recording.getRecordingRootPath());
				// Free space divided by capacity, as a percentage: 50 GB free of 200 GB gives
				// 25.0. A capacity of 0 yields NaN or Infinity from the double division.
				telemetry.addEntry("Disk Free %", Double.toString(((double) space.free / (double) space.capacity) * 100.0));
			}
		}
		catch(Exception ex) {
			Logger.error(logtag, "Could not obtain volume space info! " + ex.getMessage());
			// Any failure to read the volume raises the status to Faulty and adds the error text
			// to the telemetry.
			telemetry.escalateStatus(SystemStatus.Faulty);
			telemetry.appendLine("Could not obtain disk space statistics! Please validate storage medium! " + ex.getMessage());
		}
	}
	
	/**
	 * The lock gives a consistent read, but the returned recording may be stopped right
	 * afterwards.
	 */
	protected Recording getCurrentRecording() {
		synchronized(this.recording_lock) {
			return this.recording_curr;
		}
	}
	
}
