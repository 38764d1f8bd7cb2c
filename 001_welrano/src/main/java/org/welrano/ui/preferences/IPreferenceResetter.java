package org.welrano.ui.preferences;

/**
 * A contributed reset of one group of settings, listed by ResetPrefPage.
 */
public interface IPreferenceResetter {

	void resetPreferences();
}
