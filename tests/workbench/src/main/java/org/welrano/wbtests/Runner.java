package org.welrano.wbtests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs every *Test class of this bundle once the workbench is up, prints the result and ends the
 * process with 0 when all passed, else 1.
 */
public class Runner implements IStartup {

	/**
	 * The tests run in a thread of their own, so that the early start-up job ends as it does without
	 * them.
	 */
	@Override
	public void earlyStartup() {
		new Thread(this::runTests, "workbench tests").start();
	}

	void runTests() {
		int code = 1;
		try {
			Bundle bundle = FrameworkUtil.getBundle(Runner.class);
			List<Class<?>> classes = new ArrayList<>();
			Enumeration<URL> entries = bundle.findEntries("/org/welrano/wbtests", "*Test.class", true);
			while (entries != null && entries.hasMoreElements()) {
				String path = entries.nextElement().getPath();
				classes.add(bundle.loadClass(path.substring(1, path.length() - 6).replace('/', '.')));
			}
			JUnitCore junit = new JUnitCore();
			junit.addListener(new TextListener(System.out));
			Result result = junit.run(classes.toArray(new Class<?>[0]));
			System.out.println("Workbench: " + (result.getRunCount() - result.getFailureCount()) + " passed, "
					+ result.getFailureCount() + " failed");
			code = result.wasSuccessful() && result.getRunCount() > 0 ? 0 : 1;
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			System.out.flush();
			Runtime.getRuntime().halt(code);
		}
	}

	/**
	 * Runs the code on the display thread and returns its result; its exception is thrown here.
	 */
	public static <T> T ui(Callable<T> code) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(code.call());
			} catch (Throwable e) {
				error.set(e);
			}
		});
		if (error.get() instanceof Error)
			throw (Error) error.get();
		if (error.get() != null)
			throw (Exception) error.get();
		return result.get();
	}

	/** On the display thread: runs the action on the next dialog shell that opens. */
	public static void whenOpen(java.util.function.Consumer<org.eclipse.swt.widgets.Shell> action) {
		Display display = Display.getDefault();
		java.util.List<org.eclipse.swt.widgets.Shell> before = java.util.Arrays.asList(display.getShells());
		Runnable[] poll = { null };
		poll[0] = () -> {
			for (org.eclipse.swt.widgets.Shell s : display.getShells())
				if (s.isVisible() && !before.contains(s)) {
					action.accept(s);
					return;
				}
			display.timerExec(50, poll[0]);
		};
		display.timerExec(50, poll[0]);
	}

	/** Presses the button with that text in the dialog. */
	public static void press(org.eclipse.swt.widgets.Shell dialog, String text) {
		PreferencePagesTest.find(dialog, org.eclipse.swt.widgets.Button.class, new java.util.ArrayList<>()).stream()
				.filter(b -> text.equals(b.getText())).findFirst().get().notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}
}
