/*
 * Worker side of the HTTP proxy's configuration. No caller reads anything from it yet.
 */
package nl.zendefen.mms.core.workerextensions.http;

public interface IHttpProxyConfigProvider {
}
