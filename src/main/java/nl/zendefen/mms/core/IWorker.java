/*
 * Describes the root worker device that runs a local connection and exposes itself and its
 * sub-devices to the MMS network. Its lifecycle has three calls: runWorker returns a WorkerReturn
 * when it stops gracefully or throws on an unexpected error, stop may be called from any thread to
 * end it, and deinit releases resources. Data comes in through notifyOfWorkers,
 * pushLightSensorData, pushNMEAData, the recording calls, updateSettings and updateConfiguration;
 * updateConfiguration receives a response object instead of returning a value. getConfigFiles is
 * keyed by a String id, which the IConfigFile classes in this package take from the target file
 * name. The type, subtype, vendor and stream type values name the folders where the client stores
 * this worker's data.
 */
package nl.zendefen.mms.core;

import java.util.Set;

import nl.zendefen.core.collections.IReadOnlyCollection;
import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdate;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdateResponse;
import nl.zendefen.mms.core.protocol.datastructures.LightSensorData;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.SettingsUpdateParameters;
import nl.zendefen.mms.core.protocol.datastructures.WorkerRegistration;
import nl.zendefen.mms.core.protocol.enums.MMSCapability;
import nl.zendefen.mms.core.protocol.enums.WorkerReturn;
import nl.zendefen.mms.core.workerextensions.http.IHttpProxyConfigProvider;
import nl.zendefen.mms.core.workerextensions.http.IHttpProxyProvider;
import nl.zendefen.mms.core.workerextensions.ptz.PTZController;
import nl.zendefen.mms.core.workerextensions.rtk.IMMSRTKProxyProviderExtension;
import nl.zendefen.mms.core.workerextensions.rtk.IMMSRTKProxyUserExtension;

/**
 * Worker is the 'root' device in the MMS network which exposes itself and all associated
 * sub-devices to the MMS network.
 */
public interface IWorker extends IDevice {

	/**
	 * Call to stop the Worker device and cleanup resources before stopping. 
	 */
	public void deinit();
	
	
	
	//Protocol data exchange properties. These may or may not be implemented
	public IReadOnlyIndexedCollection<String, IConfigFile> getConfigFiles();
	public String getGroupId();
	
	/**
	 * Returned as a Set, so each MMSCapability is reported at most once.
	 */
	public Set<MMSCapability> getProtocolCapabilities();
	
	//Extensions
	public IMMSRTKProxyProviderExtension getRTKProxyProviderExtension();
	/**
	 * The extension getters pair a provider side and a user side for RTK proxying, and a proxy and
	 * a configuration provider for HTTP proxying.
	 */
	public IMMSRTKProxyUserExtension getRTKProxyUserExtension();
	public IHttpProxyProvider getHttpProxyExtension();
	public IHttpProxyConfigProvider getHttpProxyConfigExtension();
	/**
	 * The worker's PTZ nodes, or null when it has none.
	 */
	public PTZController getPTZController();

	/**
	 * Finds this worker (its own id) or one of its sub-devices by id; null when none has that id.
	 */
	public IDevice findDevice(String id);

	/**
	 * Called when the hub has acknowledged the worker's registration.
	 */
	public void onRegistered();

	
	
	/**
	 * The application folder type name to which this Worker's data is stored for this client. (Optional)
	 * 
	 * @return Type, vehicle or device model name or some identifying name for the hardware.
	 */
	public String getType();
	
	
	/**
	 * The application folder subtype name to which this Worker's data is stored for this client. (Optional)
	 *  
	 * @return Sub-type of the Worker.
	 */
	public String getSubType();
	
	/**
	 * The application folder vendor name to which this Worker's data is stored for this client. (Optional)
	 * 
	 * @return Vendor name associated with the Node Worker.
	 */
	public String getVendor();
	
	/**
	 * The plain folder name where data stored on the client by this Worker are stored. (Optional)
	 */
	public String getStreamType();
	
	
	/**
	 * Notify the worker of the registered workers in the MMS network.
	 */
	public void notifyOfWorkers(IReadOnlyCollection<WorkerRegistration> workers) throws Exception;

	
	/**
	 * Push light sensor data into the worker. 
	 * 
	 * @param data
	 * @throws Exception
	 */
	public void pushLightSensorData(LightSensorData data) throws Exception;

	/**
	 * Push NMEA sentence into the worker
	 * 
	 * @param sentence_including_header
	 * @throws Exception
	 */
	public void pushNMEAData(String sentence_including_header) throws Exception;
	
	/**
	 * Starts the local Worker. This is implemented in subclasses and typically starts a serial 
	 * connection to the device etc. The returned value will indicate whether the connection was 
	 * closed gracefully or throw an exception otherwise.
	 * 
	 * @returns WorkerReturn value when the Worker has stopped gracefully
	 * @throws Exception if the Worker is aborted by a general unanticipated error
	 */
	public WorkerReturn runWorker() throws Exception;

	
	/**
	 * Begin recording sensor data
	 * 
	 * @param params
	 * @throws Exception
	 */
	public void startRecording(RecordingParameters params) throws Exception;

	/**
	 * Stops the local Worker ASYNC. This is implemented in subclasses and typically closes a 
	 * connection to the device etc. Need to implement this in a thread sync method (e.g. this can be called at any time).
	 * 
	 * @throws Exception thrown if we were unable to stop the Worker
	 */
	public void stop() throws Exception;

	/**
	 * Stop any ongoing recording for this worker
	 * @throws Exception
	 */
	public void stopRecording() throws Exception;



	//Configuration	
	
	/**
	 * Update configuration returned by the Hub.
	 */
	public void updateConfiguration(ConfigurationUpdate[] options_files_to_apply, ConfigurationUpdateResponse response);

	/**
	 * Updates settings
	 */
	public void updateSettings(SettingsUpdateParameters parameters) throws Exception;

}
