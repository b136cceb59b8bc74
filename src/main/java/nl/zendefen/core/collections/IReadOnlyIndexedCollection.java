/*
 * A read-only collection of values that can also be looked up by key. Iteration yields the values.
 */
package nl.zendefen.core.collections;

public interface IReadOnlyIndexedCollection<K, V> extends IReadOnlyCollection<V>
{
	boolean containsKey(K key);

	/**
	 * @return the value under key, or null if there is none
	 */
	V getByKey(K key);

	Iterable<K> getKeys();
}
