/*
 * Central point between HID drivers, the SWT controls they watch, and the current
 * camera-navigation target. Drivers come from the extension registry under this plug-in's
 * "hidDriver" point. Registering or unregistering a control is forwarded to every driver, but only
 * when the control list really changed. Drivers ask for the navigation target through
 * requestCameraNavigation, which also arms a timer on the SWT display. When the timer runs out,
 * fireCam(true) is called on the current target. The navigation target is a settable field that
 * falls back to ITargetCameraNavigation.DUMMY.
 */
package org.welrano.ui.hid;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.welrano.rcp.AutoExit;
import org.welrano.rcp.ExtensionRegistry;
import org.welrano.util.ArrayUtilities;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

public class HIDTargetManager
{
	/**
	 * Created lazily by getDefault on first use.
	 */
	private static volatile HIDTargetManager theHIDManager;

	public static int DEFAULT_TIMEOUT_MS= 200;
	public static int EXPLICIT_RELEASE= 0;

	private ExtensionRegistry<IHIDDriver> drivers;
	/**
	 * Controls already announced to the drivers, each held at most once, so drivers see a control
	 * once until it is removed.
	 */
	private Control[] controls;
	private ITargetCameraNavigation targetCameraNavigation;

	private HIDTargetManager() {
		drivers= new ExtensionRegistry<IHIDDriver>(Activator.ID,"hidDriver");
		controls= new Control[0];
		targetCameraNavigation= ITargetCameraNavigation.DUMMY;
	}
	
	public static HIDTargetManager getDefault() {
		if (theHIDManager == null)
			theHIDManager= new HIDTargetManager();
		return theHIDManager;
	}
	
	/**
	 * Drivers are called only if addIfUnique grew the array. Registering the same control twice
	 * therefore reaches the drivers once.
	 */
	public void registerControl(final Control control, final boolean tool) {
		final int cLength= controls.length;
		controls= ArrayUtilities.addIfUnique(controls, control);
		if (controls.length > cLength)
			synchronized (drivers) {
				for (final IHIDDriver driver : drivers.getRegistry().values())
					driver.registerControl(control, tool);
			}
	}

	/**
	 * Drivers are told only when the control was actually in the list. Removing an unknown control
	 * does nothing.
	 */
	public void unregisterControl(final Control control) {
		final int cLength= controls.length;
		controls= ArrayUtilities.remove(controls, control);
		if (controls.length < cLength)
			synchronized (drivers) {
				for (final IHIDDriver driver : drivers.getRegistry().values())
					driver.unregisterControl(control);
			}
	}

	public void setTargetCameraNavigation(final ITargetCameraNavigation targetCameraNavigation) {
		this.targetCameraNavigation= targetCameraNavigation;
	}

	/**
	 * Falls back to DUMMY only when the caller passes the currently set target or null. A
	 * different object leaves the current target in place.
	 */
	public void resetTargetCameraNavigation(final ITargetCameraNavigation cam) {
		if (cam == this.targetCameraNavigation || cam == null)
			this.targetCameraNavigation= ITargetCameraNavigation.DUMMY;
	}

	/**
	 * Each request pushes the deadline to now plus timeoutMS. EXPLICIT_RELEASE (0) neither moves
	 * the deadline nor starts a timer.
	 */
	private void scheduleAutoRelease(final int timeoutMS) {
		AutoExit.timeStamp();
		// only start the timer if none is pending; a pending one reschedules itself
		if (timeoutMS != EXPLICIT_RELEASE && this.timeout.getAndSet(System.currentTimeMillis()+timeoutMS) == 0L)
			Display.getDefault().timerExec(timeoutMS,this.finishTask);
	}

	/**
	 * Zero means no timer is pending; otherwise it holds the deadline in epoch milliseconds.
	 */
	AtomicLong timeout= new AtomicLong();
	void doFinish() {
		this.targetCameraNavigation.fireCam(true);
	}

	/**
	 * Example with a 200 ms timeout: a request at t=1000 sets the deadline to 1200, and a second
	 * request at t=1100 moves it to 1300. The timer fires at 1200, finds 100 ms left and re-arms
	 * itself. At 1300 it finds 0 ms left, clears the deadline and fires the camera.
	 */
	private Runnable finishTask= new Runnable() {
		public void run() {
			final long remaining= timeout.get()-System.currentTimeMillis();
			if (remaining <= 0L) {
				// Cleared before doFinish so that a request made during or after the finish starts
				// a new timer.
				timeout.set(0L);
				doFinish();
			} else
				Display.getDefault().timerExec((int)remaining,this);
		}
	};

	/**
	 * Looks up the dispatcher a widget stores as data under TOOL_DISPATCHER_KEY. Missing or
	 * mistyped data yields DUMMY, never null.
	 */
	public ITargetToolDispatcher getToolDispatcher(final Widget widget) {
		final Object toolDispatcher= widget.getData(ITargetToolDispatcher.TOOL_DISPATCHER_KEY);
		return toolDispatcher instanceof ITargetToolDispatcher ? (ITargetToolDispatcher)toolDispatcher : ITargetToolDispatcher.DUMMY;
	}

	/**
	 * Returns whatever target is current now, after pushing the auto-release deadline.
	 */
	public ITargetCameraNavigation requestCameraNavigation(IHIDDriver ignoredDriver, int timeoutMS) {
		this.scheduleAutoRelease(timeoutMS);
		return this.targetCameraNavigation;
	}

	/**
	 * Copies the driver list under the lock, so callers can iterate it without holding the lock.
	 */
	public List<IHIDDriver> getDrivers() {
		synchronized (drivers) {
			return new ArrayList<IHIDDriver>(drivers.getRegistry().values());
		}
	}

	/**
	 * Keeps the drivers whose runtime class is clazz or a subtype, in registry iteration order.
	 */
	@SuppressWarnings("unchecked")
	public <T extends IHIDDriver> List<T> getDrivers(final Class<T> clazz) {
		synchronized (drivers) {
			final List<T> res= new ArrayList<T>();
			for (final IHIDDriver driver : drivers.getRegistry().values())
				if (clazz.isAssignableFrom(driver.getClass()))
					res.add((T)driver);
			return res;
		}
	}

	/**
	 * Returns null when no registered driver matches.
	 */
	public <T extends IHIDDriver> T getFirstDriver(final Class<T> clazz) {
		final List<T> drivers= getDrivers(clazz);
		return drivers.isEmpty() ? null : drivers.get(0);
	}

	public EnumSet<ITargetCameraNavigation.NavigationMode> getAllowedNavigationModes() {
		return this.targetCameraNavigation.getAllowedNavigationModes();
	}

	/**
	 * Only drivers that are also IMouseDriver receive the grabber; other drivers are skipped.
	 */
	public void addEventGrabber(final IEventGrabber eventGrabber) {
		for (final IHIDDriver hidDriver : getDrivers()) {
			if (hidDriver instanceof IMouseDriver)
				((IMouseDriver)hidDriver).addEventGrabber(eventGrabber);
		}
	}

	public void removeEventGrabber(final IEventGrabber eventGrabber) {
		for (final IHIDDriver hidDriver : getDrivers()) {
			if (hidDriver instanceof IMouseDriver)
				((IMouseDriver)hidDriver).removeEventGrabber(eventGrabber);
		}
	}

}
