package org.welrano.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * Toolbar contribution holding an empty label, reserving a fixed width; the default is 30.
 */
public class HSpacer extends WorkbenchWindowControlContribution {

    private int width = 30;

    public HSpacer() {
    }

    public HSpacer(int width) {
        this.width = width;
    }

    @Override
    protected Control createControl(Composite parent) {
        return new Label(parent, SWT.NONE);
    }

    @Override
    protected int computeWidth(Control control) {
        return width;
    }

}
