package org.welrano.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A set whose members are compared by identity.
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

	private final Set<E> set;

	public IdentityHashSet() {
		this(16);
	}

	public IdentityHashSet(int expectedSize) {
		set = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>(expectedSize));
	}

	public IdentityHashSet(Collection<? extends E> c) {
		this(c.size());
		addAll(c);
	}

	@Override
	public boolean add(E e) {
		return set.add(e);
	}

	@Override
	public boolean contains(Object o) {
		return set.contains(o);
	}

	@Override
	public boolean remove(Object o) {
		return set.remove(o);
	}

	@Override
	public void clear() {
		set.clear();
	}

	@Override
	public Iterator<E> iterator() {
		return set.iterator();
	}

	@Override
	public int size() {
		return set.size();
	}
}
