package org.welrano.threads;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

/**
 * Knows the SWT (UI) thread. SWTInit registers it; before that the thread of the current display counts.
 */
public final class EXE {

	private static volatile Thread swtThread;

	private EXE() {}

	public static void setSWTThread(Thread thread) {
		swtThread = thread;
	}

	public static boolean isSWTThread() {
		Thread t = swtThread;
		return t != null ? t == Thread.currentThread() : Display.getCurrent() != null;
	}

	/**
	 * Throws SWT's invalid thread access error when not called on the SWT thread.
	 */
	public static void checkSWTThread() {
		if (!isSWTThread())
			throw new SWTException(SWT.ERROR_THREAD_INVALID_ACCESS);
	}
}
