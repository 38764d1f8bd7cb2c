/*
 * Provides a CBCombo-based cell editor for JFace column viewers. The CellEditor super constructor
 * calls createControl, so combo exists before this constructor calls setItems. Escape cancels the
 * edit, while Return and left-button selections notify the registered ICellEditorModifyListeners.
 * Text changes are validated through editOccured, and losing focus with unchanged text cancels the
 * edit instead of applying it.
 */
package org.welrano.ui;

import java.text.MessageFormat;
import java.util.Objects;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CBComboCellEditor extends CellEditor {

	private CBCombo combo;

	/**
	 * Holds the last value given to doSetValue; focusLost compares the current text against it to
	 * detect an edit that changed nothing.
	 */
	private String initialValue;

	/**
	 * When true, activate opens the combo's list after the editor is activated by a double-click
	 * or a key press.
	 */
	private boolean dropDownOnMouseActivation;

	private ListenerList<ICellEditorModifyListener> modifyListeners = new ListenerList<>();

	public CBComboCellEditor(Composite composite, String[] items, int style, boolean dropDownOnMouseActivation) {
		super(composite, style);
		this.dropDownOnMouseActivation = dropDownOnMouseActivation;
		// This works only because combo was already assigned by createControl during the super
		// constructor call.
		setItems(items);
	}

	public String[] getItems() {
		return combo.getItems();
	}

	public void setItems(String[] items) {
		combo.setItems(items);
	}

	@Override
	protected Control createControl(Composite parent) {

		combo = new CBCombo(parent, getStyle());
		combo.setFont(parent.getFont());

		combo.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.character == '\u001b') // Escape
					fireCancelEditor();
				else if (e.character == '\r') // Return
					fireValueModified();
			}
		});

		combo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				editOccured(e);
			}
		});

		combo.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				CBComboCellEditor.this.focusLost();
			}
		});

		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only selections made with mouse button 1 held notify listeners, so selection
				// changes from the keyboard reach them only through Return.
				if ((e.stateMask & SWT.BUTTON1) != 0)
					fireValueModified();
			}
		});

		return combo;
	}

	@Override
	protected Object doGetValue() {
		return combo.getText();
	}

	@Override
	protected void doSetFocus() {
		combo.setFocus();
	}

	@Override
	public LayoutData getLayoutData() {
		return new LayoutData();
	}

	@Override
	protected void doSetValue(Object value) {
		// The value is cast to String, so any other type throws ClassCastException here.
		initialValue = (String) value;
		combo.setText(this.initialValue);
	}

	/**
	 * getErrorMessage() is used as a MessageFormat pattern with the typed text as argument {0},
	 * and valueChanged then fires CellEditor's validity events for the old and new state.
	 */
	protected void editOccured(ModifyEvent evt) {
		String value = combo.getText();
		boolean oldValidState = isValueValid();
		boolean newValidState = isCorrect(value);

		if (!newValidState)
			setErrorMessage(MessageFormat.format(getErrorMessage(), value));

		valueChanged(oldValidState, newValidState);
	}

	@Override
	protected void focusLost() {
		/* The combo text might already have been restored to the initial value
		 * directly after editing (by hitting "return"); then the edit is cancelled.
		 */
		if (Objects.equals(initialValue, doGetValue()))
			fireCancelEditor();
		else
			super.focusLost();
	}

	@Override
	protected boolean dependsOnExternalFocusListener() {
		// Returning false tells the viewer's editor support not to add its own focus listener,
		// since the combo's focus listener already calls focusLost.
		return false;
	}

	@Override
	public void activate(ColumnViewerEditorActivationEvent activationEvent) {
		super.activate(activationEvent);
		// The inner if has no braces around it, so it runs only for these two activation types,
		// and the list opens only when the flag is also set.
		if (activationEvent.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
				|| activationEvent.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED)
			if (dropDownOnMouseActivation) {
				// asyncExec defers opening the list until the current activation event has been
				// handled on the display thread.
				combo.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						combo.setListVisible(true);
					}
				});
			}
	}

	public void addModifyListener(ICellEditorModifyListener cellEditorModifyListener) {
		modifyListeners.add(cellEditorModifyListener);
	}

	public void removeModifyListener(ICellEditorModifyListener cellEditorModifyListener) {
		modifyListeners.remove(cellEditorModifyListener);
	}

	protected void fireValueModified() {
		// Listeners receive no arguments and read the value from the editor themselves.
		modifyListeners.forEach(l -> l.valueModified());
	}
}
