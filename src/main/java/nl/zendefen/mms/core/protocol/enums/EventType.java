/*
 * Kind of a user event a worker sends to the hub. An awaitable event waits for the hub's answer
 * (the action the user chose); an informational one is sent without waiting.
 */
package nl.zendefen.mms.core.protocol.enums;

public enum EventType {
	/** Informational message for the user; no answer is awaited. */
	Info		(false),
	/** Question with a set of actions; the hub answers with the chosen action id. */
	Prompt		(true);

	private final boolean awaitable;

	private EventType(boolean awaitable) {
		this.awaitable = awaitable;
	}

	public boolean isAwaitable() {
		return awaitable;
	}
}
