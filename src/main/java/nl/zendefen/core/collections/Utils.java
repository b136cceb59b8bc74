/*
 * Small helpers for maps, arrays and char sets used by the hub client and the HTTP headers.
 */
package nl.zendefen.core.collections;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

public final class Utils
{
	private Utils()
	{
	}

	/**
	 * @return the map itself when it already is a HashMap, else a HashMap copy of it
	 */
	public static HashMap<String, Object> hashMapFromMap(Map<String, Object> map)
	{
		if(map instanceof HashMap) return (HashMap<String, Object>) map;
		return new HashMap<>(map);
	}

	/**
	 * @return the source array itself when the slice covers all of it, else a new array of type
	 *         cls holding len elements from offset
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] sliceOrSource(Class<T> cls, T[] src, int offset, int len)
	{
		if(offset == 0 && len == src.length) return src;
		T[] result = (T[]) Array.newInstance(cls, len);
		System.arraycopy(src, offset, result, 0, len);
		return result;
	}

	public static boolean contains(char[] chars, char c)
	{
		for(char x : chars)
		{
			if(x == c) return true;
		}
		return false;
	}
}
