package org.welrano.rcp;

/**
 * Keeps the time of the last user activity.
 */
public final class AutoExit {

	private static volatile long lastActivity = System.currentTimeMillis();

	private AutoExit() {}

	/**
	 * Records user activity now.
	 */
	public static void timeStamp() {
		lastActivity = System.currentTimeMillis();
	}
}
