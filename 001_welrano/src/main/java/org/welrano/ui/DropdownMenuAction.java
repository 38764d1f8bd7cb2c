package org.welrano.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A drop-down-style action whose text doubles as its tooltip. A null image leaves the descriptor
 * unset.
 */
public class DropdownMenuAction extends Action {

	/**
	 * Creates a drop down tool item action with the given text and image.
	 * 
	 * @param text
	 *            the action's text
	 * @param image
	 *            the action's image
	 */
	public DropdownMenuAction(String text, ImageDescriptor image) {
		super(text, IAction.AS_DROP_DOWN_MENU);
		if (image != null) {
			setImageDescriptor(image);
		}
		setToolTipText(text);
	}

	/**
	 * Re-sends the event to the ToolItem with detail ARROW and a position just below it, so it is
	 * handled like a press on the drop-down arrow. Events from other widgets are ignored.
	 */
	public void runWithEvent(Event event) {
		if (event.widget instanceof ToolItem) {
			Event newEvent = new Event();
			Rectangle bounds = ((ToolItem) event.widget).getBounds();
			newEvent.x = bounds.x;
			newEvent.y = bounds.y + bounds.height;
			newEvent.detail = SWT.ARROW;
			event.widget.notifyListeners(event.type, newEvent);
		}
	}
}
