package org.welrano.weakrefs;

/**
 * Garbage collection on request.
 */
public final class AutoDisposer {

	private AutoDisposer() {}

	/**
	 * Collects garbage, so that the figures read afterwards reflect the state after a collection.
	 */
	@SuppressWarnings("deprecation")
	public static void runGC() {
		System.gc();
		System.runFinalization();
		System.gc();
	}
}
