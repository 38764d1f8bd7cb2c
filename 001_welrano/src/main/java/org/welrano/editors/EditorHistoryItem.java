/*
 * Represents one entry of the recent-editor history: an editor input, the id of the editor that
 * showed it and the time it was opened. It can write itself to an IMemento and be rebuilt from
 * one. The history service saves each item through saveState and reads it back through load.
 * Equality ignores the time, so one input shown in one editor counts as a single entry.
 */
package org.welrano.editors;

import org.welrano.ui.Activator;
import org.welrano.ui.WorkbenchUtilities;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class EditorHistoryItem implements IEditorHistoryItem {
	private static final String EDITOR_ID = "editorId";
	private static final String OPEN_TIME = "openTime";
	private static final String PERSISTABLE = "persistable";
	private static final String FACTORY_ID = "factoryId";

	/**
	 * Returns null instead of throwing when the factory id, the registered factory, the persisted
	 * child, the editor id or a parsable open time is missing, or when the factory's element is
	 * not an IEditorInput. Long.parseLong also rejects a null string with NumberFormatException,
	 * so an absent time drops the item.
	 */
	static EditorHistoryItem load(IMemento memento) {
		String factoryId = memento.getString(FACTORY_ID);
		if (factoryId != null) {
			IElementFactory factory = PlatformUI.getWorkbench()
					.getElementFactory(factoryId);
			IMemento inputMem = memento.getChild(PERSISTABLE);
			if (factory == null || inputMem == null) {
				return null;
			}

			IAdaptable element = factory.createElement(inputMem);
			String editorId = memento.getString(EDITOR_ID);
			if (editorId != null && element instanceof IEditorInput) {
				try {
					Long time = Long.parseLong(memento.getString(OPEN_TIME));
					return new EditorHistoryItem((IEditorInput) element,
							editorId, time);
				} catch (NumberFormatException e) {
				}
			}
		}
		return null;
	}

	private IEditorInput input;
	private String editorId;
	private long lastOpenTime;

	private EditorHistoryItem(IEditorInput input, String editorId,
			long lastOpenTime) {
		this.input = input;
		this.editorId = editorId;
		this.lastOpenTime = lastOpenTime;
	}

	/**
	 * Stamps the item with the current time in milliseconds.
	 */
	public EditorHistoryItem(IEditorInput input, String editorId) {
		this(input, editorId, System.currentTimeMillis());
	}

	@Override
	public IEditorInput getInput() {
		return input;
	}

	@Override
	public String getEditorId() {
		return editorId;
	}

	@Override
	public long getLastOpenTime() {
		return lastOpenTime;
	}

	@Override
	public void openEditor() {
		IWorkbenchPage activePage = WorkbenchUtilities.getActivePage();
		if (activePage != null) {
			try {
				activePage.openEditor(input, editorId);
			} catch (PartInitException e) {
				Activator.getDefault().log.severe("failed to open editor", e);
			}
		}
	}

	/**
	 * Writes nothing when the input has no persistable form, which leaves the child empty so load
	 * later returns null for it.
	 */
	void saveState(IMemento memento) {
		IPersistableElement persistable = input.getPersistable();
		if (persistable != null) {
			persistable.saveState(memento
					.createChild(PERSISTABLE));
			memento.putString(FACTORY_ID, persistable.getFactoryId());
			memento.putString(EDITOR_ID, editorId);
			memento.putString(OPEN_TIME, Long.toString(lastOpenTime));
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof EditorHistoryItem) {
			EditorHistoryItem other = (EditorHistoryItem) obj;
			if (editorId.equals(other.editorId) && input.equals(other.input)) {
				return true;
			}
		}
		return false;
	}
}
