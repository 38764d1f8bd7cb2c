package org.welrano.caf;

import org.eclipse.swt.widgets.Control;

/**
 * The action of a link or button of a field. Implementations have a public no-argument constructor;
 * toString() is the button label.
 */
public interface ISelectionHandler {

	void handleSelection(Control source, IAdaptableObject element, String fieldId);
}
