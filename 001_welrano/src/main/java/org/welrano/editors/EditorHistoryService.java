/*
 * Keeps a most-recent-first list of inputs opened in tracked editors, persisted as XML in the
 * plugin state location. The constructor loads the list, then registers for perspective events.
 * When a tracked editor opens, or later changes its input, an item moves to the front, the list is
 * trimmed to the maximum size and rewritten to disk. Entries whose input no longer exists are
 * dropped before each read and each addition.
 */
package org.welrano.editors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.welrano.ui.Activator;
import org.welrano.ui.WorkbenchUtilities;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener2;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.w3c.dom.DOMException;

public class EditorHistoryService implements IEditorHistoryService,
		IPerspectiveListener2, IPropertyListener {
	private static final String OLD_FILENAME = "editorHistory.xml";
	private static final String NEW_FILENAME = "editorHistory_utf8.xml";
	private static final String EDITOR_HISTORY = "editorHistory";
	private static final String ITEM = "item";

	private int maxSize = 15;
	private Set<String> trackedEditorIds = new HashSet<String>();
	private LinkedList<EditorHistoryItem> items = new LinkedList<EditorHistoryItem>();

	/**
	 * Reads the UTF-8 file first; if it is absent, reads the older file with the default reader
	 * charset and deletes it only after the list has been rewritten to the UTF-8 file. When
	 * neither file exists the history stays empty, and a parse error is logged and also leaves it
	 * empty.
	 */
	public EditorHistoryService() {
		try {
			try {
				load(XMLMemento.createReadRoot(new InputStreamReader(
						new FileInputStream(getHistoryFile(NEW_FILENAME)),
						StandardCharsets.UTF_8)));
			} catch (FileNotFoundException e) {
				// try the old location
				File oldFile = getHistoryFile(OLD_FILENAME);
				load(XMLMemento.createReadRoot(new FileReader(oldFile)));
				if (save()) {
					// remove file, if successfully converted
					oldFile.delete();
				}
			}
		} catch (WorkbenchException e) {
			Activator.getDefault().log.warning("failed to read editor history",
					e);
		} catch (FileNotFoundException e) {
			// ignore
		}
		WorkbenchUtilities.addGlobalPerspectiveListener(this);
	}

	@Override
	public List<? extends IEditorHistoryItem> getHistory() {
		cleanup();
		// Returns the internal list itself after cleanup, not a copy.
		return items;
	}

	@Override
	public void addTrackedEditor(String editorId) {
		trackedEditorIds.add(editorId);
	}

	@Override
	public void setMaxSize(int size) {
		this.maxSize = size;
	}

	@Override
	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * Replaces the current list, keeping file order and skipping children that
	 * EditorHistoryItem.load rejects.
	 */
	void load(IMemento memento) {
		items.clear();
		for (IMemento child : memento.getChildren(ITEM)) {
			EditorHistoryItem item = EditorHistoryItem.load(child);
			if (item != null) {
				items.addLast(item);
			}
		}
	}

	private boolean save() {
		try {
			XMLMemento memento = XMLMemento.createWriteRoot(EDITOR_HISTORY);
			for (EditorHistoryItem item : items) {
				item.saveState(memento.createChild(ITEM));
			}
			memento.save(new OutputStreamWriter(new FileOutputStream(
					getHistoryFile(NEW_FILENAME)), StandardCharsets.UTF_8));
			return true;
		} catch (IOException | DOMException e) {
			Activator.getDefault().log.warning("failed to save editor history",
					e);
			return false;
		}
	}

	private File getHistoryFile(String filename) {
		return Activator.getDefault().getStateLocation().append(filename)
				.toFile();
	}

	@Override
	public void perspectiveActivated(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {
		// no interest
	}

	@Override
	public void perspectiveChanged(IWorkbenchPage page,
			IPerspectiveDescriptor perspective, String changeId) {
		// not interested
	}

	@Override
	public void perspectiveChanged(IWorkbenchPage page,
			IPerspectiveDescriptor perspective,
			IWorkbenchPartReference partRef, String changeId) {
		// The property listener is added only to tracked editors, so propertyChanged sees input
		// changes from those alone.
		if (changeId == IWorkbenchPage.CHANGE_EDITOR_OPEN) {
			if (trackedEditorIds.contains(partRef.getId())) {
				IEditorPart editorPart = (IEditorPart) partRef.getPart(false);
				if (editorPart != null) {
					addItem(new EditorHistoryItem(editorPart.getEditorInput(),
							partRef.getId()));
					editorPart.addPropertyListener(this);
				}
			}
		}
	}

	private void addItem(EditorHistoryItem item) {
		// clean up before adding, to have up-to-date data
		cleanup();
		// Removing an equal item first moves a reopened input to the front instead of listing it
		// twice. With maxSize 15 and 15 other items, the add makes 16 and the last one is dropped.
		items.remove(item);
		items.addFirst(item);
		if (items.size() > maxSize) {
			items.removeLast();
		}
		save();
	}

	private void cleanup() {
		Iterator<EditorHistoryItem> iterator = items.iterator();
		while (iterator.hasNext()) {
			if (!iterator.next().getInput().exists()) {
				iterator.remove();
			}
		}
	}

	@Override
	public void propertyChanged(Object source, int propId) {
		// Records the editor's new input under the editor's site id.
		if (propId == IEditorPart.PROP_INPUT
				&& source instanceof IEditorPart) {
			IEditorPart part = (IEditorPart) source;
			addItem(new EditorHistoryItem(part.getEditorInput(), part.getSite()
					.getId()));
		}
	}
}
