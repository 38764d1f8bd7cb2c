/*
 * Preference resetter that clears the HTTP proxy from both the running JVM's system properties and
 * the application ini.
 */
package org.welrano.ui;

import org.welrano.ui.preferences.IPreferenceResetter;

public class HTTPProxyResetter implements IPreferenceResetter {

    @Override
    public void resetPreferences() {
        HTTPProxyDialog.removeProxy();
    }

}
