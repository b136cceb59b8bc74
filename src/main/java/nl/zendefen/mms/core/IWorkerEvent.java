/*
 * A user event a worker sends to the hub (a message or a question with actions to choose from).
 */
package nl.zendefen.mms.core;

import nl.zendefen.mms.core.protocol.enums.EventType;

public interface IWorkerEvent {

	public EventType getType();

	public String getTitle();

	public long getResponseTimeoutMillis();

	public IActionParameters[] getActions();

	public boolean getIsFinished();
}
