/*
 * A human-interface device driver that is told which SWT controls it should serve.
 */
package org.welrano.ui.hid;

import org.eclipse.swt.widgets.Control;

public interface IHIDDriver
{
	void registerControl(Control control, boolean tool);
	void unregisterControl(Control control);
	public interface IHIDShowDeviceMenu
	{
	}
}
