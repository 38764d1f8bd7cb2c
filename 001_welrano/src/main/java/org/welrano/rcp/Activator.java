package org.welrano.rcp;

import org.eclipse.core.runtime.Plugin;

/**
 * The plug-in of the rcp helpers: its id, log and bundle.
 */
public class Activator extends Plugin {

	public static final String ID = IDUtilities.id(Activator.class);

	private static Activator plugin;

	public Log log = Log.get(this);

	public Activator() {
		setPlugin(this);
	}

	private static void setPlugin(Activator activator) {
		plugin = activator;
	}

	/**
	 * The instance the constructor set; one is created when there is none yet.
	 */
	public static Activator getDefault() {
		if (plugin == null)
			setPlugin(new Activator());
		return plugin;
	}
}
