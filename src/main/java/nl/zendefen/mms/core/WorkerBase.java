/*
 * Base of every MMS worker (cameras, GPS workers, the session coordinator). runWorker calls the
 * subclass's onLoopInternal until stop() is called or a pass asks for a restart, and sends the
 * worker's telemetry every getMMSTelemetryIntervalMillis, from the loop or from a thread of its
 * own when the subclass asks for one, once the hub has acknowledged the registration. It keeps the
 * preview request, the workers the hub lists in broadcast_workers (with join/leave hooks), and
 * applies the hub's setting changes to its properties (saving the configuration when autosave is
 * on) and configuration updates to its config files. Identity comes from the MMSConfiguration.
 */
package nl.zendefen.mms.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.IReadOnlyCollection;
import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.core.collections.MapWrapper;
import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.configuration.configfiles.SerializableMMSConfigFile;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdate;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdateResponse;
import nl.zendefen.mms.core.protocol.datastructures.PreviewRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.SettingUpdateParameters;
import nl.zendefen.mms.core.protocol.datastructures.SettingsUpdateParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.WorkerRegistration;
import nl.zendefen.mms.core.protocol.enums.EventType;
import nl.zendefen.mms.core.protocol.enums.MMSCapability;
import nl.zendefen.mms.core.protocol.enums.SystemStatus;
import nl.zendefen.mms.core.protocol.enums.WorkerReturn;
import nl.zendefen.mms.core.workerextensions.http.IHttpProxyConfigProvider;
import nl.zendefen.mms.core.workerextensions.http.IHttpProxyProvider;
import nl.zendefen.mms.core.workerextensions.ptz.PTZController;
import nl.zendefen.mms.core.workerextensions.rtk.IMMSRTKProxyProviderExtension;
import nl.zendefen.mms.core.workerextensions.rtk.IMMSRTKProxyUserExtension;
import nl.zendefen.mms.events.EventBase;

public abstract class WorkerBase extends DeviceBase implements IWorker {

	private static final String logtag = "WorkerBase";

	private final MMSConfiguration mms_config;
	private final String vendor;

	private volatile boolean stop_requested = false;
	/** Set once the hub acknowledged the registration; telemetry is only sent after that. */
	private volatile boolean registered = false;
	/** System.nanoTime at or after which the next telemetry report is due (loop mode). */
	private volatile long telemetry_due_nanos = System.nanoTime();

	private volatile boolean preview_requested = false;
	private volatile long preview_interval_millis;
	private volatile long preview_due_nanos;

	/** Workers from the latest broadcast_workers, by id, in the hub's order. */
	private final Map<String, WorkerRegistration> known_workers = new LinkedHashMap<>();

	/** Messages added to the coming telemetry reports; an expiry below 0 means "next report only". */
	private static final class TelemetryMessage {
		final SystemStatus status;
		final String message;
		final long expires_nanos;
		final boolean once;

		TelemetryMessage(SystemStatus status, String message, long validity_millis, boolean once) {
			this.status = Objects.requireNonNull(status);
			this.message = Objects.requireNonNull(message);
			this.expires_nanos = System.nanoTime() + validity_millis * 1_000_000L;
			this.once = once;
		}
	}
	private final List<TelemetryMessage> telemetry_messages = new ArrayList<>();

	/**
	 * @param cfg supplies the worker id, display name, configuration URL, group and intervals
	 * @param vendor vendor name reported to the hub
	 * @param actionsCfg settings of the default actions
	 */
	public WorkerBase(MMSConfiguration cfg, String vendor, MMSDefaultActionsConfig actionsCfg) {
		super(cfg.getMMSWorkerId(), cfg.getMMSDisplayName(), cfg.getMMSConfigUrl());
		this.mms_config = cfg;
		this.vendor = vendor;
	}

	protected MMSConfiguration getMMSConfiguration() {
		return mms_config;
	}

	//------------------------------------------------------------------------------------------
	// Run loop and telemetry
	//------------------------------------------------------------------------------------------

