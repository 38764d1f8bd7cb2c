/*
 * Sets the workspace-selection-dialog flag in the configuration-scope org.eclipse.ui.ide node and
 * flushes it to storage; the instance method simply calls the static reset.
 */
package org.welrano.ui;

import org.welrano.rcp.Log;
import org.welrano.ui.preferences.IPreferenceResetter;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.osgi.service.prefs.Preferences;

public class ChooseWorkspaceResetter implements IPreferenceResetter {

  private static final Log log = Activator.getDefault().log;

  @Override
  public void resetPreferences() {
    reset();
  }

  public static void reset() {
    Preferences node = new ConfigurationScope().getNode("org.eclipse.ui.ide"); //$NON-NLS-1$
    node.putBoolean("SHOW_WORKSPACE_SELECTION_DIALOG", true); //$NON-NLS-1$
    try {
      node.flush();
    } catch (Throwable e) {
      // A failed flush is only logged, so the new value may not persist.
      log.warning(e);
    }
  }
}
