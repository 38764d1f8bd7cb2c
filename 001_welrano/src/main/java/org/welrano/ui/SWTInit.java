package org.welrano.ui;

import org.welrano.threads.EXE;
import org.welrano.threads.ISWTInitializer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * Initializer run on the SWT-thread, registering that thread and
 * setting up the SWT-related singletons.
 */
public class SWTInit implements ISWTInitializer, IStartup {

	/**
	 * Run by the workbench at start-up (extension org.eclipse.ui.startup): hands over to the display thread.
	 */
	@Override
	public void earlyStartup() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(this::runOnSWTThread);
	}

	/**
	 * Records the calling thread as the SWT thread via EXE before the singletons are built, so
	 * this must run on the display thread.
	 */
	@Override
	public void runOnSWTThread() {
		// set sanity thread
		EXE.setSWTThread( Thread.currentThread());
		// start singleton
		new SWTUtilities();
		CBSlider.init( Display.getDefault());
	}

}
