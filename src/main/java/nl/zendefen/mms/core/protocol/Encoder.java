/*
 * Writes the worker's side of the hub protocol into plain maps and lists (Strings, numbers,
 * booleans) that the transports send as JSON. The keys are the ones the readers in
 * protocol.datastructures use (WorkerRegistration, Setting/SettingParameters, Telemetry,
 * TelemetryEntry, RecordingParameters, HubBase's preview parser), so what one side writes the
 * other reads; /work/coord/protocol.md lists them for the hub stand-in.
 */
package nl.zendefen.mms.core.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.mms.core.IAction;
import nl.zendefen.mms.core.IActionParameters;
import nl.zendefen.mms.core.IConfigFile;
import nl.zendefen.mms.core.IDevice;
import nl.zendefen.mms.core.IProperty;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.IWorkerEvent;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdate;
import nl.zendefen.mms.core.protocol.datastructures.PreviewRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.Setting;
import nl.zendefen.mms.core.protocol.datastructures.SettingParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.TelemetryEntry;
import nl.zendefen.mms.core.protocol.datastructures.WorkerRegistration;
import nl.zendefen.mms.core.protocol.enums.MMSCapability;

public final class Encoder {

	public static final String KEY_DESCRIPTION = "description", KEY_CATEGORY = "category";
	public static final String KEY_ACTION_ID = "id", KEY_ACTION_NAME = "name", KEY_ACTION_TYPE = "type",
			KEY_ACTION_FORMAT = "format", KEY_ACTION_EXTENSIONS = "extensions", KEY_ACTION_CONFIRM = "confirm";
	public static final String KEY_EVENT_WORKER_ID = "id", KEY_EVENT_TITLE = "title", KEY_EVENT_TYPE = "type",
			KEY_EVENT_TIMEOUT = "timeout", KEY_EVENT_FINISHED = "finished", KEY_EVENT_ACTIONS = "actions";
	public static final String KEY_PREVIEW_RESOLUTION = "resolution", KEY_PREVIEW_WIDTH = "width",
			KEY_PREVIEW_HEIGHT = "height", KEY_PREVIEW_FPS = "fps";

	private Encoder() {
	}

	/**
	 * The registration sent with "register": the worker as a device (id, name, config_url,
	 * settings, actions, sub-devices) plus its folder names, group, capabilities and config files.
	 */
	public static void encodeWorker(IWorker worker, Map<String, Object> out) {
		Objects.requireNonNull(worker);
		encodeDevice(worker, out);
		out.put(WorkerRegistration.KEY_TYPE, worker.getType());
		out.put(WorkerRegistration.KEY_SUBTYPE, worker.getSubType());
		out.put(WorkerRegistration.KEY_VENDOR, worker.getVendor());
		out.put(WorkerRegistration.KEY_STREAM_TYPE, worker.getStreamType());
		out.put(WorkerRegistration.KEY_GROUP_ID, worker.getGroupId());
		List<Object> caps = new ArrayList<>();
		for(MMSCapability c : worker.getProtocolCapabilities())
			caps.add(c.name());
		out.put(WorkerRegistration.KEY_CAPABILITIES, caps);
		List<Object> files = new ArrayList<>();
		IReadOnlyIndexedCollection<String, IConfigFile> cfgs = worker.getConfigFiles();
		if(cfgs != null) {
			for(IConfigFile f : cfgs) {
				Map<String, Object> m = new HashMap<>();
				m.put(ConfigurationUpdate.ConfigurationFileInfo.FIELDNAME_ID, f.getId());
				m.put(ConfigurationUpdate.ConfigurationFileInfo.FIELDNAME_FILE_NAME, f.getFileName());
				files.add(m);
			}
		}
		out.put(WorkerRegistration.KEY_CONFIG_FILES, files);
	}

	private static void encodeDevice(IDevice device, Map<String, Object> out) {
		out.put(WorkerRegistration.KEY_ID, device.getId());
		out.put(WorkerRegistration.KEY_NAME, device.getDisplayName());
		if(device.getConfigurationUrl() != null)
			out.put(WorkerRegistration.KEY_CONFIG_URL, device.getConfigurationUrl());
		List<Object> settings = new ArrayList<>();
		for(IProperty p : device.getProperties())
			settings.add(encodeSetting(p));
		out.put(WorkerRegistration.KEY_SETTINGS, settings);
		List<Object> actions = new ArrayList<>();
		for(IAction a : device.getActions())
			actions.add(encodeAction(a));
		out.put(WorkerRegistration.KEY_ACTIONS, actions);
		List<Object> devices = new ArrayList<>();
		for(IDevice d : device.getSubDevices()) {
			Map<String, Object> m = new HashMap<>();
			encodeDevice(d, m);
			devices.add(m);
		}
		out.put(WorkerRegistration.KEY_DEVICES, devices);
	}

