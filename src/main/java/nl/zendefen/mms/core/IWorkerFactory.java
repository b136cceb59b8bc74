/*
 * Builds a worker; WorkerRunner asks it for a new worker on every (re)start. Its MMS configuration
 * identifies the worker (id, transport) before any worker exists.
 */
package nl.zendefen.mms.core;

import nl.zendefen.mms.configuration.MMSConfiguration;

public interface IWorkerFactory {

	public IWorker createWorker() throws Exception;

	public MMSConfiguration getMMSConfiguration();

	public String getWorkerTypeName();
}
