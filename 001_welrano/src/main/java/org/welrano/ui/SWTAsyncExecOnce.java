package org.welrano.ui;

import java.util.concurrent.atomic.AtomicBoolean;

import org.welrano.threads.EXE;
import org.eclipse.swt.widgets.Display;

/**
 * {@link Runnable} which can be scheduled several times, but will execute only 
 * once, asynchronously on the SWT-thread.<br>
 * This utility makes sure that {@link #runOnSWTThread()} is executed only 
 * once per scheduling, even if the same {@link Runnable} is <tt>asyncExec</tt>'ed several times.<br>
 * Use {@link #force()} to trigger a pending execution immediately<br>
 */
public abstract class SWTAsyncExecOnce extends GuardedRunnable {

	/**
	 * to control the state of the scheduling
	 */
	private AtomicBoolean scheduled=new AtomicBoolean();
	
	/**
	 * Will execute {@link #runOnSWTThread()} on the SWT-thread.<br>
	 * Can be called several times in succession, it executes only once<br> 
	 */
	public final void asyncExec() {
		// getAndSet checks and marks in one atomic step, so of several concurrent callers only the
		// first posts to the display queue. Later calls return until the pending run clears the
		// flag.
		if (scheduled.getAndSet(true)) 
			return;

		Display.getDefault().asyncExec(this);
	}
	
	/**
	 * runs {@link #runOnSWTThread()} if an execution is pending
	 */
	@Override
	final protected void runGuarded() throws Throwable {

		// The flag is cleared before running, so runOnSWTThread may schedule itself again. A
		// queued run arriving after force() finds the flag false and does nothing.
		if (scheduled.getAndSet(false)) {
			runOnSWTThread();
		}
	}
	
	/**
	 * intended for overriding to implement the actual 'execution'
	 */
	public abstract void runOnSWTThread();
	
	/**
	 * Runs a pending execution right away, so that no asyncs are pending afterwards.<br>
	 * Any exception is silently ignored.
	 */
	public final void force() {
		// Exceptions thrown by runOnSWTThread are swallowed here, whichever thread force() is
		// called from.
		try {
			// if we are running on the SWT-thread, call immediately.
			// Otherwise wait sync with a silently catching Runnable
			if (EXE.isSWTThread())
				runGuarded();
			else 
				Display.getDefault().syncExec(this);
		}
		catch( Throwable e) {
		}
	}


}
