package org.welrano.collections;

import java.util.TreeMap;

/**
 * A map from long keys to values, with the keys in ascending order.
 */
public class SortedLongMap<V> {

	private final TreeMap<Long, V> map = new TreeMap<>();

	/**
	 * The value of the key, or null.
	 */
	public V get(long key) {
		return map.get(key);
	}

	public V put(long key, V value) {
		return map.put(key, value);
	}
}
