/*
 * How an HTTP client reaches servers: directly, or through an HTTP proxy.
 */
package nl.zendefen.core.io.network.http.core.connection;

public enum ConnectionType {
    Direct,
    HTTPProxy
}
