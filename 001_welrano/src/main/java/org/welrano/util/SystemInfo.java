package org.welrano.util;

import org.eclipse.swt.widgets.Display;

/**
 * Global figures of the running system.
 */
public final class SystemInfo {

	/**
	 * The refresh counter of the system-info tree; the view advances it after each refresh.
	 */
	public static int generation;

	/** A UI thread that answers later than this is counted as fully busy. */
	private static final long FULL_LOAD_NANOS = 100_000_000L;

	private SystemInfo() {}

	/**
	 * The load of the UI thread from 0 to 1: how long a posted runnable waits to run, against 100 ms.
	 * Called from worker threads; 0 without a display.
	 */
	public static double getGUILoad() {
		Display display = Display.getDefault();
		if (display == null || display.isDisposed() || display.getThread() == Thread.currentThread())
			return 0;
		Object lock = new Object();
		long[] ran = { 0 };
		long posted = System.nanoTime();
		synchronized (lock) {
			display.asyncExec(() -> {
				synchronized (lock) {
					ran[0] = System.nanoTime();
					lock.notifyAll();
				}
			});
			try {
				lock.wait(FULL_LOAD_NANOS / 1_000_000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return ran[0] == 0 ? 1 : Math.min(1, (ran[0] - posted) / (double) FULL_LOAD_NANOS);
		}
	}

	/**
	 * A time for synthetic SWT events, in milliseconds like Event.time.
	 */
	public static int getMessageTime() {
		return (int) System.currentTimeMillis();
	}
}