	@Override
	public WorkerReturn runWorker() throws Exception {
		Thread telemetry_thread = null;
		if(requestsDedicatedTelemetryThread()) {
			telemetry_thread = new Thread(this::telemetryLoop, "Telemetry-" + getId());
			telemetry_thread.setDaemon(true);
			telemetry_thread.start();
		}
		try {
			while(!stop_requested) {
				WorkerReturn ret = onLoopInternal();
				if(ret != WorkerReturn.SUCCESS) {
					Logger.info(logtag, "Worker " + getId() + " ends its run with " + ret);
					return ret;
				}
				if(telemetry_thread == null && System.nanoTime() - telemetry_due_nanos >= 0) {
					telemetry_due_nanos = System.nanoTime() + mms_config.getMMSTelemetryIntervalMillis() * 1_000_000L;
					sendTelemetryNow();
				}
			}
			return WorkerReturn.SUCCESS;
		} finally {
			if(telemetry_thread != null)
				telemetry_thread.interrupt();
		}
	}

	private void telemetryLoop() {
		try {
			while(!stop_requested) {
				sendTelemetryNow();
				// At most ten reports a second, also when the interval is set to 0
				Thread.sleep(Math.max(100, mms_config.getMMSTelemetryIntervalMillis()));
			}
		} catch(InterruptedException e) {
			// runWorker ended
		}
	}

	private void sendTelemetryNow() {
		IHub h = this.hub;
		if(h == null || !registered || !h.getIsConnected())
			return;
		try {
			Telemetry telemetry = new Telemetry(getId(), "");
			getTelemetryData(telemetry);
			h.getHubTelemetry(telemetry);
			h.sendTelemetry(telemetry);
		} catch(Exception e) {
			Logger.error(logtag, "Failed to send telemetry of worker " + getId() + "! " + e);
		}
	}

	/**
	 * One pass of the worker's main loop; anything but SUCCESS ends runWorker with that value.
	 * Subclasses pace the loop (sleep) themselves.
	 */
	protected WorkerReturn onLoopInternal() throws InterruptedException {
		return WorkerReturn.SUCCESS;
	}

	/**
	 * True to have telemetry sent from a thread of its own instead of between loop passes (for
	 * loops whose passes may take long).
	 */
	protected boolean requestsDedicatedTelemetryThread() {
		return false;
	}

	/**
	 * Fills a telemetry report. The base adds the scheduled messages, raising the status to theirs.
	 */
	protected void getTelemetryData(Telemetry telemetry) {
		long now = System.nanoTime();
		synchronized(telemetry_messages) {
			Iterator<TelemetryMessage> it = telemetry_messages.iterator();
			while(it.hasNext()) {
				TelemetryMessage m = it.next();
				if(!m.once && now - m.expires_nanos >= 0) {
					it.remove();
					continue;
				}
				telemetry.escalateStatus(m.status);
				telemetry.appendLine(m.message);
				if(m.once)
					it.remove();
			}
		}
	}

	/**
	 * Adds a message to every telemetry report sent within validityMillis from now.
	 */
	public void scheduleTelemetryMessage(String message, SystemStatus status, long validityMillis) {
		synchronized(telemetry_messages) {
			telemetry_messages.add(new TelemetryMessage(status, message, validityMillis, false));
		}
	}

	/**
	 * Adds a message to the next telemetry report only.
	 */
	public void scheduleTelemetryMessage(SystemStatus status, String message) {
		synchronized(telemetry_messages) {
			telemetry_messages.add(new TelemetryMessage(status, message, 0, true));
		}
	}

	/**
	 * Shows an informational message to the hub's user; finished marks the last message of a
	 * sequence. Nothing is sent without a hub.
	 */
	public void sendUserInfoDialog(String message, boolean finished) {
		IHub h = this.hub;
		if(h == null)
			return;
		EventBase evt = new EventBase(message, 0) {
			@Override
			public IActionParameters[] getActions() {
				return new IActionParameters[0];
			}

			@Override
			public EventType getType() {
				return EventType.Info;
			}
		};
		evt.setIsFinished(finished);
		try {
			h.sendUserEvent(evt);
		} catch(Exception e) {
			Logger.error(logtag, "Failed to send user message of worker " + getId() + "! " + e);
		}
	}

	@Override
	public void stop() {
		Logger.debug(logtag, "Stop requested for worker " + getId());
		stop_requested = true;
	}

