package org.welrano.threads;

import org.eclipse.swt.widgets.Display;
import org.welrano.rcp.Activator;

/**
 * Where a runnable runs: on the SWT thread or on a background thread.
 */
public enum ExecDomain {
	SWT, THREAD;

	/**
	 * SWT with ASYNC always queues on the display, also from the SWT thread; SWT with SYNC runs inline
	 * on the SWT thread, else waits for the display. THREAD with ASYNC starts a daemon thread; THREAD
	 * with SYNC runs inline. Exceptions of the runnable are logged.
	 */
	public void schedule(Runnable r, Exec exec) {
		Runnable logged = () -> {
			try {
				r.run();
			} catch (Throwable t) {
				Activator.getDefault().log.severeNoDialog(t);
			}
		};
		if (this == SWT) {
			if (exec == Exec.ASYNC)
				Display.getDefault().asyncExec(logged);
			else if (EXE.isSWTThread())
				logged.run();
			else
				Display.getDefault().syncExec(logged);
		} else if (exec == Exec.ASYNC) {
			Thread thread = new Thread(logged, "ExecDomain.THREAD");
			thread.setDaemon(true);
			thread.start();
		} else {
			logged.run();
		}
	}
}
