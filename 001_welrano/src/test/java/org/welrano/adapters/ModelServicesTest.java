/*
 * Builds property panels and adapters on small annotated models and checks them through the shared
 * test shell. Path fields flag an empty save path and write typed text back. A list field adds and
 * removes table rows. A measurement-unit adapter follows menu, text and combo choices. Enabling
 * and preset storage round-trip through an in-memory store, and batched change notices reach a
 * unit once per event-loop turn.
 */
package org.welrano.adapters;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;
import org.junit.Test;
import org.welrano.SWTTestCase;
import org.welrano.caf.AdaptableField;
import org.welrano.caf.Flags;
import org.welrano.caf.IAdaptableObject;

/**
 * Path fields, lists in tables, measurement units, enabling and presets, batched
 * change notification.
 */
public class ModelServicesTest extends SWTTestCase {

	/**
	 * A save-file path and a directory path; the test expects the dir Text to come first among the
	 * panel's Text widgets.
	 */
	public static class Paths extends AdaptableHelper {
		@AdaptableField(name = "out", flags = Flags.Flag.FS_FILE_SAVE)
		public String out = "/tmp/a.txt";
		@AdaptableField(name = "dir", flags = Flags.Flag.FS_DIRECTORY)
		public String dir = "/tmp";
	}

	public static class Points extends AdaptableHelper {
		/**
		 * Each row is a double array shown in the two columns x and y through the row adapter.
		 */
		@AdaptableField(name = "pts", rowadapter = DoubleArrayRowAdapter.class, columns = { "x", "y" })
		public List<double[]> pts = new ArrayList<>();
	}

	/**
	 * A Demo that can be stored as a preset: the key doubles as the preset label, and initForLoad
	 * sets the key before values are read into the object.
	 */
	public static class Preset extends PanelTest.Demo implements IStorableAdaptableObject {
		String key;

		@Override
		public void setKey(String name) {
			key = name;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public void setPresetLabel(String label) {}

		@Override
		public String getPresetLabel() {
			return key;
		}

		@Override
		public IStorableAdaptableObject copy() {
			// Returns a new Preset with default fields and no key, not a copy of this one's
			// values.
			return new Preset();
		}

		@Override
		public void initForLoad(String name) {
			key = name;
		}
	}

	/**
	 * Keeps presets in one map keyed by preset key only; the class argument is ignored, so all
	 * classes share one key space.
	 */
	static class MemoryStore implements IAdaptableObjectStore {
		final Map<String, Map<String, Object>> data = new HashMap<>();

		@Override
		public String[] getAOSKeys(Class<? extends IAdaptableObject> clazz) {
			return data.keySet().toArray(new String[0]);
		}

		@Override
		public Map<String, Object> getAOSData(Class<? extends IAdaptableObject> clazz, String key) {
			// HashMap.get gives null for a key that was never stored.
			return data.get(key);
		}

		@Override
		public void putAOSData(Class<? extends IAdaptableObject> clazz, String key, Map<String, Object> values) {
			data.put(key, values);
		}

		@Override
		public void removeAOSData(Class<? extends IAdaptableObject> clazz, String key) {
			data.remove(key);
		}
	}

	/**
	 * A formatter whose id and label are both the given id, so units can be chosen by text such as
	 * "m".
	 */
	static class Unit extends DefaultCoordsFormatter {
		final String id;

		Unit(String id) {
			this.id = id;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getLabel() {
			return id;
		}
	}

	/**
	 * Finds the Modify listener whose class is named FileSaveModifyListener and reads its private
	 * decoration field by reflection; a visible decoration means the path is flagged. With no such
	 * listener it throws AssertionError, so a panel without the check fails the test.
	 */
	static boolean errorShown(Text text) throws Exception {
		for (Listener l : text.getListeners(SWT.Modify)) {
			Object listener = ((TypedListener) l).getEventListener();
			if (listener.getClass().getSimpleName().equals("FileSaveModifyListener")) {
				Field f = listener.getClass().getDeclaredField("decoration");
				f.setAccessible(true);
				return ((ControlDecoration) f.get(listener)).isVisible();
			}
		}
		throw new AssertionError("no path check");
	}

	@Test
	public void pathFieldsMarkInvalidPathsAndFollowTyping() throws Exception {
		Paths paths = new Paths();
		ObjectAdapterFactory.createInputFields(shell, paths, null, true, false);
		shell.open();
		List<Text> texts = find(shell, Text.class);
		Text dir = texts.get(0), out = texts.get(1);
		// An empty save path shows the decoration; a plausible path hides it again.
		out.setText("");
		assertTrue(errorShown(out));
		out.setText("/tmp/b.txt");
		assertFalse(errorShown(out));
		// Setting the text alone, with no Enter or focus event, is enough to update paths.dir.
		dir.setText("/var");
		assertEquals("/var", paths.dir);
	}

