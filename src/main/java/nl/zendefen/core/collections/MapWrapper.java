/*
 * Exposes a java.util.Map as a read-only indexed collection of its values. The wrapped map is
 * held by reference: getMap returns it live, and changes made through it show through here.
 */
package nl.zendefen.core.collections;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class MapWrapper<K, V> implements IReadOnlyIndexedCollection<K, V>
{
	private final Map<K, V> map;

	public MapWrapper(Map<K, V> map)
	{
		this.map = Objects.requireNonNull(map);
	}

	/**
	 * Wraps a new, empty map that keeps insertion order.
	 */
	public MapWrapper()
	{
		this(new LinkedHashMap<>());
	}

	public Map<K, V> getMap()
	{
		return map;
	}

	@Override
	public int getSize()
	{
		return map.size();
	}

	@Override
	public Iterator<V> iterator()
	{
		return map.values().iterator();
	}

	@Override
	public boolean containsKey(K key)
	{
		return map.containsKey(key);
	}

	@Override
	public V getByKey(K key)
	{
		return map.get(key);
	}

	@Override
	public Iterable<K> getKeys()
	{
		return map.keySet();
	}
}
