/*
 * Copies the focused widget's content as plain text: the event's widget decides the source, such
 * as selected text, a spinner value, combo text, or a tab-separated dump of a table, while a
 * StyledText performs its own copy. Tables passed to enableLegacyCopyOnTableViewer carry their
 * viewer under a data key, and their rows are then built from the viewer's selected elements;
 * other tables use the cell texts of the selected items. The result goes to the system clipboard,
 * and a null or empty result leaves the clipboard untouched.
 */
package org.welrano.ui.actions;

import org.welrano.ui.CBCombo;
import org.welrano.ui.I18N;
import org.welrano.ui.SelectionUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class CopySelectionToClipboardAction extends Action {

	private static final String TABLE_VIEWER_KEY = "CopySelectionToClipboardAction.tableViewer";

	/**
	 * Allows nicer copy paste from a table viewer
	 */
	@SuppressWarnings("rawtypes")
	public static void enableLegacyCopyOnTableViewer(TableViewer tableViewer) {
		Table table = tableViewer.getTable();
		// Stores the viewer on its table so createClipboardDataFromTable can find it from the
		// Table widget alone.
		table.setData(TABLE_VIEWER_KEY, tableViewer);
	}
	
	public CopySelectionToClipboardAction() {
		super(I18N.COPY.value());
		// Binds the action to the standard copy command and its key binding.
		setActionDefinitionId("org.eclipse.ui.edit.copy");
		setToolTipText(I18N.COPY_TO_CLIPBOARD.value());
	}
	
	public void runWithEvent(Event event) {
		// event.widget is the widget that fired the event, so the copied content depends on where
		// focus was.
		setClipboard(getClipboardData(event.widget));
	}

	// **********************************
	// Implementation

	/**
	 * Gets the clipboard data
	 *
	 * @return - clipboard data or null
	 */
	private String getClipboardData(Widget widget) {
		if (widget instanceof Text) {
			Text text = (Text) widget;
			if (text == (Text) widget)
				return text.getSelectionText();
		}

		if (widget instanceof Spinner) {
			Spinner spinner = (Spinner) widget;
			if (spinner == (Spinner) widget)
				return Integer.toString(spinner.getSelection());
		}

		if (widget instanceof Combo) {
			Combo combo = (Combo) widget;
			if (combo == (Combo) widget)
				return combo.getText();
		}

		if (widget instanceof CBCombo) {
			CBCombo combo = (CBCombo) widget;
			if (combo == (CBCombo) widget)
				return combo.getText();
		}

		if (widget instanceof StyledText) {
			StyledText text = (StyledText) widget;
			if (text == (StyledText) widget) {
				// A StyledText copies itself; returning null makes setClipboard skip, so its copy
				// is not overwritten.
				text.copy();
				return null;
			}
		}

		if (widget instanceof Table) {
			Table table = (Table) widget;
			if (table == (Table) widget) {
				return createClipboardDataFromTable(table);
			}
		}

		return null;
	}

	/**
	 * Puts clipboard data to system clipboard
	 *
	 * @param data
	 */
	private void setClipboard(String data) {
		// Nothing is written for null or empty data, which also covers widgets of unhandled types.
		if (data == null || data.length() == 0)
			return;

		Clipboard systemClipboard = null;
		try {
			// A new Clipboard holds native resources, so it is disposed in finally even when
			// setContents throws.
			systemClipboard = new Clipboard(Display.getDefault());
			TextTransfer transfer = TextTransfer.getInstance();
			systemClipboard.setContents(new Object[] { data }, new Transfer[] { transfer });
		} finally {
			if (systemClipboard != null)
				systemClipboard.dispose();
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String createClipboardDataFromTable(Table table) {
		StringBuilder builder = new StringBuilder();

		// Builds a header row of column titles; the trailing tab becomes a newline, so columns
		// "Name" and "Size" give "Name\tSize\n", and a table without columns gets no header.
		for (TableColumn tableColumn : table.getColumns()) {
			builder.append(tableColumn.getText()).append('\t');
		}
		if (builder.length() > 0)
			builder.setCharAt(builder.length() - 1, '\n');

		// use the viewer if any
		Object viewerObject = table.getData(TABLE_VIEWER_KEY);
		if (viewerObject instanceof TableViewer && viewerObject == (TableViewer) viewerObject) {
			TableViewer tableViewer = (TableViewer) viewerObject;
			ISelection selection = tableViewer.getSelection();
			if (selection instanceof IStructuredSelection && selection == (IStructuredSelection) selection) {
				IStructuredSelection structuredSelection = (IStructuredSelection) selection;
				for (Object element : structuredSelection) {
					// Each selected element becomes one line built by TextUtilities.toString with
					// a tab as the separator argument.
					builder.append(TextUtilities.toString("", "\t", "", element));
					builder.append('\n');
				}
			} else {
				// Selections that are not structured are expanded through
				// SelectionUtilities.elements.
				for (Object element : SelectionUtilities.elements(selection)) {
					builder.append(TextUtilities.toString("", "\t", "", element));
					builder.append('\n');
				}
			}
		} else {
			// use the table
			for (TableItem tableItem : table.getSelection()) {
				// Every cell is followed by a tab, so an item with cells "a" and "b" gives
				// "a\tb\t\n".
				for (int i = 0; i < table.getColumnCount(); i++) {
					String str = tableItem.getText(i);
					builder.append(str).append('\t');
				}
				builder.append('\n');
			}
		}

		return builder.toString();
	}

}
