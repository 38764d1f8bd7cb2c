/*
 * Read access to one history entry, plus reopening its editor.
 */
package org.welrano.editors;

import org.eclipse.ui.IEditorInput;

public interface IEditorHistoryItem {
	IEditorInput getInput();
	String getEditorId();
	long getLastOpenTime();
	void openEditor();
}
