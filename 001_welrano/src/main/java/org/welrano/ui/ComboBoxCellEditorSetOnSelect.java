package org.welrano.ui;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

// Cell editor so that at a select in a combo box also a focus lost is thrown.
public class ComboBoxCellEditorSetOnSelect extends ComboBoxCellEditor {

	public ComboBoxCellEditorSetOnSelect(Composite parent, String[] items, int style) {
		super(parent, items, style);
	}

	@Override
	protected Control createControl(Composite parent) {
		// The cast relies on ComboBoxCellEditor creating a CCombo.
		CCombo control = (CCombo) super.createControl(parent);
		SelectionListener listener = new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// listener is also called while moving through the open list with the keys, but we
				// only want to react to item picks: with the list closed, or with the mouse (the pick's
				// event arrives before the list closes).
				if (!control.getListVisible() || (e.stateMask & SWT.BUTTON_MASK) != 0) {
					// Commits the chosen item at once, as if focus had left the editor.
					focusLost();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Enter is treated like a selection, so it also commits.
				widgetSelected(e);
			}
		};
		control.addSelectionListener(listener);

		control.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Detaches the listener together with the control it was added to.
				control.removeSelectionListener(listener);
			}
		});
		return control;
	}
}
