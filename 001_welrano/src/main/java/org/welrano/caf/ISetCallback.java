package org.welrano.caf;

/**
 * Told of each value change of an adapter, before the model is written.
 */
public interface ISetCallback {

	void set(AbstractAdapter<?> adapter, Object oldValue, Object newValue);
}
