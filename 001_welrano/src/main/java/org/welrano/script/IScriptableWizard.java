package org.welrano.script;

import org.eclipse.ui.IWorkbenchWizard;

/**
 * A wizard that a script can drive: it is pressed through with Next until it can finish.
 */
public interface IScriptableWizard extends IWorkbenchWizard {
}
