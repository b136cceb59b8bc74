/*
 * Holds a worker's recording settings: directory names, the recording root, six lever arm
 * corrections and a correction type. The Gson annotations read each correction under both a
 * hyphenated key and an underscored key. createLeverArmConfig copies the current values into a
 * LeverArmConfig, which is written alongside each recording.
 */
package nl.zendefen.mms.workers;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import nl.zendefen.core.API;
import nl.zendefen.core.datastructures.LeverArmConfig;
import nl.zendefen.mms.configuration.MMSConfiguration;

public class RecordingWorkerConfig extends MMSConfiguration {

	/**
	 * Used when no worker directory name is configured; the setter refuses null.
	 */
	private String dirname_worker = "Worker";

	/**
	 * Null by default, which makes RecordingWorkerBase.createRecording fall back to the recording
	 * type's name.
	 */
	private String dirname_datatype;

	/**
	 * The constructor replaces this per platform; it stays empty on a platform where none of the
	 * checks match.
	 */
	private String path_recording_root = "";

	// Default lever arm correction values
	@SerializedName(value="correction-x", alternate={"correction_x"})
	private Double correction_x = 0.0;

	/**
	 * Gson writes correction-y and also accepts correction_y when reading; the other corrections
	 * follow the same pattern.
	 */
	@SerializedName(value="correction-y", alternate={"correction_y"})
	private Double correction_y = 0.0;

	@SerializedName(value="correction-z", alternate={"correction_z"})
	private Double correction_z = 0.0;

	@SerializedName(value="correction-yaw", alternate={"correction_yaw"})
	private Double correction_yaw = 0.0;

	@SerializedName(value="correction-pitch", alternate={"correction_pitch"})
	private Double correction_pitch = 0.0;

	@SerializedName(value="correction-roll", alternate={"correction_roll"})
	private Double correction_roll = 0.0;

	@SerializedName(value="correction-type", alternate={"correction_type"})
	private String correction_type = "";

	public void setWorkerDirectoryName(String dirname_worker) {
		this.dirname_worker = Objects.requireNonNull(dirname_worker);
	}

	public void setRecordingRoot(String rootPath) {
		this.path_recording_root = Objects.requireNonNull(rootPath);
	}

	/**
	 * Android is tested before Linux, so a platform that passes both checks uses /mnt/MMSdata.
	 */
	public RecordingWorkerConfig() {
		if(API.runningOnWindows()) {
			this.path_recording_root = "C:\\MMSdata";
		}
		else if(API.runningOnAndroid()) {
			this.path_recording_root = "/mnt/MMSdata";
		}
		else if(API.runningOnLinux()) {
			this.path_recording_root = "/MMSdata";
		}
	}

	/**
	 * The getters unbox the Double fields into primitive double values.
	 */
	public double getCorrectionX() {
		return this.correction_x;
	}

	public void setCorrectionX(double correction_x) {
		this.correction_x = correction_x;
	}

	public double getCorrectionY() {
		return this.correction_y;
	}

	public void setCorrectionY(double correction_y) {
		this.correction_y = correction_y;
	}

	public double getCorrectionZ() {
		return this.correction_z;
	}

	public void setCorrectionZ(double correction_z) {
		this.correction_z = correction_z;
	}

	public double getCorrectionRoll() {
		return this.correction_roll;
	}

	public void setCorrectionRoll(double correction_roll) {
		this.correction_roll = correction_roll;
	}

	public double getCorrectionPitch() {
		return this.correction_pitch;
	}

	public void setCorrectionPitch(double correction_pitch) {
		this.correction_pitch = correction_pitch;
	}

	public double getCorrectionYaw() {
		return this.correction_yaw;
	}

	public void setCorrectionYaw(double correction_yaw) {
		this.correction_yaw = correction_yaw;
	}

	/**
	 * Copies the values as they are at call time; the sensor id is this config's MMS worker id.
	 */
	public LeverArmConfig createLeverArmConfig() {
		LeverArmConfig leverarmcfg = new LeverArmConfig();
		leverarmcfg.setSensorId(this.getMMSWorkerId());
		leverarmcfg.setCorrectionX(this.getCorrectionX());
		leverarmcfg.setCorrectionY(this.getCorrectionY());
		leverarmcfg.setCorrectionZ(this.getCorrectionZ());
		leverarmcfg.setCorrectionYaw(this.getCorrectionYaw());
		leverarmcfg.setCorrectionPitch(this.getCorrectionPitch());
		leverarmcfg.setCorrectionRoll(this.getCorrectionRoll());
		leverarmcfg.setCorrectionType(this.getCorrectionType());
		return leverarmcfg;
	}

	public String getCorrectionType() {
		return this.correction_type;
	}

	/**
	 * Unlike the directory setters, this setter accepts null.
	 */
	public void setCorrectionType(String correction_type) {
		this.correction_type = correction_type;
	}

	public String getDataTypeDirectoryName() {
		return this.dirname_datatype;
	}

	public void setDataTypeDirectoryName(String dirname) {
		this.dirname_datatype = dirname;
	}

	public String getRecordingRootPath() {
		return this.path_recording_root;
	}

	public String getWorkerDirectoryName() {
		return this.dirname_worker;
	}

}
