/*
 * Performs one HTTP request: method, absolute URI, headers (may be null) and an optional body.
 */
package nl.zendefen.core.io.network.http.interfaces;

import java.io.IOException;
import java.net.URI;

import nl.zendefen.core.io.network.http.core.content.IRequestContent;
import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;

public interface IHttpClient {
    IHttpResponse performHttp(String method, URI uri, HttpHeaderCollection headers, IRequestContent content) throws IOException;
}
