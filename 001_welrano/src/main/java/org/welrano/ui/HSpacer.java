/*
 * Toolbar contribution that reserves horizontal space with an empty label whose width hint is the
 * configured width, 30 pixels by default.
 */
package org.welrano.ui;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

public class HSpacer extends WorkbenchWindowControlContribution {

    private int width = 30;

    public HSpacer() {
    }

    public HSpacer(int width) {
        this.width = width;
    }

    @Override
    protected Control createControl(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        // The workbench sizes the control by its preferred size and does not ask computeWidth.
        parent.setLayout(GridLayoutFactory.fillDefaults().create());
        // The hint comes from computeWidth, so a subclass that overrides computeWidth also changes
        // the width that is actually laid out; the height is left to the layout.
        label.setLayoutData(GridDataFactory.fillDefaults().hint(computeWidth(label), SWT.DEFAULT).create());
        return label;
    }

    @Override
    protected int computeWidth(Control control) {
        return width;
    }

}
