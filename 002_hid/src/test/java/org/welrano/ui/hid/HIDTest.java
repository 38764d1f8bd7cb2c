/*
 * Exercises HIDTargetManager's timed camera release and tool-dispatcher lookup, ToolOptionRow
 * value recording, and UIVector and UIRectangle conversions at the default zoom. Camera is a stub
 * navigation target that records only the times fireCam is called. pump runs the default display's
 * event loop for a wall-clock interval so that timer work on the display can execute. All tests
 * share the singleton manager, so the navigation target set in one test stays in place for later
 * tests.
 */
package org.welrano.ui.hid;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.welrano.math.Vector3Df;

/**
 * Camera navigation with auto-release, tool actions to the control's dispatcher, tool
 * option rows with a recorder, coordinates at zoom 100.
 */
public class HIDTest {

	/**
	 * Only fireCam has an effect; the tests check release count and timing, not movement.
	 */
	static class Camera implements ITargetCameraNavigation {
		final List<Long> fired = new ArrayList<>();

		@Override
		public void addToTracking(float dx, float dy, boolean repeat) {}

		@Override
		public void addToRotation(float dx, float dy, boolean repeat) {}

		@Override
		public void addToZoom(float factor, Vector3Df focusWorld, boolean changeFov, boolean repeat) {}

		@Override
		public void addToLookaround(float dx, float dy, boolean repeat) {}

		@Override
		public void fireCam(boolean repeat) {
			fired.add(System.currentTimeMillis());
		}

		@Override
		public void navigate(NavigationMode mode, float forward, float right, float up, float pitch, float yaw, float roll, boolean stepping) {}

		@Override
		public java.util.EnumSet<NavigationMode> getAllowedNavigationModes() {
			return CAMERA;
		}
	}

	/**
	 * Spins with onSpinWait whenever no event is pending; readAndDispatch must run on the
	 * display's own thread.
	 */
	static void pump(long ms) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				Thread.onSpinWait();
	}

	@Test
	public void navigationReleasedOnceAfterTheLastRequest() {
		HIDTargetManager manager = HIDTargetManager.getDefault();
		Camera cam = new Camera(), newer = new Camera();
		manager.setTargetCameraNavigation(cam);
		assertEquals(ITargetCameraNavigation.CAMERA, manager.getAllowedNavigationModes());
		long start = System.currentTimeMillis();
		// The request with a 200 ms timeout is renewed at 150 ms, so one release is expected at
		// about 150 + 200 = 350 ms after start; the 340 ms bound allows for timer slack.
		assertSame(cam, manager.requestCameraNavigation(null, 200));
		pump(150);
		manager.requestCameraNavigation(null, 200);
		pump(500);
		assertEquals(1, cam.fired.size());
		assertTrue(cam.fired.get(0) - start >= 340);
		manager.setTargetCameraNavigation(newer);
		// Resetting with a target that is no longer current leaves newer in place; reset(null)
		// then falls back to DUMMY. The EXPLICIT_RELEASE requests must not fire newer, as the 300
		// ms pump confirms.
		manager.resetTargetCameraNavigation(cam);
		assertSame(newer, manager.requestCameraNavigation(null, HIDTargetManager.EXPLICIT_RELEASE));
		manager.resetTargetCameraNavigation(null);
		assertSame(ITargetCameraNavigation.DUMMY, manager.requestCameraNavigation(null, HIDTargetManager.EXPLICIT_RELEASE));
		pump(300);
		assertTrue(newer.fired.isEmpty());
	}

	@Test
	public void toolActionsReachTheControlsDispatcher() {
		Shell shell = new Shell(Display.getDefault());
		Canvas canvas = new Canvas(shell, SWT.NONE);
		List<Object> seen = new ArrayList<>();
		// The dispatcher is looked up in the control's data under TOOL_DISPATCHER_KEY; this one
		// logs the action and the SWT point.
		canvas.setData(ITargetToolDispatcher.TOOL_DISPATCHER_KEY, (ITargetToolDispatcher) (action, ui, options) -> seen.add(action + " " + ui.getSWT()));
		HIDTargetManager.getDefault().getToolDispatcher(canvas).dispatch(ITargetToolDispatcher.ToolAction.Begin, UIVector.fromSWT(5, 5), null);
		assertEquals(List.of("Begin Point {5, 5}"), seen);
		// A value under the key that is not a dispatcher, or a control with no value there, both
		// give DUMMY.
		canvas.setData(ITargetToolDispatcher.TOOL_DISPATCHER_KEY, "not a dispatcher");
		assertSame(ITargetToolDispatcher.DUMMY, HIDTargetManager.getDefault().getToolDispatcher(canvas));
		assertSame(ITargetToolDispatcher.DUMMY, HIDTargetManager.getDefault().getToolDispatcher(shell));
		shell.dispose();
	}

	/**
	 * Minimal row keeping its value in a field; the constructor passes label, unit and the two ids
	 * the recorder later reports.
	 */
	static class Row extends ToolOptionRow {
		Object value;

		Row() {
			super("Width", "m", "w.v", "w.t");
		}

		@Override
		public Object getValue() {
			return value;
		}

		@Override
		protected void setValueImpl(Object object) {
			value = object;
		}

		@Override
		public Type getType() {
			return null;
		}
	}

	@Test
	public void optionRowsRecordTheirChanges() {
		Row row = new Row();
		List<Object> recorded = new ArrayList<>();
		// Set before any recorder is attached, so nothing is recorded; the string form has two
		// decimals.
		row.setValue(1f);
		assertEquals("1.00", row.getStringValue());
		// The provider is consulted on each change: values and toggles go out as "id=value", and
		// once it returns an empty Optional the later setValue(4f) is not recorded.
		row.setToolsTestOptionRecorderProvider(() -> Optional.of((id, value) -> recorded.add(id + "=" + value)));
		row.setValue(3f);
		row.setToggleValue(true);
		assertEquals(List.of("w.v=3.0", "w.t=true"), recorded);
		assertEquals("3.00", row.getStringValue());
		assertEquals("Width (m)", row.getTooltip());
		// An empty unit leaves the tooltip as the bare label.
		assertEquals("Width", ToolOptionRow.createTooltip("Width", ""));
		row.setToolsTestOptionRecorderProvider(Optional::empty);
		row.setValue(4f);
		assertEquals(2, recorded.size());
		assertEquals(4f, row.getValue());
	}

	@Test
	public void coordinatesAtZoom100() {
		// The display is created first so the conversions below see zoom 100, where GL and SWT
		// values are equal.
		Display.getDefault();
		UIVector v = UIVector.fromSWT(10, 20);
		assertEquals(10, v.getGL().x(), 0);
		assertEquals(new org.eclipse.swt.graphics.Point(10, 20), v.getSWT());
		// A 3-4-5 triangle: the distance from (3, 4) to ZERO is 5.
		assertEquals(5, UIVector.fromSWT(3, 4).distanceSWT(UIVector.ZERO), 1e-6);
		// Union of a 10x10 rectangle at (0, 0) and a 5x20 one at (20, 5): x runs 0 to 25 and y
		// runs 0 to 25, giving size 25x25.
		UIRectangle union = new UIRectangle(UIVector.fromSWT(0, 0), UIVector.fromSWT(10, 10)).add(new UIRectangle(UIVector.fromSWT(20, 5), UIVector.fromSWT(5, 20)));
		assertEquals(new org.eclipse.swt.graphics.Point(25, 25), union.getSize().getSWT());
	}
}
