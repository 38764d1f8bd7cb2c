/*
 * Checks that HIDTargetManager holds exactly two drivers, a Host.MouseDriver and a
 * Host.PlainDriver. It forwards control registration to both, and event grabbers only to the mouse
 * driver. Both drivers log calls into lists, so the test compares those lists in call order.
 */
package org.welrano.wbtests;

import static org.junit.Assert.*;
import static org.welrano.wbtests.Runner.ui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.welrano.ui.hid.HIDTargetManager;
import org.welrano.ui.hid.IEventGrabber;
import org.welrano.ui.hid.IMouseDriver;

/**
 * Drivers from the hidDriver extension point get the registered controls and the event grabbers.
 */
public class HidDriversTest {

	@Test
	public void driversGetEachControlOnceAndMouseDriversTheGrabbers() throws Exception {
		HIDTargetManager manager = HIDTargetManager.getDefault();
		assertEquals(2, manager.getDrivers().size());
		Host.MouseDriver mouse = (Host.MouseDriver) manager.getFirstDriver(IMouseDriver.class);
		// The plain driver is the one that does not implement IMouseDriver.
		Host.PlainDriver plain = manager.getDrivers().stream().filter(d -> !(d instanceof IMouseDriver)).map(d -> (Host.PlainDriver) d).findFirst().get();
		// No loaded driver implements Unused, so the lookup gives null.
		assertNull(manager.getFirstDriver(Unused.class));
		ui(() -> {
			Shell shell = new Shell();
			Canvas a = new Canvas(shell, SWT.NONE), b = new Canvas(shell, SWT.NONE), unknown = new Canvas(shell, SWT.NONE);
			// Registering a twice yields one call, and unregistering a control never registered
			// yields none, so the log holds only three entries.
			manager.registerControl(a, true);
			manager.registerControl(a, true);
			manager.registerControl(b, false);
			manager.unregisterControl(unknown);
			manager.unregisterControl(b);
			shell.dispose();
			return null;
		});
		assertEquals(List.of("register true", "register false", "unregister"), plain.calls);
		// A dynamic proxy supplies a grabber instance without a real implementation; every call on
		// it returns false.
		IEventGrabber grabber = (IEventGrabber) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEventGrabber.class }, (p, m, args) -> false);
		manager.addEventGrabber(grabber);
		manager.removeEventGrabber(grabber);
		assertEquals(List.of("register true", "register false", "unregister", "grab", "release"), mouse.calls);
		// The plain driver received no grab or release entries.
		assertEquals(3, plain.calls.size());
	}

	interface Unused extends org.welrano.ui.hid.IHIDDriver {
	}
}
