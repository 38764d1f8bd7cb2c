/*
 * Exercises the library's combo and table widgets on the shared shell: CBCombo key steps and
 * bounds, a combo cell editor that applies only on a mouse pick, and hex colour checks in
 * ColorCombo, whose swatch is sampled from a printed image. It also covers typed table columns
 * that convert and reject cell text, a row context menu and proportional column resizing.
 * Synthetic events and reflection reach the inner controls.
 */
package org.welrano.ui;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.welrano.SWTTestCase;
import org.welrano.caf.Flags;

/**
 * CBCombo and combo cell editors, ColorCombo, typed table columns, row menu and widths.
 */
public class CombosAndTablesTest extends SWTTestCase {

	/**
	 * count -1 marks an unset value; the Count column shows it as an empty cell.
	 */
	static class Row {
		String name;
		int count;

		Row(String name, int count) {
			this.name = name;
			this.count = count;
		}
	}

	/**
	 * Sends a KeyDown with only keyCode set, straight to the given Text.
	 */
	static void key(Text text, int keyCode) {
		Event e = new Event();
		e.keyCode = keyCode;
		text.notifyListeners(SWT.KeyDown, e);
	}

	@Test
	public void arrowKeysStepOverSeparators() throws Exception {
		CBCombo combo = new CBCombo(shell, SWT.BORDER);
		combo.setItems(new String[] { "a", CBCombo.SEPARATOR, "b" });
		int[] selections = { 0 };
		combo.addListener(SWT.Selection, e -> selections[0]++);
		// The combo's inner Text is private, so reflection reaches it and key events go where the
		// combo listens.
		java.lang.reflect.Field field = CBCombo.class.getDeclaredField("text");
		field.setAccessible(true);
		Text text = (Text) field.get(combo);
		// Two down-arrow presses end on index 2, past the separator at index 1, and fire two
		// Selection events.
		key(text, SWT.ARROW_DOWN);
		key(text, SWT.ARROW_DOWN);
		assertEquals(2, combo.getSelectionIndex());
		assertEquals("b", combo.getText());
		assertEquals(2, selections[0]);
		// An out-of-range index leaves the selection at 2.
		combo.select(99);
		assertEquals(2, combo.getSelectionIndex());
	}

	@Test
	public void comboCellEditorCommitsOnPick() {
		Object[] applied = { null };
		ComboBoxCellEditorSetOnSelect editor = new ComboBoxCellEditorSetOnSelect(shell, new String[] { "x", "y" }, SWT.READ_ONLY);
		editor.addListener(new org.eclipse.jface.viewers.ICellEditorListener() {
			@Override
			public void applyEditorValue() {
				applied[0] = editor.getValue();
			}

			@Override
			public void cancelEditor() {}

			@Override
			public void editorValueChanged(boolean oldValidState, boolean newValidState) {}
		});
		shell.open();
		editor.activate();
		editor.getControl().setVisible(true);
		org.eclipse.swt.custom.CCombo combo = (org.eclipse.swt.custom.CCombo) editor.getControl();
		combo.setListVisible(true);
		combo.select(1);
		// A plain Selection event applies nothing; only a Selection with BUTTON1 in its stateMask
		// applies the value, here index 1.
		select(combo);
		assertNull(applied[0]);
		Event pick = new Event();
		pick.stateMask = SWT.BUTTON1;
		combo.notifyListeners(SWT.Selection, pick);
		assertEquals(1, applied[0]);
	}

	@Test(expected = IllegalArgumentException.class)
	public void comboRefusesNullListener() {
		new CBCombo(shell, SWT.NONE).addSelectionListener(null);
	}

	@Test
	public void colorComboAcceptsOnlyFullHexColors() {
		ColorCombo cc = new ColorCombo(shell, SWT.NONE);
		// "#12345" has five hex digits, not six, and is refused.
		assertTrue(ColorCombo.isValidColorString("#ff0000"));
		assertFalse(ColorCombo.isValidColorString("#12345"));
		cc.getCombo().setText("#ff0000");
		assertEquals("#ff0000", cc.getCombo().getText());
		Control swatch = cc.getChildren()[0];
		shell.pack();
		shell.open();
		// With NONE the swatch is not red; with "#336699" its centre pixel is exactly 0x33, 0x66,
		// 0x99.
		cc.getCombo().setText(ColorCombo.NONE);
		assertNotEquals(new RGB(255, 0, 0), swatchColor(swatch));
		cc.getCombo().setText("#336699");
		assertEquals(new RGB(0x33, 0x66, 0x99), swatchColor(swatch));
	}

