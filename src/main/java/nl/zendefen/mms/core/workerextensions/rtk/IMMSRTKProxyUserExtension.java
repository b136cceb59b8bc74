/*
 * Worker side of an RTK correction user: receives the provider's handshake answer, its status and
 * the correction data.
 */
package nl.zendefen.mms.core.workerextensions.rtk;

import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.ConfigurationResponseArguments;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.DataMessage;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.StatusMessage;

public interface IMMSRTKProxyUserExtension {

	public void rtkProxyHandshake(ConfigurationResponseArguments response) throws Exception;

	public void rtkProxyStatusUpdate(StatusMessage status) throws Exception;

	public void rtkProxyReceive(DataMessage data) throws Exception;
}
