package org.welrano.ui;

import org.welrano.io.WorkspaceResources;
import org.welrano.util.ClassUtilities;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Control;

public abstract class CBDropTarget extends DropTargetAdapter {

	final DropTarget target;

	/**
	 * Constructs a drop target
	 * 
	 * @param control   the specified control
	 * @param style     the bitwise OR'ing of allowed operations; this may be a
	 *                  combination of any of DND.DROP_NONE, DND.DROP_COPY,
	 *                  DND.DROP_MOVE, DND.DROP_LINK,DND.DROP_TARGET_MOVE
	 * @param transfers list of Transfer agents
	 */
	public CBDropTarget(Control control, int style, Transfer... transfers) {
		// The drop target is bound to the control with this adapter as its listener, so subclasses
		// react by overriding the drop callbacks.
		target = new DropTarget(control, style);
		target.setTransfer(transfers);
		target.addDropListener(this);
	}

	/**
	 * 
	 * @param event a DND event
	 * @return the data from the event data and converted into a String array if
	 *         not already a String array.
	 */
	public static String[] getStrings(DropTargetEvent event) {
		// This normalizes drop data to a String array. A single String becomes one element, and a
		// String array is returned unchanged.
		if (event.data instanceof String) {
			return new String[] { event.data.toString() };
		} else if (event.data instanceof String[]) {
			return (String[]) event.data;
		} else if (event.data instanceof Object[] && ((Object[]) event.data).length > 0 && ((Object[]) event.data)[0] instanceof IResource) {
			final String[] strings = new String[((Object[]) event.data).length];
			for (int i = 0; i < strings.length; i++)
				strings[i] = WorkspaceResources.toFile((IResource) ((Object[]) event.data)[i]).getAbsolutePath();
			return strings;
		} else {
			// Any other data, including null or an empty array, yields an empty array rather than
			// null.
			return ClassUtilities.EMPTY_StringA;
		}
	}
}
