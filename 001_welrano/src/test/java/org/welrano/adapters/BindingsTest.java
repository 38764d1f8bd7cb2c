/*
 * Drives each single-value adapter through real SWT widgets on the test shell. A widget change
 * must reach the model field, a change through the adapter must reach the widget, and rejected
 * input must leave the field unchanged. Model supplies one annotated field per adapter type, and
 * adapter() fetches the adapter bound to a field by name. Several tests undo through the workbench
 * operation history with the model's undo context and check that an undo restores the value from
 * before the commit. Events are sent synthetically with the base class helpers, so no user input
 * is needed.
 */
package org.welrano.adapters;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.welrano.SWTTestCase;
import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.AdaptableField;
import org.welrano.caf.Flags;
import org.welrano.caf.IAccessProxy;
import org.welrano.caf.IFixedListListener;
import org.welrano.caf.IFixedListProvider;
import org.welrano.operations.OperationManager;
import org.welrano.ui.ComboWrapper;
import org.welrano.ui.ResolutionUI;
import org.welrano.ui.WidgetFactory;
import org.welrano.ui.WorkbenchUtilities;

/**
 * The single-type bindings: boolean, numbers, string, enum, RGB, rectangle,
 * boolean group, access proxy.
 */
public class BindingsTest extends SWTTestCase {

	/**
	 * Initial values are chosen so that each test can see a change. on and off both start true. As
	 * the rectangle test reads box, it holds two leading values, a width 2, a linked size 3 and an
	 * anchor index 0.
	 */
	public static class Model extends AdaptableHelper {
		@AdaptableField(name = "on")
		public boolean on = true;
		@AdaptableField(name = "off")
		public boolean off = true;
		@AdaptableField(name = "ratio")
		public double ratio = .5;
		@AdaptableField(name = "hours", flags = Flags.Flag.TIME)
		public float hours = 2.75f;
		@AdaptableField(name = "title")
		public String title = "t";
		@AdaptableField(name = "mode")
		public PanelTest.Mode mode = PanelTest.Mode.A;
		@AdaptableField(name = "color")
		public RGB color = new RGB(255, 0, 0);
		@AdaptableField(name = "box", flags = Flags.Flag.RECTANGLE)
		public double[] box = { 0, 0, 2, 3, 0 };
	}

