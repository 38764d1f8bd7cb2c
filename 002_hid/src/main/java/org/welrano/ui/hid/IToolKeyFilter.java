/*
 * Lets a tool intercept key events before normal handling.
 */
package org.welrano.ui.hid;

import org.eclipse.swt.events.KeyEvent;

public interface IToolKeyFilter
{
	boolean filterKeyEvent(KeyEvent keyEvent);

	/**
	 * Default does nothing, so filters only override it when they need key-up notice.
	 */
	default void filteredKeyUp(KeyEvent event) {}
}
