/*
 * Receives the answer to an asynchronous HTTP request proxied over the hub, or the news that it
 * expired.
 */
package nl.zendefen.mms.core;

import nl.zendefen.mms.core.protocol.datastructures.http_proxy.HttpProxyResponseParameters;

public interface HTTPResponseCallback {

	public void onResponse(HttpProxyResponseParameters response);

	public void onExpired();
}