	/**
	 * Unchecked cast to whatever adapter type the caller assigns to; a wrong target type fails
	 * with ClassCastException at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	static <A> A adapter(Model m, String field) {
		return (A) m.getFieldInfo(field).getAdapter();
	}

	@Test
	public void booleanFollowsCheckBoxBothWays() {
		Model m = new Model();
		Button check = new Button(shell, SWT.CHECK);
		BooleanAdapter on = adapter(m, "on");
		// Registering copies the current field value into the widget, so the check box starts
		// selected.
		on.register(check);
		assertTrue(check.getSelection());
		check.setSelection(false);
		// setSelection alone fires no listener; the synthetic Selection event makes the adapter
		// read the box.
		select(check);
		assertFalse(m.on);
		on.set(true);
		assertTrue(check.getSelection());
		// A read-only combo shows the boolean as its label from CBTableColumn.BOOLEAN_LABELS.
		Combo combo = new Combo(shell, SWT.READ_ONLY);
		on.register(combo);
		assertEquals(org.welrano.ui.CBTableColumn.BOOLEAN_LABELS.get(true), combo.getText());
	}

	@Test
	public void numberTextValidatesInput() {
		Model m = new Model();
		Text text = new Text(shell, SWT.BORDER);
		DoubleAdapter ratio = adapter(m, "ratio");
		ratio.register(text);
		assertEquals("0.5", text.getText());
		text.setText("0.75");
		enter(text);
		assertEquals(0.75, m.ratio, 0);
		// Unparsable and empty text are both refused on Enter and leave the field at 0.75.
		for (String bad : new String[] { "abc", "" }) {
			text.setText(bad);
			enter(text);
			assertEquals(0.75, m.ratio, 0);
		}
		Text shown = new Text(shell, SWT.BORDER);
		Text bounded = new Text(shell, SWT.BORDER);
		shown.setText("0.75");
		bounded.setText("0.75");
		ratio.register(shown);
		// Committing 0.25 in one text updates every registered text, including this one bounded to
		// 0 and 1.
		ratio.register(bounded, 0, 1);
		shown.setText("0.25");
		enter(shown);
		assertEquals(0.25, m.ratio, 0);
		assertEquals("0.25", bounded.getText());
		PanelTest.Demo demo = new PanelTest.Demo();
		Combo combo = new Combo(shell, SWT.READ_ONLY);
		combo.setItems("3", "4");
		((IntegerAdapter) demo.getFieldInfo("count").getAdapter()).register(combo);
		combo.select(1);
		// The event carries a mouse-button state mask, as a pick by mouse would; the chosen item
		// text 4 becomes the count.
		Event pick = new Event();
		pick.stateMask = SWT.BUTTON1;
		combo.notifyListeners(SWT.Selection, pick);
		assertEquals(4, demo.count);
		// An editable combo with non-numeric text on Enter leaves count at 4.
		Combo typed = new Combo(shell, SWT.NONE);
		((IntegerAdapter) demo.getFieldInfo("count").getAdapter()).register(typed);
		typed.setText("x");
		typed.notifyListeners(SWT.DefaultSelection, new Event());
		assertEquals(4, demo.count);
	}

	@Test
	public void scaleMapsOntoTheRange() {
		Model m = new Model();
		m.ratio = .25;
		Scale scale = new Scale(shell, SWT.HORIZONTAL);
		scale.setMaximum(100);
		DoubleAdapter ratio = adapter(m, "ratio");
		// With the range 0 to 1 mapped onto the scale's 0 to 100, the value 0.25 shows as 25 and
		// selection 50 maps back to 0.5.
		ratio.register(scale, 0, 1);
		assertEquals(25, scale.getSelection());
		scale.setSelection(50);
		select(scale);
		assertEquals(.5, m.ratio, 1e-9);
	}

	@Test
	public void dateTimeShowsFractionalHours() {
		Model m = new Model();
		DateTime time = new DateTime(shell, SWT.TIME);
		FloatAdapter hours = adapter(m, "hours");
		// With the TIME flag the float counts hours: 2.75 shows as 2:45, and 1:30 reads back as
		// 1.5.
		hours.register(time);
		assertEquals(2, time.getHours());
		assertEquals(45, time.getMinutes());
		time.setTime(1, 30, 0);
		select(time);
		assertEquals(1.5f, m.hours, 1e-6);
	}

	@Test
	public void actionEnabledOnlyInsideTheRange() {
		Model m = new Model();
		Action action = new Action("a") {};
		DoubleAdapter ratio = adapter(m, "ratio");
		// RangeEnable(0, 10) enables the action for 5 but not for 10, so the upper bound lies
		// outside the range.
		ratio.register(action, new NumberAdapter.RangeEnable<Double>(0, 10));
		ratio.set(10.0);
		assertFalse(action.isEnabled());
		ratio.set(5.0);
		assertTrue(action.isEnabled());
	}

	@Test
	public void stringTextCommitsOnEnterOnly() {
		Model m = new Model();
		Text text = new Text(shell, SWT.BORDER);
		StringAdapter title = adapter(m, "title");
		title.register(text);
		// Typing alone leaves the field unchanged; only the DefaultSelection event commits.
		text.setText("x");
		assertEquals("t", m.title);
		enter(text);
		assertEquals("x", m.title);
		// Setting null through the adapter shows as empty text.
		title.set(null);
		assertEquals("", text.getText());
	}

	@Test
	public void enumComboSelectsTheConstant() {
		Model m = new Model();
		ComboWrapper wrapper = ComboWrapper.createCBCombo(shell, SWT.READ_ONLY, false);
		Combo combo = (Combo) wrapper.getControl();
		EnumAdapter<PanelTest.Mode> mode = adapter(m, "mode");
		// The combo items are the enum's string values, so index 1 is constant B.
		combo.setItems(mode.stringValues());
		mode.register(wrapper);
		combo.select(1);
		select(combo);
		assertEquals(PanelTest.Mode.B, m.mode);
		// trySet takes the constant's name; an unknown name leaves the field unchanged.
		mode.trySet("A");
		assertEquals(PanelTest.Mode.A, m.mode);
		mode.trySet("nope");
		assertEquals(PanelTest.Mode.A, m.mode);

		// A model value of f2 makes the combo select f2's position in the fixed list, index 1.
		Object[] choice = { "f2" };
		ObjectAdapter object = new ObjectAdapter() {
			@Override
			protected Object getFromModel() {
				return choice[0];
			}
		};
		ComboWrapper objects = ComboWrapper.createCBCombo(shell, SWT.READ_ONLY, false);
		objects.setItems(new String[] { "f1", "f2" });
		object.register(objects, new IFixedListProvider() {
			@Override
			public String[] getLabels() {
				return new String[] { "f1", "f2" };
			}

			@Override
			public Object[] getItems() {
				return getLabels();
			}

			@Override
			public void addListener(IFixedListListener l) {}

			@Override
			public void removeListener(IFixedListListener l) {}
		});
		assertEquals(1, objects.getSelectionIndex());
	}

	@Test
	public void rgbHexText() throws Exception {
		Model m = new Model();
		Text text = new Text(shell, SWT.BORDER);
		RGBAdapter color = adapter(m, "color");
		color.register(text);
		text.setText("#00ff00");
		enter(text);
		assertEquals(new RGB(0, 255, 0), m.color);
		// A hex string too short for a colour is refused, and the field stays green.
		text.setText("#12");
		enter(text);
		assertEquals(new RGB(0, 255, 0), m.color);
		Text red = new Text(shell, SWT.BORDER);
		m.color = new RGB(255, 0, 0);
		// A component text shows red as a fraction of 255 with three decimals, so 255 gives 1.000.
		color.register(red, RGBAdapter.Component.RED);
		assertEquals("1.000", red.getText());
		m.color = new RGB(10, 20, 30);
		// Committing 1 sets red to 255 and keeps green and blue.
		red.setText("1");
		enter(red);
		assertEquals(new RGB(255, 20, 30), m.color);
		// Undo restores the colour from before that commit, 10, 20, 30.
		WorkbenchUtilities.getOperationHistory().undo(OperationManager.getUndoContext(m), null, null);
		assertEquals(new RGB(10, 20, 30), m.color);
		// 127/255 is 0.498 to three decimals; committing that text unchanged gives 0.498*255 =
		// 126.99, which rounds back to 127.
		color.set(new RGB(127, 20, 30));
		assertEquals("0.498", red.getText());
		enter(red);
		assertEquals(new RGB(127, 20, 30), m.color);
	}

	@Test
	public void rectangleScalesTheLinkedSize() throws Exception {
		Model m = new Model();
		org.eclipse.core.commands.operations.IUndoContext ctx = OperationManager.getUndoContext(m);
		// Builds the bounds editor for box on the shell; the first text found is the width.
		ObjectAdapterFactory.createBoundsUI(shell, "box", m, 3, 100, null);
		Text width = find(shell, Text.class).get(0);
		assertEquals("2.000", width.getText());
		// Width 2 to 4 doubles the linked value from 3 to 6, keeping the ratio; the edit is
		// wrapped in focus events as a user edit would be.
		send(width, SWT.FocusIn);
		width.setText("4");
		enter(width);
		send(width, SWT.FocusOut);
		assertArrayEquals(new double[] { 0, 0, 4, 6, 0 }, m.box, 0);
		WorkbenchUtilities.getOperationHistory().undo(ctx, null, null);
		assertArrayEquals(new double[] { 0, 0, 2, 3, 0 }, m.box, 0);
		// The anchor is the first label that carries an image from WidgetFactory.
		Label anchor = find(shell, Label.class).stream().filter(l -> WidgetFactory.getLabelImage(l) != null).findFirst().get();
		Event click = new Event();
		click.x = click.y = 12;
		// A click at 12,12 picks the south-east anchor, stored as its Location ordinal at index 4.
		anchor.notifyListeners(SWT.MouseDown, click);
		assertEquals(WidgetFactory.Location.SOUTH_EAST.ordinal(), m.box[4], 0);
		WorkbenchUtilities.getOperationHistory().undo(ctx, null, null);
		assertEquals(0, m.box[4], 0);
		((DoubleArrayAdapter) adapter(m, "box")).set(new double[] { 0, 0, 0, 3, 0 });
		// From width 0 the ratio is undefined; the test expects the linked value to take the new
		// width, giving 4 and 4.
		width.setText("4");
		enter(width);
		assertArrayEquals(new double[] { 0, 0, 4, 4, 0 }, m.box, 0);
	}

	@Test
	public void resolutionFollowsTheEditorAndTheModel() throws Exception {
		int[][] res = { { 1600, 900 } };
		IntegerArrayAdapter adapter = new IntegerArrayAdapter() {
			@Override
			protected int[] getFromModel() {
				return res[0];
			}

			@Override
			protected void setModelTo(int[] value) {
				res[0] = value;
			}
		};
		// The undo context for a null model, which the undo calls below use.
		org.eclipse.core.commands.operations.IUndoContext ctx = OperationManager.getUndoContext(null);
		ResolutionUI ui = new ResolutionUI(new int[] { 1600, 900 }, 16, 8192);
		ui.createControl(shell, null);
		adapter.registerResolution(ui);
		Combo presets = find(shell, Combo.class).get(0);
		// Preset index 2 sets 2048 by 1152.
		presets.select(2);
		select(presets);
		assertArrayEquals(new int[] { 2048, 1152 }, res[0]);
		WorkbenchUtilities.getOperationHistory().undo(ctx, null, null);
		assertArrayEquals(new int[] { 1600, 900 }, res[0]);
		// After the last preset, the spinner takes two steps. One undo goes back to 1700 by 956,
		// the state after the first step, so each step is its own operation. 956 keeps the ratio:
		// 1700*900/1600 = 956.25.
		presets.select(presets.getItemCount() - 1);
		select(presets);
		Spinner u = find(shell, Spinner.class).get(0);
		u.setSelection(1700);
		u.setSelection(1800);
		WorkbenchUtilities.getOperationHistory().undo(ctx, null, null);
		assertArrayEquals(new int[] { 1700, 956 }, res[0]);
		// adapter.set pushes the model value into the editor.
		adapter.set(new int[] { 640, 360 });
		assertEquals(640, ui.getResolutionU());
	}

	@Test
	public void exclusiveBooleanGroup() {
		Model m = new Model();
		Button check = new Button(shell, SWT.CHECK);
		((BooleanAdapter) adapter(m, "off")).register(check);
		// Constructing the constraint applies updateState at once. on stays true, and off becomes
		// false because on is set. enabled[1] is left false, and the assertion expects off's check
		// box to be disabled.
		new BooleanGroupConstraint(m, "on", "off") {
			@Override
			protected void updateState(boolean[] input, boolean[] out, boolean[] enabled) {
				out[0] = input[0];
				out[1] = input[1] && !input[0];
				enabled[0] = true;
			}
		};
		assertTrue(m.on);
		assertFalse(m.off);
		assertFalse(check.getEnabled());
	}

	@Test(expected = IllegalArgumentException.class)
	public void booleanGroupRefusesOtherFields() {
		// A field that is not boolean, such as title, makes the constructor throw
		// IllegalArgumentException.
		new BooleanGroupConstraint(new Model(), "title") {
			@Override
			protected void updateState(boolean[] input, boolean[] out, boolean[] enabled) {}
		};
	}

	@Test
	public void multiProxyReadsAndWritesTheKey() {
		Map<String, Object> values = new HashMap<>();
		IAccessProxy proxy = new IAccessProxy() {
			@Override
			public Object getValue(String key) {
				return values.get(key);
			}

			@Override
			public void setValue(String key, Object value) {
				values.put(key, value);
			}
		};
		IntegerAdapter count = (IntegerAdapter) new PanelTest.Demo().getFieldInfo("count").getAdapter();
		// A multi proxy writes through IAccessProxy under its key, here 3 under x.
		count.createMultiProxy("x", proxy).set(3);
		assertEquals(3, values.get("x"));
		// A value under b that is not a boolean makes the proxy's get return null, which the check
		// box shows as grayed.
		values.put("b", "no boolean");
		AbstractAdapter<Boolean> differing = ((BooleanAdapter) adapter(new Model(), "on")).createMultiProxy("b", proxy);
		assertNull(differing.get());
		Button check = new Button(shell, SWT.CHECK);
		((BooleanAdapter) differing).register(check);
		assertTrue(check.getGrayed());
		Text text = new Text(shell, SWT.BORDER);
		shell.open();
		((StringAdapter) ((StringAdapter) adapter(new Model(), "title")).createMultiProxy("s", proxy)).register(text);
		// The decoration is read from the text's data under the ControlDecorations class name. It
		// is visible while nothing is stored under s and hidden once x is committed.
		org.eclipse.jface.fieldassist.ControlDecoration mark = (org.eclipse.jface.fieldassist.ControlDecoration) text.getData(org.welrano.caf.ControlDecorations.class.getName());
		assertTrue(mark.isVisible());
		text.setText("x");
		enter(text);
		assertEquals("x", values.get("s"));
		assertFalse(mark.isVisible());
	}
}
