/*
 * A collection that can be iterated and sized but not changed through this interface.
 */
package nl.zendefen.core.collections;

public interface IReadOnlyCollection<T> extends Iterable<T>
{
	int getSize();

	default boolean isEmpty()
	{
		return getSize() == 0;
	}
}