	@Override
	public void deinit() {
		stop_requested = true;
		registered = false;
		preview_requested = false;
		synchronized(known_workers) {
			known_workers.clear();
		}
	}

	@Override
	public void onRegistered() {
		Logger.info(logtag, "Worker " + getId() + " registered with the hub");
		registered = true;
		// The hub gets a first report right away
		telemetry_due_nanos = System.nanoTime();
	}

	//------------------------------------------------------------------------------------------
	// Preview
	//------------------------------------------------------------------------------------------

	/**
	 * Turns preview frames on, at the requested frame rate or else every getMMSPreviewIntervalMillis.
	 */
	@Override
	public void startPreview(PreviewRequestParameters parameters) {
		int fps = parameters == null ? -1 : parameters.getMaxFPS();
		preview_interval_millis = fps > 0 ? 1000 / fps : mms_config.getMMSPreviewIntervalMillis();
		preview_due_nanos = System.nanoTime();
		preview_requested = true;
	}

	@Override
	public void stopPreview() {
		preview_requested = false;
	}

	/**
	 * True when the hub wants previews, the next frame is due and the hub is connected.
	 */
	protected boolean getShouldSendPreview() {
		IHub h = this.hub;
		return preview_requested && System.nanoTime() - preview_due_nanos >= 0 && h != null && h.getIsConnected();
	}

	protected void sendPreview(ByteBuffer buffer, int length) throws IOException {
		IHub h = this.hub;
		if(h == null)
			return;
		preview_due_nanos = System.nanoTime() + preview_interval_millis * 1_000_000L;
		h.sendPreview(buffer, length);
	}

	//------------------------------------------------------------------------------------------
	// Known workers
	//------------------------------------------------------------------------------------------

	@Override
	public void notifyOfWorkers(IReadOnlyCollection<WorkerRegistration> workers) throws Exception {
		Map<String, WorkerRegistration> current = new LinkedHashMap<>();
		for(WorkerRegistration w : workers)
			if(w.getId() != null)
				current.put(w.getId(), w);
		List<WorkerRegistration> joined = new ArrayList<>();
		List<WorkerRegistration> left = new ArrayList<>();
		synchronized(known_workers) {
			for(WorkerRegistration w : current.values())
				if(!known_workers.containsKey(w.getId()))
					joined.add(w);
			for(WorkerRegistration w : known_workers.values())
				if(!current.containsKey(w.getId()))
					left.add(w);
			known_workers.clear();
			known_workers.putAll(current);
		}
		for(WorkerRegistration w : left)
			onKnownWorkerLeaves(w);
		for(WorkerRegistration w : joined)
			onKnownWorkerJoins(w);
	}

	protected void onKnownWorkerJoins(WorkerRegistration worker) {
		Logger.debug(logtag, "Worker " + worker.getId() + " joined the hub");
	}

	protected void onKnownWorkerLeaves(WorkerRegistration worker) {
		Logger.debug(logtag, "Worker " + worker.getId() + " left the hub");
	}

	protected String[] getKnownWorkerIds() {
		synchronized(known_workers) {
			return known_workers.keySet().toArray(new String[0]);
		}
	}

	protected WorkerRegistration getKnownWorkerInfo(String id) {
		synchronized(known_workers) {
			return known_workers.get(id);
		}
	}

	//------------------------------------------------------------------------------------------
	// Settings and configuration files
	//------------------------------------------------------------------------------------------

