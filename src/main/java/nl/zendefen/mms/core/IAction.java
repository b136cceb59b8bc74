/*
 * A user action a device offers; the hub's "action" event runs it with the event's payload.
 */
package nl.zendefen.mms.core;

import nl.zendefen.core.collections.IReadOnlyIndexedCollection;

public interface IAction extends IActionParameters {

	public void execute(IReadOnlyIndexedCollection<String, Object> data) throws Exception;
}
