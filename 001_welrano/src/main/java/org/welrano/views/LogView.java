/*
 * Wraps the platform log view, passing itself to Log once its controls are built and removing
 * itself from Log before the platform disposes it.
 */
package org.welrano.views;

import org.welrano.rcp.Log;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("restriction")
public class LogView extends org.eclipse.ui.internal.views.log.LogView {

    @Override
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        // Called after super, so the view's controls already exist when Log receives it.
        Log.enableLogViewFilters(this);
    }

    @Override
    public void dispose() {
        Log.removeFilteredLogView(this);
        super.dispose();
    }

}
