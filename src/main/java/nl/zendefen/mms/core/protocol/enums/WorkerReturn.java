/*
 * How a worker's runWorker ended: normally, asking WorkerRunner to build it again, or asking for a
 * restart of the whole application.
 */
package nl.zendefen.mms.core.protocol.enums;

public enum WorkerReturn {
	SUCCESS,
	REQUESTS_RESTART,
	REQUESTS_APP_RESTART
}
