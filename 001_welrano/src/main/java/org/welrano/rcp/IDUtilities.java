package org.welrano.rcp;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Plug-in ids derived from classes.
 */
public final class IDUtilities {

	private IDUtilities() {}

	/**
	 * The symbolic name of the bundle that holds the class; outside OSGi the class's package name.
	 * Needs no started bundle, so it may run in static initialisers.
	 */
	public static String id(Class<?> cls) {
		try {
			Bundle bundle = FrameworkUtil.getBundle(cls);
			if (bundle != null && bundle.getSymbolicName() != null)
				return bundle.getSymbolicName();
		} catch (Throwable t) {
			// no OSGi framework on the class path
		}
		return cls.getPackage().getName();
	}
}
