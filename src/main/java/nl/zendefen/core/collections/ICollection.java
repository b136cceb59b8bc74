/*
 * A collection that can also be changed: elements added, removed or cleared.
 */
package nl.zendefen.core.collections;

public interface ICollection<T> extends IReadOnlyCollection<T>
{
	boolean add(T item);

	boolean remove(T item);

	void clear();
}
