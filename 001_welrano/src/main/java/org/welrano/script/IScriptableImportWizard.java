package org.welrano.script;

import org.eclipse.ui.IImportWizard;

/**
 * An import wizard that a script can run on a resource. Implementations have a public no-argument
 * constructor and are contributed to org.eclipse.ui.importWizards.
 */
public interface IScriptableImportWizard extends IScriptableWizard, IImportWizard {

	/**
	 * Whether the wizard can import the resource (its IResource.toString()).
	 */
	boolean canHandle(String resource);

	/**
	 * The rank among the wizards that can handle a resource; the highest wins.
	 */
	int getMerit();
}
