/*
 * Keeps one plug-in instance in a static field that the constructor fills. getDefault returns the
 * instance the platform created, or builds one itself when it is called first.
 */
package org.welrano.ui.hid;

import org.welrano.rcp.IDUtilities;
import org.welrano.rcp.Log;
import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin
{
	public Log log= Log.get(this);
	public static final String ID= IDUtilities.id(Activator.class);

	@SuppressWarnings("deprecation")
	public Activator() {
		setPlugin(this);
	}

	private static Activator plugin;

	private static void setPlugin(Activator plugin) {
		Activator.plugin= plugin;
	}

	public static Activator getDefault() {
		// Reached before the platform has built the plug-in: it warns on standard error, then
		// constructs an instance, whose constructor stores itself as the default.
		if (plugin == null) {
			System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
			setPlugin(new Activator());
		}
		return plugin;
	}

}
