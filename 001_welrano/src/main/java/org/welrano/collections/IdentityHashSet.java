/*
 * A set backed by a LinkedHashMap keyed by Identity wrappers, so equality and hashing use the
 * reference and System.identityHashCode. The map's values are the members, in insertion order.
 * add, contains and remove each build a fresh wrapper for the lookup.
 */
package org.welrano.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set whose members are compared by identity. It iterates in insertion order, so a selection's
 * elements keep their order.
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

	private final Map<Identity, E> members;

	public IdentityHashSet() {
		this(16);
	}

	public IdentityHashSet(int expectedSize) {
		members = new LinkedHashMap<>(expectedSize);
	}

	/**
	 * Sizes the map from the collection, then adds in its order, dropping repeated references.
	 */
	public IdentityHashSet(Collection<? extends E> c) {
		this(c.size());
		addAll(c);
	}

	@Override
	public boolean add(E e) {
		// Distinct objects that are equal() are both kept; re-adding the same reference keeps its
		// first position.
		if (contains(e))
			return false;
		members.put(new Identity(e), e);
		return true;
	}

	@Override
	public boolean contains(Object o) {
		return members.containsKey(new Identity(o));
	}

	@Override
	public boolean remove(Object o) {
		if (!contains(o))
			return false;
		members.remove(new Identity(o));
		return true;
	}

	@Override
	public void clear() {
		members.clear();
	}

	@Override
	public Iterator<E> iterator() {
		// Removing through this iterator removes the map entry as well.
		return members.values().iterator();
	}

	@Override
	public int size() {
		return members.size();
	}

	/**
	 * A key that compares its object by identity.
	 */
	private static final class Identity {
		private final Object object;

		Identity(Object object) {
			this.object = object;
		}

		@Override
		public boolean equals(Object other) {
			// null can be a member, since two wrappers of null are equal.
			return other instanceof Identity && ((Identity) other).object == object;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(object);
		}
	}
}
