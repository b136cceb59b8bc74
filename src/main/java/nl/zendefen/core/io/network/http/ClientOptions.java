/*
 * Options for creating an HTTP client through HttpClientFactory: SSL settings and connection
 * settings. The getters repair fields that JSON left null.
 */
package nl.zendefen.core.io.network.http;

import nl.zendefen.core.io.network.http.core.connection.HTTPConnectionSettings;
import nl.zendefen.core.io.network.ssl.SSLOptions;
import nl.zendefen.core.utils.json.SerializableBase;

public class ClientOptions extends SerializableBase {
    private SSLOptions ssl = new SSLOptions();
    private HTTPConnectionSettings connection = new HTTPConnectionSettings();

    public ClientOptions() { }

    public SSLOptions getSSLOptions() {
        if(ssl == null) ssl = new SSLOptions();
        return ssl;
    }

    public HTTPConnectionSettings getConnectionSettings() {
        if(connection == null) connection = new HTTPConnectionSettings();
        return connection;
    }
}
