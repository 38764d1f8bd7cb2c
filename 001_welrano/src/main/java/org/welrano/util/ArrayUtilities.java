package org.welrano.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Array helpers. Every array returned keeps the runtime component type of the array argument. Methods
 * with "Equals" in their name compare with equals(), the others by identity.
 */
public final class ArrayUtilities {

	private ArrayUtilities() {}

	/**
	 * The array itself when the element is already in it, else a copy with the element at the end.
	 */
	public static <T> T[] addIfUnique(T[] a, T e) {
		return firstIndexOf(a, e) >= 0 ? a : append(a, e);
	}

	/**
	 * A copy without the first occurrence of the element, or the array itself when it is absent.
	 */
	public static <T> T[] remove(T[] a, T e) {
		int index = firstIndexOf(a, e);
		return index < 0 ? a : remove(a, index);
	}

	public static <T> T[] remove(T[] a, int index) {
		T[] result = Arrays.copyOf(a, a.length - 1);
		System.arraycopy(a, index + 1, result, index, a.length - index - 1);
		return result;
	}

	public static boolean[] remove(boolean[] a, int index) {
		boolean[] result = Arrays.copyOf(a, a.length - 1);
		System.arraycopy(a, index + 1, result, index, a.length - index - 1);
		return result;
	}

	/**
	 * Always appends; duplicates are not filtered.
	 */
	public static <T> T[] append(T[] a, T e) {
		T[] result = Arrays.copyOf(a, a.length + 1);
		result[a.length] = e;
		return result;
	}

	public static <T> T[] prepend(T e, T[] a) {
		T[] result = Arrays.copyOf(a, a.length + 1);
		System.arraycopy(a, 0, result, 1, a.length);
		result[0] = e;
		return result;
	}

	public static int[] prepend(int e, int[] a) {
		int[] result = new int[a.length + 1];
		System.arraycopy(a, 0, result, 1, a.length);
		result[0] = e;
		return result;
	}

	/**
	 * Both arrays hold the same elements (by equals), order ignored, each element counted.
	 */
	public static boolean sameElements(Object[] a, Object[] b) {
		if (a.length != b.length)
			return false;
		boolean[] used = new boolean[b.length];
		outer: for (Object o : a) {
			for (int i = 0; i < b.length; i++) {
				if (!used[i] && (o == null ? b[i] == null : o.equals(b[i]))) {
					used[i] = true;
					continue outer;
				}
			}
			return false;
		}
		return true;
	}

	public static int firstIndexOf(Object[] a, Object o) {
		for (int i = 0; i < a.length; i++)
			if (a[i] == o)
				return i;
		return -1;
	}

	public static int firstIndexOfEquals(Object[] a, Object o) {
		for (int i = 0; i < a.length; i++)
			if (o == null ? a[i] == null : o.equals(a[i]))
				return i;
		return -1;
	}

	public static boolean containsEquals(Object[] a, Object o) {
		return firstIndexOfEquals(a, o) >= 0;
	}

	public static <T> T[] reversedCopyOf(T[] a) {
		T[] result = Arrays.copyOf(a, a.length);
		for (int i = 0; i < a.length; i++)
			result[i] = a[a.length - 1 - i];
		return result;
	}

	/**
	 * The elements of a, then those of b, in an array of a's component type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] cat(T[] a, T[] b) {
		T[] result = (T[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