	/** The colour that the swatch draws in its middle. */
	static RGB swatchColor(Control swatch) {
		// Prints the swatch into an image of its own size and reads the centre pixel through the
		// palette; the image is disposed once its data has been taken.
		Image image = new Image(display, swatch.getSize().x, swatch.getSize().y);
		GC gc = new GC(image);
		swatch.print(gc);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		return data.palette.getRGB(data.getPixel(data.width / 2, data.height / 2));
	}

	@Test
	public void integerCellEditWritesAnInteger() {
		TableViewer viewer = new TableViewer(shell, SWT.FULL_SELECTION | SWT.BORDER);
		List<Object[]> written = new ArrayList<>();
		// The INTEGER flag makes the Count column edit text that is converted to an Integer.
		Flags integer = new Flags(Flags.Flag.INTEGER);
		CBTableConfigurer.configure(viewer, new CBTableColumn<Row, String>(String.class, "Name", 120) {
			@Override
			public String getValue(Row r, int col) {
				return r.name;
			}
		}, new CBTableColumn<Row, Integer>(Integer.class, "Count", 60, integer) {
			@Override
			public Integer getValue(Row r, int col) {
				return r.count < 0 ? null : r.count;
			}

			@Override
			public void setValue(Row r, int col, Integer v) {
				written.add(new Object[] { r, v });
				r.count = v;
			}
		});
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		Row row = new Row("a", 3), unset = new Row("b", -1);
		viewer.setInput(Arrays.asList(row, unset));
		shell.open();
		// Three edits on row a: neither "abc" nor "3", the current value, reaches setValue; only
		// "7" is written, once.
		for (String typed : new String[] { "abc", "3", "7" }) {
			viewer.editElement(row, 1);
			Text editor = find(viewer.getTable(), Text.class).stream().filter(Text::isVisible).findFirst().get();
			editor.setText(typed);
			viewer.applyEditorValue();
		}
		assertEquals(1, written.size());
		assertEquals(Integer.valueOf(7), written.get(0)[1]);
		// A null value opens the editor with empty text, and applying it leaves count at -1.
		viewer.editElement(unset, 1);
		assertEquals("", find(viewer.getTable(), Text.class).stream().filter(Text::isVisible).findFirst().get().getText());
		viewer.applyEditorValue();
		assertEquals(-1, unset.count);
	}

	@Test
	public void rowMenuAddsAfterTheSelection() {
		TableViewer viewer = new TableViewer(shell, SWT.FULL_SELECTION);
		List<String> rows = new ArrayList<>(Arrays.asList("r0", "r1", "r2"));
		int[] addedAt = { -2 };
		// The row manager records the index addRow receives and inserts the new row there.
		CBTableConfigurer.configure(viewer, new IRowManager<String>() {
			@Override
			public String addRow(String content, int index) {
				addedAt[0] = index;
				rows.add(index, "new");
				viewer.refresh();
				return "new";
			}

			@Override
			public String dupRow(int index) {
				return null;
			}

			@Override
			public void removeRow(int index) {}

			@Override
			public int indexOf(Object element) {
				return rows.indexOf(element);
			}

			@Override
			public String editRow(int index) {
				return null;
			}

			@Override
			public String getRowLabel() {
				return "row";
			}
		}, new CBTableColumn<String, String>(String.class, "Name", 100) {
			@Override
			public String getValue(String r, int col) {
				return r;
			}
		});
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setInput(rows);
		viewer.getTable().setSelection(2);
		org.eclipse.swt.widgets.Menu menu = viewer.getTable().getMenu();
		// The menu gets a Show event, as a real popup would, before its first item (add) is
		// selected.
		send(menu, SWT.Show);
		org.eclipse.swt.widgets.MenuItem add = menu.getItem(0);
		select(add);
		// With row 2 selected, the new row goes in at index 3, just after the selection.
		assertEquals(3, addedAt[0]);
	}

	@Test
	public void resizableColumnsScaleInProportion() {
		TableViewer viewer = new TableViewer(shell, SWT.NONE);
		Table table = viewer.getTable();
		new TableColumn(table, SWT.NONE).setWidth(100);
		new TableColumn(table, SWT.NONE).setWidth(200);
		new CBColumnResizer(viewer);
		// The border width is added on both sides so the table's inner width is 500.
		table.setSize(500 + table.getBorderWidth() * 2, 100);
		int[] widths = CBTableConfigurer.getColumnWidths(viewer);
		// Columns of 100 and 200 keep their 1:2 ratio and fill the 500: about 167 and 333, within
		// 2 pixels in total and 0.05 in ratio.
		assertEquals(500, Math.abs(widths[0]) + Math.abs(widths[1]), 2);
		assertEquals(2.0, Math.abs(widths[1]) / (double) Math.abs(widths[0]), 0.05);
	}
}
