/*
 * Tracked editor ids, size limit and retrieval of the editor history.
 */
package org.welrano.editors;

import java.util.List;

public interface IEditorHistoryService {
	void addTrackedEditor(String editorId);
	int getMaxSize();
	void setMaxSize(int size);
	List<? extends IEditorHistoryItem> getHistory();
}