	/**
	 * One setting as Setting.fromMap reads it; params holds the value, read_only ("true"/"false")
	 * and the adapter's extra parameters (min/max/step or the options under params).
	 */
	public static Map<String, Object> encodeSetting(IProperty p) {
		Map<String, Object> params = new HashMap<>();
		IReadOnlyIndexedCollection<String, Object> extra = p.getAdditionalParams();
		if(extra != null)
			for(String key : extra.getKeys())
				params.put(key, extra.getByKey(key));
		params.put(SettingParameters.KEY_VALUE, p.getStringValue());
		params.put(SettingParameters.KEY_READ_ONLY, Boolean.toString(p.getIsReadOnly()));
		Map<String, Object> m = new HashMap<>();
		m.put(Setting.KEY_SETTING, p.getId());
		m.put(Setting.KEY_DISPLAY_NAME, p.getDisplayName());
		m.put(KEY_DESCRIPTION, p.getDescription());
		m.put(KEY_CATEGORY, p.getCategory());
		m.put(Setting.KEY_PARAMS, params);
		return m;
	}

	private static Map<String, Object> encodeAction(IActionParameters a) {
		Map<String, Object> m = new HashMap<>();
		m.put(KEY_ACTION_ID, a.getId());
		m.put(KEY_ACTION_NAME, a.getDisplayName());
		m.put(KEY_DESCRIPTION, a.getDescription());
		m.put(KEY_ACTION_TYPE, a.getType() == null ? null : a.getType().name());
		m.put(KEY_ACTION_FORMAT, a.getFormat() == null ? null : a.getFormat().name());
		List<Object> ext = new ArrayList<>();
		if(a.getAllowedUploadExtensions() != null)
			for(String e : a.getAllowedUploadExtensions())
				ext.add(e);
		m.put(KEY_ACTION_EXTENSIONS, ext);
		m.put(KEY_ACTION_CONFIRM, a.getShouldConfirm());
		return m;
	}

	/**
	 * A user event ("worker_event") of the given worker with the actions the user may choose.
	 */
	public static void encodeEvent(IWorkerEvent evt, String workerId, Map<String, Object> out) {
		out.put(KEY_EVENT_WORKER_ID, workerId);
		out.put(KEY_EVENT_TITLE, evt.getTitle());
		out.put(KEY_EVENT_TYPE, evt.getType().name());
		out.put(KEY_EVENT_TIMEOUT, evt.getResponseTimeoutMillis());
		out.put(KEY_EVENT_FINISHED, evt.getIsFinished());
		List<Object> actions = new ArrayList<>();
		if(evt.getActions() != null)
			for(IActionParameters a : evt.getActions())
				actions.add(encodeAction(a));
		out.put(KEY_EVENT_ACTIONS, actions);
	}

	/**
	 * Telemetry as Telemetry.fromMap reads it: id (the report's id, else its source worker id),
	 * message, system_status as an int and the entries in order.
	 */
	public static void encodeTelemetry(Telemetry t, Map<String, Object> out) {
		String id = t.getId() != null ? t.getId() : t.getSourceWorkerId();
		if(id != null)
			out.put(Telemetry.KEY_ID, id);
		out.put(Telemetry.KEY_MESSAGE, t.getMessage());
		out.put(Telemetry.KEY_LEVEL, t.getStatus().value);
		List<Object> entries = new ArrayList<>();
		for(TelemetryEntry e : t.getEntries()) {
			Map<String, Object> m = new HashMap<>();
			m.put(TelemetryEntry.KEY_NAME, e.getName());
			m.put(TelemetryEntry.KEY_VALUE, e.getValue());
			if(e.getTabName() != null)
				m.put(TelemetryEntry.KEY_TAB_NAME, e.getTabName());
			entries.add(m);
		}
		out.put(Telemetry.KEY_TELEMETRY, entries);
	}

	public static void encodeRecordingStartParameters(RecordingParameters p, Map<String, Object> out) {
		if(p.getLabel() != null) out.put(RecordingParameters.KEY_LABEL, p.getLabel());
		if(p.getTimestamp() != null) out.put(RecordingParameters.KEY_TIMESTAMP, p.getTimestamp());
		if(p.getUtcTimestamp() != null) out.put(RecordingParameters.KEY_TIMESTAMP_UTC, p.getUtcTimestamp());
	}

	/**
	 * Preview request as HubBase.onPreviewStart reads it: numbers as Strings, -1 (not given) left out.
	 */
	public static void encodePreviewStartParameters(PreviewRequestParameters p, Map<String, Object> out) {
		Map<String, Object> res = new HashMap<>();
		if(p.getWidth() >= 0) res.put(KEY_PREVIEW_WIDTH, Integer.toString(p.getWidth()));
		if(p.getHeight() >= 0) res.put(KEY_PREVIEW_HEIGHT, Integer.toString(p.getHeight()));
		out.put(KEY_PREVIEW_RESOLUTION, res);
		if(p.getMaxFPS() >= 0) out.put(KEY_PREVIEW_FPS, Integer.toString(p.getMaxFPS()));
	}
}
