/*
 * Worker side of the HTTP proxy: performs a request another worker sent over the hub.
 */
package nl.zendefen.mms.core.workerextensions.http;

import java.net.URI;

import nl.zendefen.core.io.network.http.core.content.IRequestContent;
import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;
import nl.zendefen.core.io.network.http.interfaces.IHttpResponse;

public interface IHttpProxyProvider {

	public IHttpResponse obtainHttpResponse(String method, URI url, HttpHeaderCollection headers, IRequestContent content) throws Exception;
}
