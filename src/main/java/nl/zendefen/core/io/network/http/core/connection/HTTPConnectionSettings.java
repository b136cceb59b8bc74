/*
 * How an HTTP client connects: the connection type and, for HTTPProxy, the proxy settings. The
 * getters repair fields that JSON left null.
 */
package nl.zendefen.core.io.network.http.core.connection;

import nl.zendefen.core.utils.json.SerializableBase;

public class HTTPConnectionSettings extends SerializableBase {
    private ConnectionType connection_type = ConnectionType.Direct;
    private HTTPProxySettings proxy_settings = new HTTPProxySettings();

    public ConnectionType getConnectionType() {
        if(connection_type == null) connection_type = ConnectionType.Direct;
        return connection_type;
    }

    public HTTPProxySettings getProxySettings() {
        if(proxy_settings == null) proxy_settings = new HTTPProxySettings();
        return proxy_settings;
    }
}
