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

	@Override
	public void earlyStartup() {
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
		AtomicReference<Exception> error = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(code.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}
}
