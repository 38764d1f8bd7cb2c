/*
 * Receiver for raw SWT events, for mouse events tagged with a tool or navigation phase, and for
 * key events. HIDTargetManager hands grabbers to each mouse driver.
 */
package org.welrano.ui.hid;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;

public interface IEventGrabber
{
	enum State
	{
		TOOL_MOVE,TOOL_BEGIN,TOOL_DRAG,TOOL_END,NAVIGATION_TRACK,NAVIGATION_ROTATE,NAVIGATION_ZOOM;
	}

	boolean handle(Event event);
	boolean handle(MouseEvent me, State state, int markerDelta);
	boolean handle(KeyEvent ke, int markerMode);
}
