/*
 * The worker's connection to the MMS hub: registration, the data a worker pushes (telemetry,
 * previews, user events, configuration answers, RTK status) and the connection's own state and
 * telemetry. HubBase implements it over a transport its subclasses supply.
 */
package nl.zendefen.mms.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import nl.zendefen.core.nmea.messages.custom.SMDMessage;
import nl.zendefen.mms.core.hubextensions.IHubHTTPProxyExtension;
import nl.zendefen.mms.core.hubextensions.IHubRTKProxyExtension;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdateResponse;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.gps.GpsRtkStatusIndication;

public interface IHub {

	public void sendRegistration() throws IOException;

	public void sendRTKStatusUpdate(GpsRtkStatusIndication status) throws IOException;

	public void sendConfigurationUpdateResponse(ConfigurationUpdateResponse response) throws IOException;

	/**
	 * Sends a user event; for an awaitable event type this blocks until the hub answers and returns
	 * the answer, otherwise it returns null.
	 */
	public String sendUserEvent(IWorkerEvent evt) throws Exception;

	public void startRecording() throws IOException;

	public void stopRecording() throws IOException;

	public void sendTelemetry(Telemetry telemetry) throws IOException;

	public void sendPreview(Map<String, Object> preview_data) throws IOException;

	public void sendPreview(ByteBuffer bb, int length) throws IOException;

	public void sendSMDPreview(SMDMessage preview) throws IOException;

	public void sendTriggerDataPulse(String data) throws IOException;

	public void unregister(int failure_code, String failure_msg) throws IOException;

	public IHubHTTPProxyExtension getHTTPProxyExtension();

	public IHubRTKProxyExtension getRTKProxyExtension();

	public void disconnect();

	public boolean getIsConnected();

	/**
	 * Adds the connection's own state to a worker's telemetry.
	 */
	public void getHubTelemetry(Telemetry telemetry);
}
