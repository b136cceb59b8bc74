/*
 * The result of an HTTP request: status, headers, final URL and the body as a stream. Closing
 * releases the connection.
 */
package nl.zendefen.core.io.network.http.interfaces;

import java.io.InputStream;
import java.net.URI;

import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;

public interface IHttpResponse extends AutoCloseable {
    URI getResponseUrl();
    int getResponseCode();
    String getResponseMessage();
    InputStream getContent();
    HttpHeaderCollection getResponseHeaders();

    /** @return True unless the status is a success (2xx) or redirection (3xx) */
    default boolean isBad() {
        int code = getResponseCode();
        return code < 200 || code >= 400;
    }
}
