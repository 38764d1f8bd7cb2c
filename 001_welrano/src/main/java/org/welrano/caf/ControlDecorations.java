package org.welrano.caf;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.welrano.ui.I18N;

/**
 * Warning decorations of fields, one per control, disposed with it.
 */
public final class ControlDecorations {

	/** The description of a field whose value is undefined or differs across objects. */
	public static final String NOT_UNIQUE = "Values differ";

	/** The label of a browse button. */
	public static final String BROWSE = I18N.BROWSE_.value();

	private static final String KEY = ControlDecorations.class.getName();

	private ControlDecorations() {}

	/**
	 * Shows a warning decoration with the description on the control.
	 */
	public static void setWarningDecoration(Control control, String description) {
		ControlDecoration decoration = (ControlDecoration) control.getData(KEY);
		if (decoration == null) {
			decoration = new ControlDecoration(control, SWT.LEFT | SWT.TOP);
			decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_WARNING).getImage());
			control.setData(KEY, decoration);
		}
		decoration.setDescriptionText(description);
		decoration.show();
	}

	/**
	 * Hides the NOT_UNIQUE decoration of the control, if it shows one.
	 */
	public static void removeNotUniqueDecoration(Control control) {
		ControlDecoration decoration = (ControlDecoration) control.getData(KEY);
		if (decoration != null && NOT_UNIQUE.equals(decoration.getDescriptionText()))
			decoration.hide();
	}
}
