package org.welrano.rcp;

import org.eclipse.ui.PlatformUI;
import org.welrano.util.ClassUtilities;

/**
 * Workbench state helpers.
 */
public final class Restart {

	private Restart() {}

	/**
	 * Persists the workbench layout now, without shutting down.
	 */
	public static void saveWorkbenchState() {
		try {
			Object workbench = PlatformUI.getWorkbench();
			ClassUtilities.getMethod(workbench.getClass(), "persist", boolean.class).invoke(workbench, false);
		} catch (Throwable t) {
			Activator.getDefault().log.warning("Cannot save the workbench state", t);
		}
	}
}
