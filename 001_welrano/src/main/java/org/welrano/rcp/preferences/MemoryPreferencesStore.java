package org.welrano.rcp.preferences;

import org.eclipse.jface.preference.PreferenceStore;

/**
 * A preference store kept in memory only, for a plug-in that runs without a bundle.
 */
public class MemoryPreferencesStore extends PreferenceStore {

	/**
	 * Nothing is persisted.
	 */
	@Override
	public void save() {}
}
