/*
 * Checks the library's custom controls on the shared shell, using synthetic mouse and focus
 * events. Covered are image and close buttons, factory toggle buttons and their icons,
 * ToggleLabel, EnumToolBar, EditableList, the ResolutionUI presets, the anchor picker and its box
 * maths, LayoutSwitcher, SelectAllOnFocus and FloatingToolbar. The mouse and count helpers fire
 * events and count Selection events for the tests.
 */
package org.welrano.ui;

import static org.junit.Assert.*;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.Test;
import org.welrano.SWTTestCase;

/**
 * Buttons and bars, EditableList, ResolutionUI, anchor picker, layout switcher and
 * select-all, FloatingToolbar.
 */
public class ControlsTest extends SWTTestCase {

	public enum Abc {
		A, B, C
	}

	/**
	 * Fires a synthetic event of the given type for button 1 at x, y.
	 */
	static void mouse(Widget w, int type, int x, int y) {
		Event e = new Event();
		e.type = type;
		e.button = 1;
		e.x = x;
		e.y = y;
		w.notifyListeners(type, e);
	}

	/**
	 * The returned array is incremented by a Selection listener, so the caller reads the count
	 * after firing events.
	 */
	static int[] count(Widget w) {
		int[] n = { 0 };
		w.addListener(SWT.Selection, e -> n[0]++);
		return n;
	}

