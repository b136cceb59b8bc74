/*
 * A small recording worker for the MMS framework tests: it notes the recordings the hub starts and
 * stops, the workers it is told of and its registration, and has an Int and an Enum setting next
 * to RecordingWorkerBase's lever-arm settings.
 */
package nl.zendefen.mms.core;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.zendefen.mms.Recording;
import nl.zendefen.mms.RecordingType;
import nl.zendefen.mms.core.protocol.datastructures.LightSensorData;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.WorkerRegistration;
import nl.zendefen.mms.core.protocol.enums.WorkerReturn;
import nl.zendefen.mms.settings.adapters.EnumAdapter;
import nl.zendefen.mms.settings.adapters.IntAdapter;
import nl.zendefen.mms.settings.properties.ReflectionFieldProperty;
import nl.zendefen.mms.workers.RecordingWorkerBase;
import nl.zendefen.mms.workers.RecordingWorkerConfig;

/**
 * Records each hub-driven callback as a short string in calls, which the tests compare as a whole
 * ordered list.
 */
public class WorkerFixture extends RecordingWorkerBase {

	enum Mode { Fast, Slow }

	/**
	 * The defaults, level 3 and mode Fast, are what registration reports before any setting is
	 * changed.
	 */
	public static class Config extends RecordingWorkerConfig {
		int level = 3;
		Mode mode = Mode.Fast;
	}

	public static Config config(String id, File root) {
		Config c = new Config();
		c.setMMSWorkerId(id);
		c.setRecordingRoot(root.getPath());
		c.setMMSTelemetryIntervalMillis(50);
		c.setMMSPreviewIntervalMillis(200);
		return c;
	}

	final Config cfg;
	public final List<String> calls = new CopyOnWriteArrayList<>();
	/**
	 * Returned by every loop pass; volatile so that a change made on a test thread is seen by the
	 * worker thread.
	 */
	volatile WorkerReturn loopResult = WorkerReturn.SUCCESS;

	public WorkerFixture(Config cfg) throws NoSuchFieldException {
		super(cfg, "ZendeFen", new MMSDefaultActionsConfig());
		this.cfg = cfg;
		// Binds setting level to the cfg field of that name. IntAdapter(0, 10, 1) gives the range
		// 0 to 10, which registration reports as max "10" and which rejects 11. A missing field
		// makes this constructor throw NoSuchFieldException.
		mms_properties.add(new ReflectionFieldProperty<>("level", "Level", "", new IntAdapter(0, 10, 1), cfg, "level", true));
		// EnumAdapter offers Mode's constants; the settings test shows "slow" accepted as Slow and
		// "Medium" rejected.
		mms_properties.add(new ReflectionFieldProperty<>("mode", "Mode", "", new EnumAdapter<>(Mode.class), cfg, "mode", true));
	}

	/**
	 * Fills a telemetry object from the worker's current state without sending it, so tests can
	 * inspect warnings directly.
	 */
	Telemetry telemetryNow() {
		Telemetry t = new Telemetry(getId(), "");
		getTelemetryData(t);
		return t;
	}

	@Override
	protected WorkerReturn onLoopInternal() throws InterruptedException {
		// The pause keeps the loop from spinning while a test runs the worker.
		Thread.sleep(10);
		return loopResult;
	}

	@Override
	protected RecordingType getRecordingType() {
		return RecordingType.GPS;
	}

	@Override
	protected String getDefaultCorrectionType() {
		return "fixture";
	}

	@Override
	protected void startRecordingInternal(Recording recording) {
		RecordingParameters p = recording.getHubParameters();
		// Label, local timestamp and UTC timestamp, in that order, matching the string the tests
		// expect.
		calls.add("start " + p.getLabel() + " " + p.getTimestamp() + " " + p.getUtcTimestamp());
	}

	@Override
	protected void stopRecordingInternal(Recording recording) {
		calls.add("stop " + recording.getHubParameters().getLabel());
	}

	@Override
	protected void onKnownWorkerJoins(WorkerRegistration worker) {
		calls.add("join " + worker.getId());
	}

	@Override
	protected void onKnownWorkerLeaves(WorkerRegistration worker) {
		calls.add("leave " + worker.getId());
	}

	@Override
	public void onRegistered() {
		// super runs first, so "registered" is recorded before any join.
		super.onRegistered();
		calls.add("registered");
	}

	@Override
	public String getSubType() {
		return "fixture";
	}

	@Override
	public String getStreamType() {
		return "none";
	}

	@Override
	public void pushLightSensorData(LightSensorData data) {
	}

	@Override
	public void pushNMEAData(String sentence) {
		calls.add("nmea " + sentence);
	}
}