	@Test
	public void listRowsAreAddedAndRemovedInTheTable() {
		Points points = new Points();
		ObjectAdapterFactory.createInputFields(shell, points, null, true, false);
		Table table = find(shell, Table.class).get(0);
		@SuppressWarnings("unchecked")
		ListAdapter<double[]> list = (ListAdapter<double[]>) points.getFieldInfo("pts").getAdapter();
		// With the list empty, addRow(null, -1) yields one row of two zeros; the table's item
		// count follows the list on both add and remove.
		list.addRow(null, -1);
		assertEquals(1, points.pts.size());
		assertArrayEquals(new double[2], points.pts.get(0), 0);
		assertEquals(1, table.getItemCount());
		list.removeRow(0);
		assertTrue(points.pts.isEmpty());
		assertEquals(0, table.getItemCount());
	}

	@Test
	public void unitChosenFromTheMenuOrByText() {
		Unit m = new Unit("m"), ft = new Unit("ft");
		MeasurementUnitAdapter units = new MeasurementUnitAdapter(m, m, ft);
		MenuManager menu = new MenuManager();
		// menuAboutToShow fills the menu; its second item's action selects ft.
		units.newMenuCreator().menuAboutToShow(menu);
		IAction second = ((org.eclipse.jface.action.ActionContributionItem) menu.getItems()[1]).getAction();
		second.run();
		assertSame(ft, units.get());
		// An unknown id leaves the current unit as it was; a known id switches to that unit.
		units.set("unknown", null);
		assertSame(ft, units.get());
		units.set("m", null);
		assertSame(m, units.get());
		org.eclipse.swt.widgets.Combo combo = new org.eclipse.swt.widgets.Combo(shell, SWT.READ_ONLY);
		// Registering the combo shows the current unit's label, and picking index 1 in the combo
		// selects ft; the menu actions are radio items.
		units.register(combo);
		assertEquals("m", combo.getText());
		combo.select(1);
		select(combo);
		assertSame(ft, units.get());
		assertEquals(IAction.AS_RADIO_BUTTON, second.getStyle());
		// After the list is replaced with a new ft instance, the combo still shows "ft".
		units.setUnits(new ICoordsFormatter[] { m, new Unit("ft") });
		assertEquals("ft", combo.getText());
		// With the pattern "%s|%s" and values 1, 2, 3, the output puts 1.0 and 2.0, joined by a
		// space, in the first slot and 3.0 in the second.
		assertEquals("1.0 2.0|3.0", m.format("%s|%s", ICoordsFormatter.Type.COORD, 1, 2, 3, 1));
	}

	@Test
	public void enableAllAndPresets() {
		Preset demo = new Preset();
		ObjectAdapterFactory.createInputFields(shell, demo, null, true, false);
		// After setEnabledAll(false), every control must be disabled except labels and plain
		// composites; Combo and Spinner are Composite subclasses in SWT, so they are checked too.
		demo.setEnabledAll(false);
		for (Control c : find(shell, Control.class))
			if (!(c instanceof org.eclipse.swt.widgets.Label || c instanceof org.eclipse.swt.widgets.Composite && !(c instanceof org.eclipse.swt.widgets.Combo || c instanceof org.eclipse.swt.widgets.Spinner)))
				assertFalse(c.toString(), c.getEnabled());

		MemoryStore store = new MemoryStore();
		demo.count = 9;
		demo.mode = PanelTest.Mode.B;
		// store writes the demo's values under "p1"; load fills a fresh Preset and returns true,
		// while the unknown key "nope" returns false.
		AdaptableHelper.store(store, Preset.class, "p1", demo);
		Preset loaded = new Preset();
		assertTrue(AdaptableHelper.load(store, Preset.class, "p1", loaded));
		assertEquals(9, loaded.count);
		assertEquals(PanelTest.Mode.B, loaded.mode);
		assertFalse(AdaptableHelper.load(store, Preset.class, "nope", new Preset()));
	}

	@Test
	public void changesAreCommittedOncePerTurn() {
		Object model = new Object();
		ChangeCore<Object> core = new ChangeCore<>(model);
		// A one-element array, so the anonymous unit can increment it.
		int[] commits = { 0 };
		// The unit accepts every change kind and only counts how often it commits.
		core.insert(new IChangeUnit<Object>() {
			@Override
			public boolean addChange(ChangeCore.Change change, Object m, Object key, Collection<?> items) {
				return true;
			}

			@Override
			public void commitChanges() {
				commits[0]++;
			}
		}, EnumSet.allOf(ChangeCore.Change.class));
		// Three property changes in one turn give a single commit once flush runs the pending
		// events; after dispose, a new change commits nothing.
		for (int i = 0; i < 3; i++)
			core.change(ChangeCore.Change.PROPERTY_CHANGED, model, "x" + i);
		flush();
		assertEquals(1, commits[0]);
		core.dispose();
		core.change(ChangeCore.Change.PROPERTY_CHANGED, model, "y");
		flush();
		assertEquals(1, commits[0]);
	}
}
