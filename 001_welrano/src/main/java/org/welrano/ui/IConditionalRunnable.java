package org.welrano.ui;

/**
 * Code taking a plain Runnable may call run() without asking doRun().
 */
public interface IConditionalRunnable extends Runnable {
  
  /**
   * @return <code>true</code> if the runnable should result in a <code>run()</code> call.
   */
  boolean doRun();

}