	@Test
	public void imageAndCloseButtonsFireOnlyOnReleaseInside() {
		ImageButton image = new ImageButton(shell, SWT.NONE);
		image.setImage(new Image(display, 64, 64));
		image.setHoverColor(display.getSystemColor(SWT.COLOR_RED));
		image.setSize(64, 64);
		CloseButton close = new CloseButton(shell, SWT.NONE);
		close.setSize(22, 22);
		for (org.eclipse.swt.widgets.Canvas button : new org.eclipse.swt.widgets.Canvas[] { image, close }) {
			int[] n = count(button);
			// A release at x = 500 lies outside both buttons (64 and 22 wide) and fires nothing; a
			// press and release at 5, 5 fires exactly one Selection.
			mouse(button, SWT.MouseEnter, 5, 5);
			mouse(button, SWT.MouseDown, 5, 5);
			mouse(button, SWT.MouseUp, 500, 5);
			assertEquals(0, n[0]);
			mouse(button, SWT.MouseEnter, 5, 5);
			mouse(button, SWT.MouseDown, 5, 5);
			mouse(button, SWT.MouseUp, 5, 5);
			assertEquals(1, n[0]);
		}
		ImageButton plain = new ImageButton(shell, SWT.NONE);
		plain.setText("x");
		plain.setTextBgColor(display.getSystemColor(SWT.COLOR_BLUE));
		plain.setSize(64, 64);
		// Paints a text-only button with a background colour into an offscreen image; the test
		// only requires that this does not throw.
		Image drawn = new Image(display, 64, 64);
		Event paint = new Event();
		paint.gc = new GC(drawn);
		plain.notifyListeners(SWT.Paint, paint);
		paint.gc.dispose();
		try {
			// A null listener is refused with IllegalArgumentException.
			close.addSelectionListener(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void factoryToggleAndToggleLabel() {
		Button lock = ButtonFactory.createButton(shell, ButtonFactory.ButtonType.BOOLEAN_LOCK);
		assertTrue((lock.getStyle() & SWT.TOGGLE) != 0);
		ImageButtonListener painter = (ImageButtonListener) ((org.eclipse.swt.widgets.TypedListener) lock.getListeners(SWT.Paint)[0]).getEventListener();
		// A selected lock toggle draws the lock-on icon; disabled and hovered, it draws the
		// disabled variant.
		lock.setSelection(true);
		assertSame(org.welrano.swt.ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-lock-on.svg"), painter.getImageToDraw());
		lock.setEnabled(false);
		painter.mouseEnter(null);
		assertSame(org.welrano.swt.ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-lock-on-disabled.svg"), painter.getImageToDraw());
		ToggleLabel label = new ToggleLabel(shell, SWT.NONE);
		label.setText("Details");
		label.setSize(100, 20);
		// One press and release flips the expanded state, and computeSize keeps a width hint of
		// 100.
		boolean before = label.isExpanded();
		mouse(label, SWT.MouseDown, 2, 2);
		mouse(label, SWT.MouseUp, 2, 2);
		assertNotEquals(before, label.isExpanded());
		assertEquals(100, label.computeSize(100, SWT.DEFAULT).x);
	}

	/**
	 * Values A, B and C, labelled by name; value e is enabled when enabled[e.ordinal()] is true,
	 * so callers pass three flags.
	 */
	static EnumToolBar<Abc> toolbar(Composite parent, boolean... enabled) {
		return new EnumToolBar<>(new EnumToolBar.EnumProvider<Abc>() {
			@Override
			public Image getImage(Abc e) {
				return null;
			}

			@Override
			public String getLabel(Abc e) {
				return e.name();
			}

			@Override
			public boolean isEnabled(Abc e) {
				return enabled[e.ordinal()];
			}

			@Override
			public Abc[] getValues() {
				return Abc.values();
			}
		}, parent, SWT.NONE);
	}

	@Test
	public void enumToolBarSkipsDisabledValues() {
		EnumToolBar<Abc> bar = toolbar(shell, true, false, true);
		// Selecting the disabled B leaves the selection at 0; selecting item C through its tool
		// item moves it to 2.
		bar.setSelected(1);
		assertEquals(Integer.valueOf(0), bar.getSelected());
		ToolItem c = find(shell, ToolBar.class).get(0).getItem(2);
		c.setSelection(true);
		select(c);
		assertEquals(Integer.valueOf(2), bar.getSelected());
	}

	@Test(expected = IllegalStateException.class)
	public void enumToolBarWithAllDisabled() {
		// With every value disabled, setSelected throws IllegalStateException.
		toolbar(shell, false, false, false).setSelected(0);
	}

	@Test
	public void editableListAddsAfterTheSelectionOnce() {
		EditableList list = new EditableList(shell, SWT.NONE);
		Text text = find(list, Text.class).get(0);
		List<Button> buttons = find(list, Button.class);
		// The add button is the last Button in the list.
		Button add = buttons.get(buttons.size() - 1);
		text.setText("a");
		select(add);
		assertArrayEquals(new String[] { "a" }, list.getItems());
		assertEquals(0, list.getSelectionIndex());
		text.setText("b");
		select(add);
		assertArrayEquals(new String[] { "a", "b" }, list.getItems());
		// Text that is already an item disables the add button.
		text.setText("a");
		assertFalse(add.getEnabled());
	}

	@Test
	public void resolutionPresetFollowsTheAspect() {
		// A 1600x900 start gives a 16:9 aspect. Preset 2 gives 2048 by 2048 * 9 / 16 = 1152, and
		// the spinner is disabled. setResolution(5, 5) gives 1024 by 576, still 16:9.
		ResolutionUI ui = new ResolutionUI(new int[] { 1600, 900 }, 16, 8192);
		ui.createControl(shell, null);
		org.eclipse.swt.widgets.Combo presets = find(shell, org.eclipse.swt.widgets.Combo.class).get(0);
		presets.select(2);
		select(presets);
		assertEquals(2048, ui.getResolutionU());
		assertEquals(1152, ui.getResolutionV());
		assertFalse(find(shell, Spinner.class).get(0).getEnabled());
		ui.setResolution(5, 5);
		assertEquals(1024, ui.getResolutionU());
		assertEquals(576, ui.getResolutionV());
	}

	@Test
	public void anchorPickerAndBoxMaths() {
		Label label = WidgetFactory.location(shell, SWT.NONE);
		// A press at 7, 7 picks CENTER and one at 12, 0 picks NORTH_EAST.
		mouse(label, SWT.MouseDown, 7, 7);
		assertEquals(WidgetFactory.Location.CENTER, WidgetFactory.Location.getLocation(label));
		mouse(label, SWT.MouseDown, 12, 0);
		assertEquals(WidgetFactory.Location.NORTH_EAST, WidgetFactory.Location.getLocation(label));
		for (WidgetFactory.Location location : WidgetFactory.Location.values())
			assertVisible(location.getImage());
		label.setEnabled(false);
		assertVisible(WidgetFactory.getLabelImage(label));
		// The output fits 10 ± 4 / 2 and 20 ± 6 / 2, giving 8, 12, 17 and 23.
		assertArrayEquals(new double[] { 8, 12, 17, 23 }, WidgetFactory.Location.toMinMax(new double[] { 10, 20, 4, 6, 8 }), 0);
		// 42 matches no location and gives null.
		assertNull(WidgetFactory.Location.getLocation(42));
	}

	@Test
	public void layoutSwitcherAndSelectAll() {
		Composite parent = new Composite(shell, SWT.NONE);
		Composite content = new Composite(parent, SWT.NONE);
		GridData small = new GridData(), large = new GridData();
		// A parent 300 wide gets the small layout data and one 500 wide gets the large, on either
		// side of the 400 passed in.
		new LayoutSwitcher(content, small, 400, 100, large);
		parent.setSize(300, 200);
		assertSame(small, content.getLayoutData());
		parent.setSize(500, 200);
		assertSame(large, content.getLayoutData());

		Text text = new Text(shell, SWT.BORDER);
		text.setText("hello");
		SelectAllOnFocus.install(text);
		// Installing on a Button is accepted without error. The selection is made after flush runs
		// pending events, and then covers the whole text.
		SelectAllOnFocus.install(new Button(shell, SWT.PUSH));
		text.notifyListeners(SWT.FocusIn, new Event());
		flush();
		assertEquals("hello", text.getSelectionText());
	}

	@Test
	public void floatingToolbarShowsOnFocusAndFollows() {
		shell.setBounds(100, 100, 400, 300);
		shell.open();
		Composite parent = new Composite(shell, SWT.NONE);
		parent.setBounds(20, 20, 200, 100);
		// The toolbar shell shows when the parent gains focus. After the main shell moves 50 to
		// the right and a Move event is sent, the toolbar follows by 50, within 1 pixel.
		FloatingToolbar floating = new FloatingToolbar(null, parent);
		org.eclipse.swt.widgets.Shell tools = floating.getShell();
		new ToolItem(new ToolBar(tools, SWT.NONE), SWT.PUSH).setText("T");
		floating.init(find(tools, ToolBar.class).get(0));
		parent.notifyListeners(SWT.FocusIn, new Event());
		assertTrue(tools.isVisible());
		org.eclipse.swt.graphics.Point before = tools.getLocation();
		shell.setLocation(150, 100);
		shell.notifyListeners(SWT.Move, new Event());
		assertEquals(before.x + 50, tools.getLocation().x, 1);
	}
}
