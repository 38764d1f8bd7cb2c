/*
 * Checks the property panel built from the annotated Demo model. Each widget must write its field
 * and follow model updates, field infos must be sorted and typed, and a single editor or adapter
 * binds one field. A handler button must receive its field id, and a panel edit must go through
 * the undo history. Demo and Mode also serve as a fixture for the adapter and operations tests.
 */
package org.welrano.adapters;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;
import org.junit.Test;
import org.welrano.SWTTestCase;
import org.welrano.caf.AdaptableField;
import org.welrano.caf.FieldInfo;
import org.welrano.caf.Flags;
import org.welrano.caf.IAdaptableObject;
import org.welrano.caf.ISelectionHandler;
import org.welrano.operations.OperationManager;
import org.welrano.ui.ImageButtonListener;
import org.welrano.ui.WorkbenchUtilities;

/**
 * Property panel, single editors and adapters, handler buttons, undo of a panel edit.
 */
public class PanelTest extends SWTTestCase {

	public enum Mode {
		A, B
	}

	/**
	 * One annotated field each of int, double, boolean, enum and String; count's min and max give
	 * the spinner its limits. Other tests rely on count starting at 3, mode at A and title at "t".
	 */
	public static class Demo extends AdaptableHelper {
		@AdaptableField(name = "count", min = 0, max = 10)
		public int count = 3;
		@AdaptableField(name = "ratio")
		public double ratio = .5;
		@AdaptableField(name = "on")
		public boolean on = true;
		@AdaptableField(name = "mode")
		public Mode mode = Mode.A;
		@AdaptableField(name = "title")
		public String title = "t";
	}

	public static class Handler implements ISelectionHandler {
		/**
		 * Static so the test can read the id passed to the handler after the click; it keeps the
		 * last value between tests.
		 */
		static String field;

		@Override
		public void handleSelection(org.eclipse.swt.widgets.Control source, IAdaptableObject element, String fieldId) {
			field = fieldId;
		}

		@Override
		public String toString() {
			// The button is found by this text, "Go".
			return "Go";
		}
	}

	public static class WithButton extends AdaptableHelper {
		@AdaptableField(name = "title", button = Handler.class)
		public String title = "t";
	}

	@Test
	public void panelWritesTheModelAndFollowsIt() throws Exception {
		Demo demo = new Demo();
		ObjectAdapterFactory.createInputFields(shell, demo, null, true, false);
		Spinner spinner = find(shell, Spinner.class).get(0);
		assertEquals(10, spinner.getMaximum());
		assertEquals(3, spinner.getSelection());
		// Both Enter and a Selection event commit the spinner value: 7, then 8.
		spinner.setSelection(7);
		enter(spinner);
		assertEquals(7, demo.count);
		spinner.setSelection(8);
		select(spinner);
		assertEquals(8, demo.count);

		// ratio is the first Text in widget order and title the second; the double 0.5 is shown as
		// "0.5".
		Text ratio = find(shell, Text.class).get(0);
		assertEquals("0.5", ratio.getText());
		ratio.setText("0.75");
		enter(ratio);
		assertEquals(0.75, demo.ratio, 0);

		Combo mode = find(shell, Combo.class).get(0);
		mode.select(1);
		select(mode);
		assertEquals(Mode.B, demo.mode);

		// The boolean field is a toggle button drawn by an image painter; the image drawn changes
		// when the selection is cleared.
		Button on = find(shell, Button.class).stream().filter(b -> (b.getStyle() & SWT.TOGGLE) != 0).findFirst().get();
		Image checked = drawn(on);
		assertVisible(checked);
		on.setSelection(false);
		assertVisible(drawn(on));
		assertNotSame(checked, drawn(on));

		// A direct write to the model reaches the widget only after update() on that field's info.
		demo.title = "changed";
		demo.getFieldInfo("title").update();
		assertEquals("changed", find(shell, Text.class).get(1).getText());
	}

	/** The image that the button's image painter draws now. */
	static Image drawn(Button button) throws Exception {
		// Takes the first Paint listener, which must wrap an ImageButtonListener, and calls its
		// private getImageToDraw by reflection.
		Object painter = ((TypedListener) button.getListeners(SWT.Paint)[0]).getEventListener();
		Method method = ImageButtonListener.class.getDeclaredMethod("getImageToDraw");
		method.setAccessible(true);
		return (Image) method.invoke(painter);
	}

	@Test
	public void fieldInfosAreSortedAndTyped() {
		Demo demo = new Demo();
		FieldInfo[] infos = demo.getFieldInfos();
		// Five annotated fields give five infos, and their sort keys never decrease.
		assertEquals(5, infos.length);
		for (int i = 1; i < infos.length; i++)
			assertTrue(infos[i - 1].getSortKey().compareTo(infos[i].getSortKey()) <= 0);
		assertTrue(demo.getFieldInfo("count").getAdapter() instanceof IntegerAdapter);
		assertTrue(demo.getFieldInfo("mode").contains(Flags.Flag.FIXED_LIST));
		// An unknown name gives null rather than an exception.
		assertNull(demo.getFieldInfo("nope"));
		try {
			// An anonymous subclass has no no-arg constructor to clone through.
			new Demo() {
			}.clone();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void singleEditorAndAdapter() throws Exception {
		Demo demo = new Demo();
		Text text = (Text) ObjectAdapterFactory.createText(shell, "ratio", demo, 3, 110, null);
		assertEquals("0.5", text.getText());
		// The editor made by createText spans two grid columns.
		assertEquals(2, ((GridData) text.getLayoutData()).horizontalSpan);

		// An adapter on a public field reads and writes that field directly, so changes show both
		// ways without an update call.
		BooleanAdapter on = (BooleanAdapter) ObjectAdapterFactory.createAdapter(demo, Demo.class.getField("on"));
		on.set(false);
		assertFalse(demo.on);
		demo.on = true;
		assertTrue(on.get());
	}

	@Test(expected = IllegalArgumentException.class)
	public void getterWithArgumentIsRefused() throws Exception {
		// equals takes an argument, so it cannot serve as a getter and is refused with
		// IllegalArgumentException.
		ObjectAdapterFactory.createAdapter(new Demo(), Object.class.getMethod("equals", Object.class), null);
	}

	@Test
	public void handlerButtonGetsTheField() {
		WithButton obj = new WithButton();
		ObjectAdapterFactory.createInputFields(shell, obj, null, true, false);
		Button go = find(shell, Button.class).stream().filter(b -> "Go".equals(b.getText())).findFirst().get();
		select(go);
		assertEquals("title", Handler.field);
	}

	@Test
	public void panelEditIsUndoneAndRedone() throws Exception {
		Demo demo = new Demo();
		IUndoContext ctx = OperationManager.getUndoContext(demo);
		ObjectAdapterFactory.createInputFields(shell, demo, null, true, false);
		Text title = find(shell, Text.class).get(1);
		// Focus in, a text change, Enter and focus out make one edit; undo in the demo's context
		// restores both field and text, and redo applies the edit again.
		send(title, SWT.FocusIn);
		title.setText("new");
		enter(title);
		send(title, SWT.FocusOut);
		assertEquals("new", demo.title);
		WorkbenchUtilities.getOperationHistory().undo(ctx, null, null);
		assertEquals("t", demo.title);
		assertEquals("t", title.getText());
		WorkbenchUtilities.getOperationHistory().redo(ctx, null, null);
		assertEquals("new", demo.title);
		assertEquals(SWT.NONE, SWT.NONE);
	}
}
