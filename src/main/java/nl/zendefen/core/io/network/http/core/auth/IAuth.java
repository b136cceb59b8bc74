/*
 * Request authentication expressed as the header to send with a request.
 */
package nl.zendefen.core.io.network.http.core.auth;

import nl.zendefen.core.io.network.http.core.headers.HttpHeader;

public interface IAuth {
    HttpHeader getHeader();
}
