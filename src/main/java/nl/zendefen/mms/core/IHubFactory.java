/*
 * Builds the hub connection for a worker; WorkerRunner asks it for a new hub on every run of a
 * worker.
 */
package nl.zendefen.mms.core;

public interface IHubFactory {

	public IHub createHub(IWorker worker) throws Exception;

	public String getHubTypeName();
}
