/*
 * Sends the RTK proxy messages between a worker that provides corrections and one that uses them.
 */
package nl.zendefen.mms.core.hubextensions;

import java.io.IOException;

import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.ConfigurationRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.ConfigurationResponseArguments;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.DataMessage;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.StatusMessage;

/**
 * One send method per RTK proxy message kind, each throwing IOException when sending fails. The
 * GPS and correction streams share DataMessage, so the method chosen, not the payload type, tells
 * them apart.
 */
public interface IHubRTKProxyExtension {

	/**
	 * Sent by the correction user; the provider replies through sendRTKProxyConfigurationResponse.
	 */
	public void sendRTKProxyConfigurationRequest(ConfigurationRequestParameters request) throws IOException;

	public void sendRTKProxyConfigurationResponse(ConfigurationResponseArguments response) throws IOException;

	public void sendRTKProxyStatusUpdate(StatusMessage status) throws IOException;

	public void sendRTKProxyGPSData(DataMessage data) throws IOException;

	public void sendRTKProxyCorrectionData(DataMessage data) throws IOException;
}
