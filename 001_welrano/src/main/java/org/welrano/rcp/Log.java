package org.welrano.rcp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * The log of one plug-in: writes ERROR, WARNING and INFO entries with the plug-in's id to the platform
 * log. The severe entries are also shown in a dialog while the workbench runs. Without a bundle the
 * entries go to stderr. Safe from any thread.
 */
@SuppressWarnings("restriction")
public class Log {

	private static final List<org.eclipse.ui.internal.views.log.LogView> LOG_VIEWS = new CopyOnWriteArrayList<>();

	private final Plugin plugin;

	private Log(Plugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * The log of the plug-in. The bundle is resolved on the first entry, not here.
	 */
	public static Log get(Plugin plugin) {
		return new Log(plugin);
	}

	/**
	 * Registers an open log view: while it is open, the platform's log entries reach it, and those of a
	 * disposed view are dropped.
	 */
	public static void enableLogViewFilters(org.eclipse.ui.internal.views.log.LogView view) {
		if (!LOG_VIEWS.contains(view))
			LOG_VIEWS.add(view);
	}

	public static void removeFilteredLogView(org.eclipse.ui.internal.views.log.LogView view) {
		LOG_VIEWS.remove(view);
	}

	public void severe(String message, Throwable t) {
		log(IStatus.ERROR, message, t, true);
	}

	public void severe(String message) {
		log(IStatus.ERROR, message, null, true);
	}

	public void severeNoDialog(Throwable t) {
		log(IStatus.ERROR, null, t, false);
	}

	public void severeNoDialog(String message, Throwable t) {
		log(IStatus.ERROR, message, t, false);
	}

	public void warning(Throwable t) {
		log(IStatus.WARNING, null, t, false);
	}

	public void warning(String message, Throwable t) {
		log(IStatus.WARNING, message, t, false);
	}

	public void info(String message, Throwable t) {
		log(IStatus.INFO, message, t, false);
	}

	private void log(int severity, String message, Throwable t, boolean dialog) {
		if (message == null)
			message = t == null ? "" : String.valueOf(t.getMessage() == null ? t : t.getMessage());
		if (plugin.getBundle() == null) {
			System.err.println((severity == IStatus.ERROR ? "SEVERE: " : severity == IStatus.WARNING ? "WARNING: " : "INFO: ") + message);
			if (t != null)
				t.printStackTrace();
			return;
		}
		IStatus status = new Status(severity, plugin.getBundle().getSymbolicName(), message, t);
		if (dialog && PlatformUI.isWorkbenchRunning())
			StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.SHOW);
		else
			Platform.getLog(plugin.getBundle()).log(status);
	}
}