	/**
	 * Applies each setting through its property's adapter, on this worker or the sub-device the
	 * update names. Unknown and read-only settings and values the adapter rejects are skipped (and
	 * reported in the next telemetry); the configuration is saved when a value changed and
	 * autosave is on.
	 */
	@Override
	public void updateSettings(SettingsUpdateParameters parameters) throws Exception {
		String target = parameters.getTargetId();
		IDevice device = (target == null || target.isEmpty()) ? this : findDevice(target);
		if(device == null)
			throw new IllegalArgumentException("Got settings for unknown device " + target + "!");
		boolean changed = false;
		for(SettingUpdateParameters s : parameters.getSettings()) {
			IProperty prop = device.getProperties().getByKey(s.getName());
			String problem = null;
			if(prop == null)
				problem = "unknown setting";
			else if(prop.getIsReadOnly())
				problem = "setting is read-only";
			else {
				String before = prop.getStringValue();
				try {
					prop.setStringValue(s.getValue());
					changed |= !Objects.equals(before, prop.getStringValue());
				} catch(RuntimeException e) {
					problem = e.getMessage();
				}
			}
			if(problem != null) {
				String msg = "Setting " + s.getName() + " of " + device.getId() + " not changed to " + s.getValue() + ": " + problem;
				Logger.warning(logtag, msg);
				scheduleTelemetryMessage(SystemStatus.Warning, msg);
			}
		}
		if(changed && mms_config.getAutoSaveConfigFile() && mms_config.isLoadedFromFile()) {
			try {
				mms_config.save("  ", true);
			} catch(Exception e) {
				Logger.error(logtag, "Failed to save configuration of worker " + getId() + "! " + e);
			}
		}
	}

	/**
	 * The worker's configuration file, when its configuration was loaded from (or bound to) one.
	 */
	@Override
	public IReadOnlyIndexedCollection<String, IConfigFile> getConfigFiles() {
		MapWrapper<String, IConfigFile> files = new MapWrapper<>();
		if(mms_config.isLoadedFromFile()) {
			IConfigFile f = new SerializableMMSConfigFile(mms_config);
			files.getMap().put(f.getId(), f);
		}
		return files;
	}

	/**
	 * Writes each received file to the config file with the id the hub names, recording the
	 * outcome per file in the response.
	 */
	@Override
	public void updateConfiguration(ConfigurationUpdate[] options_files_to_apply, ConfigurationUpdateResponse response) {
		IReadOnlyIndexedCollection<String, IConfigFile> files = getConfigFiles();
		for(ConfigurationUpdate update : options_files_to_apply) {
			String id = update.getMetadata().getID();
			String fileName = update.getMetadata().getFileName();
			IConfigFile file = (id != null && files.containsKey(id)) ? files.getByKey(id) : null;
			if(file == null) {
				Logger.warning(logtag, "Got contents for unknown configuration file " + id + " (" + fileName + ")");
				response.addResult(id, fileName, false, "Unknown configuration file");
				continue;
			}
			try {
				byte[] contents = update.getContents().getBytes(StandardCharsets.UTF_8);
				file.writeContents(contents, 0, contents.length);
				Logger.info(logtag, "Updated configuration file " + file.getFileName() + " of worker " + getId());
				response.addResult(id, file.getFileName(), true, null);
			} catch(Exception e) {
				Logger.error(logtag, "Failed to update configuration file " + file.getFileName() + "! " + e);
				response.addResult(id, file.getFileName(), false, e.toString());
			}
		}
	}

	//------------------------------------------------------------------------------------------
	// Identity, devices and extensions
	//------------------------------------------------------------------------------------------

	@Override
	public IDevice findDevice(String id) {
		return findDevice(this, id);
	}

	private static IDevice findDevice(IDevice device, String id) {
		if(device.getId().equals(id))
			return device;
		for(IDevice sub : device.getSubDevices()) {
			IDevice found = findDevice(sub, id);
			if(found != null)
				return found;
		}
		return null;
	}

	@Override
	public String getGroupId() {
		return mms_config.getMMSWorkerGroupId();
	}

	/**
	 * The folder type name; by default the same as the subtype (e.g. "camera").
	 */
	@Override
	public String getType() {
		return getSubType();
	}

	@Override
	public String getVendor() {
		return vendor;
	}

	@Override
	public Set<MMSCapability> getProtocolCapabilities() {
		return EnumSet.noneOf(MMSCapability.class);
	}

	@Override
	public IMMSRTKProxyProviderExtension getRTKProxyProviderExtension() {
		return null;
	}

	@Override
	public IMMSRTKProxyUserExtension getRTKProxyUserExtension() {
		return null;
	}

	@Override
	public IHttpProxyProvider getHttpProxyExtension() {
		return null;
	}

	@Override
	public IHttpProxyConfigProvider getHttpProxyConfigExtension() {
		return null;
	}

	@Override
	public PTZController getPTZController() {
		return null;
	}
}
