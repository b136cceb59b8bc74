/*
 * The protocol spoken to a proxy, mapped to java.net.Proxy's types.
 */
package nl.zendefen.core.io.network.http.core.connection;

import java.net.Proxy;

public enum HTTPProxyProtocol {
    HTTP,
    SOCKS;

    public Proxy.Type toJavaType() {
        return this == SOCKS ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
    }
}
