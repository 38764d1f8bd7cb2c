package org.welrano.caf;

/**
 * Writes one value into one registered item, in place of the registry's Adapter.
 */
public interface IAdapterSetter<W, T> {

	void set(W item, T value);
}
