/*
 * A value under an id that carries the clock timestamps of the moment it was set.
 */
package nl.zendefen.core.timing;

public interface ITimedValue {
	/**
	 * @throws IllegalStateException when no value has been set
	 */
	Object getValue();

	String getId();

	TimestampCollection getTimestamps();

	boolean isSet();
}
