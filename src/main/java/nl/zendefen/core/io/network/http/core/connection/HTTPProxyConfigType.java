/*
 * Where proxy settings come from: entered by hand, or found automatically (e.g. by a specialised
 * factory; the base HttpClientFactory supports Manual only).
 */
package nl.zendefen.core.io.network.http.core.connection;

public enum HTTPProxyConfigType {
    Manual,
    Automatic
}
