/*
 * Worker side of an RTK correction provider: accepts subscriptions from other workers and takes
 * their GPS data.
 */
package nl.zendefen.mms.core.workerextensions.rtk;

import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.ConfigurationRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.ConfigurationResponseArguments;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.DataMessage;

public interface IMMSRTKProxyProviderExtension {

	public ConfigurationResponseArguments requestRTKSubscription(ConfigurationRequestParameters request) throws Exception;

	public void pushGPSData(DataMessage data) throws Exception;
}
