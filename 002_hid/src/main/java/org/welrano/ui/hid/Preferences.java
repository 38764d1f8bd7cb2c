/*
 * A workbench preference page that shows only a read-only wrapped text built from the page's
 * title, without Default and Apply buttons.
 */
package org.welrano.ui.hid;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class Preferences extends PreferencePage implements IWorkbenchPreferencePage
{
	public Preferences() {
		noDefaultAndApplyButton();
	}

	@Override
	protected Control createContents(final Composite parent) {
		// The two style bits are distinct, so adding them combines them just as a bitwise or
		// would.
		final Text text= new Text(parent, SWT.WRAP + SWT.READ_ONLY);
		text.setText(
      I18N.THE_getTitle_toLowerCase_PAGES_LET_YOU_CONFIGURE_HUMAN_INTERFACE_DEVICES.value(
			getTitle().toLowerCase()));
		// Returns the parent rather than the Text; the text was already created inside the parent.
		return parent;
	}

	@Override
	public void init(final IWorkbench workbench) {
	}

}
