/*
 * Optional protocol features a worker offers; HubBase registers the matching event handlers only
 * for the capabilities in IWorker.getProtocolCapabilities.
 */
package nl.zendefen.mms.core.protocol.enums;

public enum MMSCapability {
	/** Receives RTK corrections proxied by another worker. */
	RTKRecipient,
	/** Provides RTK corrections to other workers. */
	RTKPassthrough,
	/** Performs HTTP requests on behalf of other workers. */
	HTTPProxy
}
