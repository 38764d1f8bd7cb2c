package org.welrano.splash;

import org.welrano.rcp.preferences.PluginPreferences;
import org.welrano.ui.WorkbenchUtilities;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Utility class for workbench preference setting and retrieval
 */
public class PrefUtil {

    /**
     * Private constructor to block instantiation.
     */
    private PrefUtil() {
        super();
    }

    /**
     * Get the internal preference store.
     * 
     * @return IPreferenceStore the internal preference store
     */
    public static IPreferenceStore getInternalPreferenceStore() {
        return WorkbenchUtilities.getIDEWorkbenchPlugin()
                .getPreferenceStore();
    }

    /**
     * Save the workbench preferences.
     */
    public static void savePrefs() {
        // Both save methods persist the same store, the one held by the IDE workbench plugin that
        // getInternalPreferenceStore also returns.
        saveInternalPrefs();
    }

    /**
     * Save the internal preferences.
     */
    public static void saveInternalPrefs() {
        // Saving goes through PluginPreferences for the whole plugin, not through the returned
        // IPreferenceStore.
        PluginPreferences.save(WorkbenchUtilities.getIDEWorkbenchPlugin());
    }
}
