/*
 * Wraps either a CBCombo or a plain SWT Combo behind one API, so callers can switch widget type
 * with a flag. Exactly one of the two fields is set, and each method forwards to whichever one
 * exists.
 */
package org.welrano.ui;

import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public class ComboWrapper {

	/**
	 * cbcombo true builds a CBCombo and false a plain Combo; the other field stays null.
	 */
	public static ComboWrapper createCBCombo(Composite parent, int style, boolean cbcombo) {
		if (cbcombo) {
			return new ComboWrapper(new CBCombo(parent, style), null);
		} else {
			return new ComboWrapper(null, new Combo(parent, style));
		}
	}

	private final CBCombo cbCombo;
	private final Combo combo;

	/**
	 * Private, so only the factory builds instances, which keeps exactly one of the two widgets
	 * non-null.
	 */
	private ComboWrapper(CBCombo combo, Combo combo2) {
		this.cbCombo = combo;
		this.combo = combo2;
	}

	public Control getControl() {
		return cbCombo != null ? cbCombo : combo;
	}

	public void setItems(String[] items) {
		if (cbCombo != null) {
			cbCombo.setItems(items);
		} else {
			combo.setItems(items);
		}
	}

	public String getText() {
		return cbCombo != null ? cbCombo.getText() : combo.getText();
	}

	public void select(int idx) {
		if (cbCombo != null) {
			cbCombo.select(idx);
		} else {
			combo.select(idx);
		}
	}

	/**
	 * Methods declared on Control go through getControl; the others branch because CBCombo and
	 * Combo declare them separately.
	 */
	public void notifyListeners(int eventType, Event event) {
		getControl().notifyListeners(eventType, event);
	}

	public void setLayoutData(GridData data) {
		getControl().setLayoutData(data);
	}

	public void addSelectionListener(SelectionListener listener) {
		if (cbCombo != null) {
			cbCombo.addSelectionListener(listener);
		} else {
			combo.addSelectionListener(listener);
		}
	}

	public void removeSelectionListener(SelectionListener listener) {
		if (cbCombo != null) {
			cbCombo.removeSelectionListener(listener);
		} else {
			combo.removeSelectionListener(listener);
		}
	}

	public void addDisposeListener(DisposeListener listener) {
		getControl().addDisposeListener(listener);
	}

	public boolean isDisposed() {
		return getControl().isDisposed();
	}

	public void setEnabled(boolean enabled) {
		getControl().setEnabled(enabled);
	}

	public void setText(String text) {
		if (cbCombo != null) {
			cbCombo.setText(text);
		} else {
			combo.setText(text);
		}
	}

	public int getSelectionIndex() {
		if (cbCombo != null) {
			return cbCombo.getSelectionIndex();
		}
		return combo.getSelectionIndex();
	}
}
