package org.welrano.collections;

/**
 * A map whose keys are compared by identity.
 */
public class IdentityHashMap<K, V> extends java.util.IdentityHashMap<K, V> {
	private static final long serialVersionUID = 1L;
}
