/*
 * Hands out one preference wrapper per plug-in and reads and writes keys through the store behind
 * it. get builds the wrapper on first request: a UI plug-in gets its own preference store, any
 * other plug-in a store on the instance scope named by its bundle's symbolic name. save goes
 * through get and writes only a persistent store that reports unsaved changes.
 */
package org.welrano.rcp.preferences;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.welrano.rcp.Activator;

/**
 * The instance preferences of a plug-in, one store per plug-in. Missing keys give "", 0 and false.
 */
public class PluginPreferences {

	/**
	 * Weak keys let an entry go once its plug-in is no longer reachable elsewhere.
	 */
	private static final Map<Plugin, PluginPreferences> PREFERENCES = new WeakHashMap<>();

	private final IPreferenceStore store;

	private PluginPreferences(IPreferenceStore store) {
		this.store = store;
	}

	/**
	 * Synchronized, so parallel first calls for one plug-in build only one wrapper.
	 */
	public static synchronized PluginPreferences get(Plugin plugin) {
		return PREFERENCES.computeIfAbsent(plugin, p -> new PluginPreferences(p instanceof AbstractUIPlugin
				? ((AbstractUIPlugin) p).getPreferenceStore()
				: new ScopedPreferenceStore(InstanceScope.INSTANCE, p.getBundle().getSymbolicName())));
	}

	/**
	 * Writes the plug-in's preferences to disk.
	 */
	public static void save(Plugin plugin) {
		// Saving a plug-in that was never asked for creates its store here first.
		IPreferenceStore store = get(plugin).store;
		if (store instanceof IPersistentPreferenceStore && store.needsSaving()) {
			try {
				((IPersistentPreferenceStore) store).save();
			} catch (Throwable t) {
				// A failed save is logged as a warning and not rethrown.
				Activator.getDefault().log.warning(t);
			}
		}
	}

	public String getString(String key) {
		return store.getString(key);
	}

	public boolean getBoolean(String key) {
		return store.getBoolean(key);
	}

	public int getInt(String key) {
		return store.getInt(key);
	}

	public void setValue(String key, int value) {
		store.setValue(key, value);
	}

	public void setValue(String key, boolean value) {
		store.setValue(key, value);
	}

	public void setValue(String key, String value) {
		store.setValue(key, value);
	}
}
