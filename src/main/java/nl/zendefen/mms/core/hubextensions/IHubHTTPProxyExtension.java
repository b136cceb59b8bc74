/*
 * Lets a worker have another worker perform an HTTP request over the hub, waiting for the answer
 * or receiving it through a callback.
 */
package nl.zendefen.mms.core.hubextensions;

import java.io.IOException;

import nl.zendefen.mms.core.HTTPResponseCallback;
import nl.zendefen.mms.core.protocol.datastructures.http_proxy.HttpProxyRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.http_proxy.HttpProxyResponseParameters;

public interface IHubHTTPProxyExtension {

	/**
	 * @return the answer, or null when none arrived within ttl_millis
	 */
	public HttpProxyResponseParameters requestHTTPSync(HttpProxyRequestParameters request, long ttl_millis) throws IOException;

	public void requestHTTPAsync(HttpProxyRequestParameters request, long ttl_millis, HTTPResponseCallback callback) throws IOException;
}
