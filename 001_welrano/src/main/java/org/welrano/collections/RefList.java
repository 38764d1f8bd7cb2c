package org.welrano.collections;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * A list over a typed array that callers may read and shift directly (_getArray, _setSize).
 */
public class RefList<E> {

	private E[] array;
	private int size;

	@SuppressWarnings("unchecked")
	public RefList(Class<E> elementType, int initialCapacity) {
		array = (E[]) Array.newInstance(elementType, initialCapacity);
	}

	public int size() {
		return size;
	}

	public E get(int index) {
		return array[index];
	}

	/**
	 * The live backing array, possibly longer than size().
	 */
	public E[] _getArray() {
		return array;
	}

	public void ensureCapacity(int capacity) {
		if (array.length < capacity)
			array = Arrays.copyOf(array, Math.max(capacity, array.length * 2));
	}

	/**
	 * Sets the logical size only.
	 */
	public void _setSize(int size) {
		this.size = size;
	}
}
