/*
 * A MapWrapper whose values carry their own key: add and remove take the key from the value's
 * public getId() method, the same key callers use when they put into getMap() directly.
 */
package nl.zendefen.core.collections;

import java.lang.reflect.Method;
import java.util.Objects;

public class AutoKeyMapWrapper<K, V> extends MapWrapper<K, V>
{
	public AutoKeyMapWrapper()
	{
		super();
	}

	@SuppressWarnings("unchecked")
	private K keyOf(V value)
	{
		Objects.requireNonNull(value);
		try
		{
			Method getId = value.getClass().getMethod("getId");
			// Values may be instances of non-public (e.g. anonymous) classes
			getId.setAccessible(true);
			return (K) getId.invoke(value);
		}
		catch(ReflectiveOperationException ex)
		{
			throw new IllegalArgumentException("Cannot derive key of " + value.getClass().getName() + ": no usable getId()! " + ex, ex);
		}
	}

	/**
	 * Adds the value under its own key, replacing any value under that key.
	 * @return true when no other value was held under that key
	 */
	public boolean add(V value)
	{
		return getMap().put(keyOf(value), value) == null;
	}

	/**
	 * Removes the value held under this value's key.
	 * @return true when a value was removed
	 */
	public boolean remove(V value)
	{
		return getMap().remove(keyOf(value)) != null;
	}
}
