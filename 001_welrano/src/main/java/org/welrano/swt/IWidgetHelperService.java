package org.welrano.swt;

import org.eclipse.swt.widgets.Text;

/**
 * A workbench service with native widget helpers.
 */
public interface IWidgetHelperService {

	/**
	 * Sets the inner left and right margins of the text field, in pixels.
	 */
	void setTextMargin(Text text, int left, int right);
}
