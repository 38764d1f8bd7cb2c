package org.welrano.collections;

import java.util.TreeMap;

/**
 * A map from int keys to values, with the keys in ascending order.
 */
public class SortedIntMap<V> {

	private final TreeMap<Integer, V> map = new TreeMap<>();

	/**
	 * The value of the key, or null.
	 */
	public V get(int key) {
		return map.get(key);
	}

	public V put(int key, V value) {
		return map.put(key, value);
	}

	/**
	 * A new array of the keys in ascending order.
	 */
	public int[] keySet() {
		return map.keySet().stream().mapToInt(Integer::intValue).toArray();
	}
}
