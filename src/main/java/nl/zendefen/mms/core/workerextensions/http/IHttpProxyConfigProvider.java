/*
 * Worker side of the HTTP proxy's configuration.
 */
package nl.zendefen.mms.core.workerextensions.http;

public interface IHttpProxyConfigProvider {
}
