package org.welrano.threads;

/**
 * Thread helpers.
 */
public final class ThreadUtilities {

	private ThreadUtilities() {}

	/**
	 * Sleeps; an interrupt ends the sleep and is kept as the thread's interrupt flag.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
