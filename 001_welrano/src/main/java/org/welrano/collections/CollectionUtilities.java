package org.welrano.collections;

import java.util.Collection;

/**
 * Collection helpers.
 */
public final class CollectionUtilities {

	private CollectionUtilities() {}

	/**
	 * Adds the element only if the collection does not hold it yet.
	 */
	public static <T> boolean addIfUnique(Collection<T> c, T e) {
		return !c.contains(e) && c.add(e);
	}

	/**
	 * Removes every occurrence of the element (by identity).
	 */
	public static <T> void removeAllOccurences(Collection<T> c, T e) {
		c.removeIf(x -> x == e);
	}
}
