package org.welrano.rcp;

/**
 * Frees caches when asked to.
 */
public interface IPurgeHandler {

	void purge();
}
