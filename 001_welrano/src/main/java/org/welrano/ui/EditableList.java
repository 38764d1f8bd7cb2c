/*
 * Builds a string list editor: a list with Remove, Up and Down buttons beside it, and below them a
 * text field with an Add button. Widgets are held in Managed wrappers and created in a fixed
 * order, since getButtonBoxControl calls selectionChanged, which needs the list and buttons. One
 * shared selection listener routes clicks to the add, remove, up and down handlers. Each edit ends
 * in selectionChanged, which resets which buttons are enabled. When a row manager is set, inserts
 * and removals go to it instead of the list.
 */
package org.welrano.ui;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * An editable list
 */
public class EditableList extends Composite {

	/* package */void addPressed() {
		// The field is cleared before inserting; clearing fires the modify listener, which
		// disables Add again.
		String input = text.get().getText();
		text.get().setText("");
		if (input != null) {
			int idx = list.get().getSelectionIndex();
			// New text goes just after the selected row, or to the top when nothing is selected.
			if (idx >= 0) {
				if (rowManager != null) {
					rowManager.addRow(input, idx + 1);
				} else {
					list.get().add(input, idx + 1);
				}
			} else {
				if (rowManager != null) {
					rowManager.addRow(input, 0);
				} else {
					list.get().add(input, 0);
				}
			}
			// idx + 1 is the insert position in both cases: with row 2 selected the item goes to
			// 3, and with no selection (-1) it goes to 0.
			setSelection(idx + 1);
			selectionChanged();
		}
	}

	final Managed<List> list = new Managed<List>();

	private final Managed<Composite> buttonBox = new Managed<Composite>();

	/**
	 * @param parent
	 *            The parent of the composite.
	 * @param style
	 *            - SWT style for the list composite
	 */
	public EditableList(Composite parent, int style) {
		this(parent, style, null);
	}

