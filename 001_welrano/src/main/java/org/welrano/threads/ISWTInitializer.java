package org.welrano.threads;

/**
 * Set-up that runs once on the display thread at start-up, before UI singletons are used.
 */
public interface ISWTInitializer {

	void runOnSWTThread();
}
