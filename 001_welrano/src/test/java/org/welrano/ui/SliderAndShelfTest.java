/*
 * Checks the popup slider attached to a numeric field or table cell, and PShelf with saved open
 * states. openSlider focuses a field, flushes events and looks for a CBSlider in a visible shell.
 * The slider tests write values through the slider and read them back from the field or the
 * column's setter. click lays out a shelf and presses on an item's title by scanning for the pixel
 * row that getItem maps to it.
 */
package org.welrano.ui;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.welrano.SWTTestCase;
import org.welrano.caf.Flags;
import org.welrano.ui.pshelf.PShelf;
import org.welrano.ui.pshelf.PShelfItem;
import org.welrano.ui.pshelf.PShelfState;

/**
 * Popup slider under a numeric field, PShelf and PShelfState.
 */
public class SliderAndShelfTest extends SWTTestCase {

	/**
	 * Focus-in opens the popup; after flushing, returns the first live CBSlider that is a direct
	 * child of a visible shell, or null.
	 */
	static CBSlider openSlider(Text text) {
		text.notifyListeners(SWT.FocusIn, new Event());
		flush();
		for (Shell s : display.getShells())
			for (org.eclipse.swt.widgets.Control c : s.getChildren())
				if (c instanceof CBSlider && !c.isDisposed() && s.isVisible())
					return (CBSlider) c;
		return null;
	}

	@Test
	public void sliderWritesTheFieldAndForwardsDefaultSelection() {
		Text text = new Text(shell, SWT.BORDER);
		text.setText("5.0");
		shell.open();
		CBPopupSlider.attach(text, 0, 10);
		List<Integer> details = new ArrayList<>();
		text.addListener(SWT.DefaultSelection, e -> details.add(e.detail));
		CBSlider slider = openSlider(text);
		assertNotNull(slider);
		// The slider starts at the field's parsed value, 5.0.
		assertEquals(5, slider.getValue(), 0);
		assertVisible(slider.getBackgroundImage());
		assertVisible(CBSlider.KNOB);
		slider.setValue(new Event(), 7.3);
		assertEquals("7.3", text.getText());
		slider.setValue(new Event(), 20);
		// 20 lies above the maximum of 10, so the field gets the clamped "10.0".
		assertEquals("10.0", text.getText());
		// Each of the two setValue calls forwards one DefaultSelection event to the field.
		assertEquals(2, details.size());
	}

	@Test
	public void sliderOnAnIntegerColumnWritesIntegers() {
		TableViewer viewer = new TableViewer(shell, SWT.FULL_SELECTION);
		List<Integer> written = new ArrayList<>();
		int[] value = { 12 };
		Flags flags = new Flags(Flags.Flag.INTEGER);
		// Fixed bounds 0 to 100 give the integer column its slider range.
		flags.set(Flags.Flag.FIXED_MINIMUM, 0.0);
		flags.set(Flags.Flag.FIXED_MAXIMUM, 100.0);
		CBTableConfigurer.configure(viewer, new CBTableColumn<Object, Integer>(Integer.class, "Count", 60, flags) {
			@Override
			public Integer getValue(Object r, int col) {
				return value[0];
			}

			@Override
			public void setValue(Object r, int col, Integer v, boolean forceUpdate) {
				written.add(v);
				value[0] = v;
			}
		});
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		Object row = "row";
		viewer.setInput(Arrays.asList(row));
		shell.open();
		viewer.getTable().setSelection(0);
		viewer.editElement(row, 0);
		// editElement opens the cell editor; the visible Text inside the table is that editor.
		Text editor = find(viewer.getTable(), Text.class).stream().filter(Text::isVisible).findFirst().get();
		CBSlider slider = openSlider(editor);
		assertNotNull(slider);
		slider.setValue(new Event(), 13);
		// The integer column receives 13 once, as an Integer.
		assertEquals(Arrays.asList(13), written);
	}

	@Test
	public void singleShelfKeepsOneItemOpen() {
		PShelf shelf = new PShelf(shell, SWT.NONE);
		PShelfItem first = new PShelfItem(shelf, SWT.NONE);
		first.setText("First");
		PShelfItem second = new PShelfItem(shelf, SWT.NONE);
		second.setText("Second");
		List<Object> expanded = new ArrayList<>();
		shelf.addExpandListener(new org.eclipse.swt.events.ExpandAdapter() {
			@Override
			public void itemExpanded(org.eclipse.swt.events.ExpandEvent e) {
				expanded.add(e.item);
			}
		});
		shelf.openItem(first);
		shelf.openItem(second);
		assertTrue(shelf.isOpen(second));
		// The shelf lacks SWT.MULTI, so opening the second item closes the first.
		assertFalse(shelf.isOpen(first));
		assertTrue(expanded.contains(second));
		boolean[] released = { false };
		first.addDisposeListener(e -> released[0] = true);
		first.dispose();
		assertTrue(released[0]);
	}

	@Test(expected = IllegalArgumentException.class)
	public void shelfItemIndexOutOfRange() {
		// Index 5 is outside the empty shelf and must throw.
		new PShelfItem(new PShelf(shell, SWT.NONE), SWT.NONE, 5);
	}

	@Test
	public void shelfStateRestoresTheOpenItems() {
		PShelf a = shelf(shell);
		PShelfState.setPShelfState(a, "props");
		click(a, a.getItems()[1]);
		assertTrue(a.isOpen(a.getItems()[1]));
		a.dispose();
		PShelf b = shelf(shell);
		PShelfState.setPShelfState(b, "props");
		// The state saved under "props" wins over the empty BitSet passed in.
		PShelfState.restore(b, new BitSet());
		assertTrue(b.isOpen(b.getItems()[1]));
		PShelf c = shelf(shell);
		PShelfState.restore(c, null);
		// Without a key, a null state leaves every item closed.
		assertFalse(c.isOpen(c.getItems()[0]) || c.isOpen(c.getItems()[1]));
	}

	/** Presses and releases the mouse on the item's title. */
	static void click(PShelf shelf, PShelfItem item) {
		// The shell is opened and sized so titles get real bounds before the scan.
		shell(shelf).setSize(300, 400);
		shell(shelf).open();
		shelf.setSize(300, 400);
		flush();
		org.eclipse.swt.widgets.Control canvas = shelf.getContent();
		// Walks down the x = 1 column until getItem maps a pixel row to the item, then sends
		// button-1 down and up there; no match fails the test.
		for (int y = 0; y < canvas.getSize().y; y++) {
			if (shelf.getItem(new org.eclipse.swt.graphics.Point(1, y)) == item) {
				Event e = new Event();
				e.x = 1;
				e.y = y;
				e.button = 1;
				canvas.notifyListeners(SWT.MouseDown, e);
				canvas.notifyListeners(SWT.MouseUp, e);
				return;
			}
		}
		fail("no title");
	}

	static Shell shell(PShelf shelf) {
		return shelf.getShell();
	}

	static PShelf shelf(Shell parent) {
		// SWT.MULTI with three items, so several items may stay open at once.
		PShelf shelf = new PShelf(parent, SWT.MULTI);
		for (int i = 0; i < 3; i++)
			new PShelfItem(shelf, SWT.NONE).setText("item " + i);
		return shelf;
	}
}
