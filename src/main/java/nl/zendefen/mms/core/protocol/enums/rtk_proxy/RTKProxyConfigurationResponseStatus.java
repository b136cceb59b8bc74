/*
 * Outcome of an RTK proxy configuration request, sent back in the configuration response.
 */
package nl.zendefen.mms.core.protocol.enums.rtk_proxy;

public enum RTKProxyConfigurationResponseStatus {
    /** The subscription was accepted. */
    OK,
    /** The provider threw while handling the request. */
    Error_Exception
}
