/*
 * Holds the settings a node needs to reach the MMS server: endpoint, transport, worker identity
 * and group, config editor URL, autosave flag and timing values. Each field has a default, so an
 * empty instance is usable. Getters and setters read and write the private fields directly. Only
 * the telemetry interval, endpoint and transport type setters check their input, and the transport
 * type getter replaces a null field with SocketIO before returning it. Extending SerializableBase
 * lets the same fields be handled like the other configuration classes.
 */
package nl.zendefen.mms.configuration;

import java.util.Objects;

import nl.zendefen.core.utils.json.SerializableBase;
import nl.zendefen.mms.configuration.enums.TransportType;

/**
 * Base class for configuration data related to connecting to the MMS server and data exchange
 */
public class MMSConfiguration extends SerializableBase {
	private static final String logtag = "MMSConfiguration";

	//Configuration data that a node config contains, can be extended.
	private String					mms_config_url;
	/**
	 * Default transport; the getter and the setter both fall back to this same value when null
	 * appears, so callers of getMMSTransportType never receive null.
	 */
	private TransportType			mms_transport_type				= TransportType.SocketIO;
	/**
	 * Default endpoint targets a server on the local machine at port 3000 until setMMSEndpoint
	 * replaces it.
	 */
	private String					mms_endpoint					= "http://localhost:3000";
	private String					mms_worker_id					= "worker1";
	private String					mms_worker_display_name			= "Worker1";
	private String					mms_worker_group_id				= "A";
	private boolean					mms_autosave_config				= true;
	/**
	 * The interval fields are boxed Integers but their getters expose them as int. Defaults are
	 * 1000 ms for telemetry and for preview, and 10000 ms for the HTTP proxy timeout.
	 */
	private Integer					mms_telemetry_interval_millis	= 1000;
	private Integer					mms_preview_interval_millis		= 1000;
	private Integer					mms_http_proxy_timeout_millis	= 10000;

	//Properties

	/**
	 * Set the MMS server endpoint URL
	 * 
	 * @param url URL
	 */
	public void setMMSEndpoint(String url) {
		// A null URL throws NullPointerException before the assignment, so the previous endpoint
		// is kept.
		mms_endpoint = Objects.requireNonNull(url);
	}

	/**
	 * Interval between telemetry updates sent to the server. Cannot be lower than 0!
	 * 
	 * @return Interval time in milliseconds
	 */
	public int getMMSTelemetryIntervalMillis() {
		return mms_telemetry_interval_millis;
	}

	/**
	 * Set interval between telemetry updates sent to the server. Cannot be lower than 0!
	 * 
	 * @param interval_millis Interval time in milliseconds
	 */
	public void setMMSTelemetryIntervalMillis(int interval_millis) {
		// Zero is accepted and stored; -1 throws IllegalArgumentException and leaves the current
		// interval unchanged.
		if(interval_millis < 0)
			throw new IllegalArgumentException("Telemetry interval millis cannot be set lower than zero!");
		mms_telemetry_interval_millis = Integer.valueOf(interval_millis);
	}

	/**
	 * Interval between preview updates sent to the server.
	 * 
	 * @return Interval time in milliseconds
	 */
	public int getMMSPreviewIntervalMillis() {
		return mms_preview_interval_millis;
	}

	/**
	 * Set interval between preview updates sent to the server.
	 * 
	 * @param interval_millis Interval time in milliseconds
	 */
	public void setMMSPreviewIntervalMillis(int interval_millis) {
		// Unlike the telemetry setter, this stores any int as given, with no range check.
		mms_preview_interval_millis = interval_millis;
	}


	/**
	 * Get current transport type with the MMS server, defaulting to SocketIO if none is set
	 * 
	 * @return Transport type
	 */
	public TransportType getMMSTransportType() {
		// The setter never stores null, so a null here can only come from an assignment outside
		// the setters. It is replaced and kept, so later reads skip this branch.
		if(mms_transport_type == null)
			mms_transport_type = TransportType.SocketIO;
		return mms_transport_type;
	}
	/**
	 * Set transport method with MMS server. A null value selects SocketIO.
	 * 
	 * @param transport_type Transport type
	 */
	public void setMMSTransportType(TransportType transport_type) {
		mms_transport_type = transport_type == null ? TransportType.SocketIO : transport_type;
	}

	/**
	 * Returns the timeout for individual HTTP proxy operations, 10000 ms unless changed;
	 * setHttpProxyTimeoutMillis stores any value without a range check.
	 */
	public int getHttpProxyTimeoutMillis() {
		return mms_http_proxy_timeout_millis;
	}

	/**
	 * Set the default HTTP Proxy timeout when attempting to perform invidual HTTP  
	 * operations on the MMS server. The time should be high for slower network 
	 * connections, but not so high that the system becomes unresponsive.
	 * 
	 * @param millis Timeout in milliseconds
	 */
	public void setHttpProxyTimeoutMillis(int millis) {
		mms_http_proxy_timeout_millis = millis;
	}



	//Getters

	/**
	 * Is the node allowed automatically save its configuration file when the remote user changes settings?
	 * 
	 * @return True if autosave is enabled
	 */
	public boolean getAutoSaveConfigFile() {
		return mms_autosave_config;
	}

	/**
	 * Get a URL to the node configuration file editor in a WebGUI (if implemented)
	 * 
	 * @return URL string
	 */
	public String getMMSConfigUrl() {
		return mms_config_url;
	}
	
	/**
	 * Returns the worker display name, which defaults to Worker1 and is changed by
	 * setMMSDisplayName.
	 */
	public String getMMSDisplayName() {
		return mms_worker_display_name;
	}
	
	
	/**
	 * Get URL to the MMS server endpoint
	 * 
	 * @return URL string
	 */
	public String getMMSEndpoint() {
		return mms_endpoint;
	}

	/**
	 * Get Machine Group ID assigned to the node. These ID's are used 
	 * by the MMS server to identify which nodes/devices are allowed to 
	 * connect to each other.
	 * 
	 * @return Group ID string
	 */
	public String getMMSWorkerGroupId() {
		return mms_worker_group_id;
	}
	
	/**
	 * Get static Worker ID
	 * 
	 * @return Worker ID string
	 */
	public String getMMSWorkerId() {
		return mms_worker_id;
	}
	
	//Setters
		
	/**
	 * Set whether the node is allowed to autosave its configuration file when the remote user 
	 * changes settings
	 * 
	 * @param autosave Set true to enable autosave
	 */
	public void setAutoSaveConfigFile(boolean autosave) {
		mms_autosave_config = autosave;
	}
	
	/**
	 * Set URL to a webGUI or other node which can edit or display the node configuration data
	 * 
	 * @param url URL to the webpage or service
	 */
	public void setMMSConfigUrl(String url) {
		mms_config_url = url;
	}
	
	/**
	 * Set human-friendly display / name of the node
	 * 
	 * @param name Name to display in the user interface
	 */
	public void setMMSDisplayName(String name) {
		mms_worker_display_name = name;
	}
	
	/**
	 * Assign a Machine Group ID to this node, so that it only connects to specific other device groups.
	 * 
	 * @param group_id Group ID to assign
	 */
	public void setMMSWorkerGroupId(String group_id) {
		mms_worker_group_id = group_id;
	}
	
	
	/**
	 * Set static Worker ID for this node
	 * 
	 * @param id Worker ID
	 */
	public void setMMSWorkerId(String id) {
		mms_worker_id = id;
	}
}