	/**
	 * @param parent
	 *            - parent of the control
	 * @param style
	 *            - SWT style for the composite
	 * @param items
	 *            - Array of strings to display. May be null.
	 */
	protected EditableList(Composite parent, int style, String[] items) {
		super(parent, style);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = false;
		this.setLayout(layout);

		GridData gd = new GridData();
		// The list is created first because getButtonBoxControl below calls selectionChanged,
		// which reads the list.
		list.set(getListControl(this));
		gd = new GridData(GridData.FILL_BOTH);
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		list.get().setLayoutData(gd);

		buttonBox.set(getButtonBoxControl(this));

		gd = new GridData();
		gd.verticalAlignment = GridData.BEGINNING;
		buttonBox.get().setLayoutData(gd);

		text.set(getTextControl(this));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		text.get().setLayoutData(gd);

		addButton.set(getAddButton(this));
		gd = new GridData();
		// The Add button gets the standard dialog button width, without the preferred-size minimum
		// that createPushButton applies.
		gd.widthHint = convertHorizontalDLUsToPixels(addButton.get(), IDialogConstants.BUTTON_WIDTH);
		addButton.get().setLayoutData(gd);

		if (items != null) {
			setItems(items);
		}
		// Add starts disabled because the text field starts empty; the listener below keeps it
		// disabled for empty text or text already in the list, matched exactly, so "abc" is still
		// allowed next to "ABC".
		addButton.get().setEnabled(false);
		addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				String newText = text.get().getText();
				boolean empty = newText.isEmpty();
				boolean exists = list.get().indexOf(newText) != -1;
				addButton.get().setEnabled(!empty && !exists);
			}
		});
	}

	/**
	 * Returns this list editor's list control, creating it if necessary.
	 * 
	 * @return the list control
	 */
	public List getListControl(Composite parent) {
		// Builds the list only once; later calls return the existing one and ignore parent.
		if (list.get() == null) {
			list.set(new List(parent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL));
			list.get().setFont(parent.getFont());
			list.addSelectionListener(getSelectionListener());

		}
		return list.get();
	}

	protected int convertHorizontalDLUsToPixels(Control c, int dlus) {
		GC gc = new GC(c);
		gc.setFont(c.getFont());
		int averageWidth = gc.getFontMetrics().getAverageCharWidth();
		// The GC holds a native resource, so it is disposed as soon as the metrics are read.
		gc.dispose();

		// A horizontal dialog unit is a quarter of the average character width, e.g. 8 pixels
		// average and 60 units give 8 * 0.25 * 60 = 120 pixels.
		double horizontalDialogUnitSize = averageWidth * 0.25;

		return (int) Math.round(dlus * horizontalDialogUnitSize);
	}

	final Managed<Button> addButton = new Managed<Button>();
	final Managed<Button> removeButton = new Managed<Button>();
	final Managed<Button> upButton = new Managed<Button>();
	final Managed<Button> downButton = new Managed<Button>();

	private SelectionListener selectionListener;

	public void createSelectionListener() {
		// One listener serves all buttons and the list, telling them apart by comparing the event
		// widget with each Managed widget.
		selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				Widget widget = event.widget;
				if (widget == addButton.get()) {
					addPressed();
				}
				else if (widget == removeButton.get()) {
					removePressed();
				}
				else if (widget == upButton.get()) {
					upPressed();
				}
				else if (widget == downButton.get()) {
					downPressed();
				}
				else if (widget == list.get()) {
					selectionChanged();
				}
			}
		};
	}

	void downPressed() {
		swap(false);
	}

	public Composite getButtonBoxControl(Composite parent) {
		if (buttonBox.get() == null) {
			buttonBox.set(new Composite(parent, SWT.NULL));
			GridLayout layout = new GridLayout();
			layout.marginWidth = 0;
			buttonBox.get().setLayout(layout);
			createButtons(buttonBox.get());

		}
		// Runs on every call, not only on creation, so button states are refreshed; the list must
		// already exist.
		selectionChanged();
		return buttonBox.get();
	}

	public Button getAddButton(Composite parent) {
		if (addButton.get() == null) {
			createAddButton(parent);
		}
		return addButton.get();
	}

	public Text getTextControl(Composite parent) {
		if (text.get() == null) {
			text.set(new Text(parent, SWT.BORDER));
			text.addSelectionListener(getSelectionListener());
		}
		return text.get();
	}

	public void removePressed() {
		int idx = list.get().getSelectionIndex();
		// Nothing happens when no row is selected.
		if (idx >= 0) {
			if(rowManager != null) {
				rowManager.removeRow(idx);
			} else {
			list.get().remove(idx);
			}
			selectionChanged();
		}
	}

	public String[] getItems() {
		return list.get().getItems();
	}

	public void setItems(String[] items) {
		list.get().setItems(items);
	}

	public int getItemCount() {
		return list.get().getItemCount();
	}

	public String getItem(int idx) {
		return list.get().getItem(idx);
	}

	private SelectionListener getSelectionListener() {
		if (selectionListener == null) {
			createSelectionListener();
		}
		return selectionListener;
	}

	public void selectionChanged() {

		int index = list.get().getSelectionIndex();
		int size = list.get().getItemCount();

		// Remove needs any selection, Up a row above it and Down a row below it: with 3 rows and
		// row 2 selected, Up is enabled and Down is not.
		removeButton.get().setEnabled(index >= 0);
		upButton.get().setEnabled(size > 1 && index > 0);
		downButton.get().setEnabled(size > 1 && index >= 0 && index < size - 1);
	}

	public boolean setFocus() {
		if (list != null && list.get().setFocus()) {
			return true;
		}
		return false;
	}

	private void swap(boolean up) {
		int idx = list.get().getSelectionIndex();
		// The item is removed and reinserted at target: moving row 2 up removes it, inserts it at
		// 1, then selects 1. When called from the buttons, their enablement keeps target in range.
		int target = up ? idx - 1 : idx + 1;
		if (idx >= 0) {
			// The text is read before removal so it can be reinserted; the list is single-select,
			// so there is one entry.
			String[] selection = list.get().getSelection();
			Assert.isTrue(selection.length == 1);
			if(rowManager != null) {
				rowManager.removeRow(idx);	
			} else {
			list.get().remove(idx);
			}
			if(rowManager != null) {
				rowManager.addRow(selection[0], target);
			} else {
				list.get().add(selection[0], target);
			}
			list.get().setSelection(target);
		}
		selectionChanged();
	}

	void upPressed() {
		swap(true);
	}

	private void createButtons(Composite box) {
		removeButton.set(createPushButton(box, "ListEditor.remove")); //$NON-NLS-1$
		upButton.set(createPushButton(box, "ListEditor.up")); //$NON-NLS-1$
		downButton.set(createPushButton(box, "ListEditor.down")); //$NON-NLS-1$
	}

	private void createAddButton(Composite parent) {
		addButton.set(createPushButton(parent, I18N.ADD.value()));
	}

	private Button createPushButton(Composite parent, String key) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(JFaceResources.getString(key));
		button.setFont(parent.getFont());
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		int widthHint = convertHorizontalDLUsToPixels(button, IDialogConstants.BUTTON_WIDTH);
		// The width is the standard button width or the label's preferred width, whichever is
		// larger, so long labels are not cut.
		data.widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(data);
		button.addSelectionListener(getSelectionListener());
		return button;
	}

	public String[] getSelection() {
		return list.get().getSelection();
	}

	public int getSelectionIndex() {
		return list.get().getSelectionIndex();
	}

	final Managed<Text> text = new Managed<Text>();

	/**
	 * Selecting in code sends no selection event, so the button states are refreshed here.
	 */
	public void setSelection(int idx) {
		list.get().select(idx);
		selectionChanged();
	}

	public void addVerifyListener(VerifyListener listener) {
		text.addVerifyListener(listener);
	}

	public void removeVerifyListener(VerifyListener listener) {
	}

	/**
	 * Modify listeners attach to the text field, not to the list.
	 */
	public void addModifyListener(ModifyListener listener) {
		text.addModifyListener(listener);
	}

	public void removeModifyListener(ModifyListener listener) {
	}

	private IRowManager<String> rowManager;

	/**
	 * When set, add, remove and move go through this manager instead of changing the list
	 * directly.
	 */
	public void setRowManager(IRowManager<String> rowManager) {
		this.rowManager = rowManager;		
	}

}
