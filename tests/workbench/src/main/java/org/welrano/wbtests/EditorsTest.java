/*
 * Drives real editors inside a running workbench through Runner.ui, with Host.ModelEditor and
 * Host.Follower as the parts under test. All tests share one workspace project and the workbench
 * editor history, so each test creates its files with Host.file under its own folder. await polls
 * a condition for up to ten seconds for changes that arrive through resource events rather than at
 * once.
 */
package org.welrano.wbtests;

import static org.junit.Assert.*;
import static org.welrano.wbtests.Runner.page;
import static org.welrano.wbtests.Runner.ui;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;
import org.welrano.editors.EditorUtilities;
import org.welrano.editors.IEditorHistoryItem;
import org.welrano.editors.IEditorHistoryService;
import org.welrano.editors.OpenRecentEditorMenu;
import org.welrano.io.IResourceListener;
import org.welrano.splash.PrefUtil;

/**
 * Editor history and Open Recent, read-only editor base, save and save as, view that
 * follows the editor, EditorUtilities, PrefUtil.
 */
public class EditorsTest {

	/**
	 * The editor id that Host.Follower is also built with; it is added to the tracked editors of
	 * the history service.
	 */
	static final String EDITOR = "org.welrano.wbtests.editor";

	/**
	 * The cast holds only for files opened by ModelEditor, which here are the ".foo" files.
	 */
	static Host.ModelEditor open(IFile file) throws Exception {
		return (Host.ModelEditor) ui(() -> EditorUtilities.openEditor(page(), file, true));
	}

	/** Waits until the condition holds, processing the display's events. */
	static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Sleeps between checks; the final assertion evaluates the condition again, so a timeout
		// fails with the condition still false.
		while (!ui(condition) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(ui(condition));
	}

	static void write(IFile file, String content) throws Exception {
		// force is true and keepHistory false; the bytes use the platform default charset,
		// matching how ModelEditor reads them.
		file.setContents(new ByteArrayInputStream(content.getBytes()), true, false, null);
	}

	@Test
	public void historyRemembersOpenedFilesAndReopens() throws Exception {
		IEditorHistoryService history = PlatformUI.getWorkbench().getService(IEditorHistoryService.class);
		// Only tracked editor ids enter the history, so opening c.txt in a text editor leaves b at
		// the top.
		history.addTrackedEditor(EDITOR);
		IFile a = Host.file("hist/a.foo", "a"), b = Host.file("hist/b.foo", "b");
		open(a);
		open(b);
		List<? extends IEditorHistoryItem> items = history.getHistory();
		assertEquals(b, items.get(0).getInput().getAdapter(IFile.class));
		assertEquals(a, items.get(1).getInput().getAdapter(IFile.class));
		ui(() -> EditorUtilities.openEditor(page(), Host.file("hist/c.txt", "c"), true));
		assertEquals(b, history.getHistory().get(0).getInput().getAdapter(IFile.class));

		ui(() -> page().closeAllEditors(false));
		int entries = ui(() -> {
			MenuManager manager = new MenuManager();
			manager.add(new OpenRecentEditorMenu(PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
			Menu menu = manager.createContextMenu(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			// The Show event fills the menu from the history; selecting the item at index 2 is
			// expected to reopen a.
			menu.notifyListeners(org.eclipse.swt.SWT.Show, new org.eclipse.swt.widgets.Event());
			menu.getItem(2).notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
			return menu.getItemCount();
		});
		assertTrue(entries >= 3);
		assertEquals(a, ui(() -> page().getActiveEditor().getEditorInput().getAdapter(IFile.class)));
		java.nio.file.Path saved = Host.stateFile("editorHistory_utf8.xml");
		String xml = Files.readString(saved);
		assertTrue(xml.contains("editorId=\"" + EDITOR + "\""));
		// Making one entry's openTime unreadable makes a fresh service that reads the saved file
		// hold exactly one entry fewer.
		Files.writeString(saved, xml.replaceFirst("openTime=\"[0-9]+\"", "openTime=\"x\""));
		assertEquals(history.getHistory().size() - 1, new org.welrano.editors.EditorHistoryService().getHistory().size());
	}

	@Test
	public void readOnlyEditorFollowsItsFile() throws Exception {
		IFile file = Host.file("ro/a.foo", "one");
		Host.ModelEditor editor = open(file);
		assertEquals("one", editor.model);
		assertEquals("a.foo", ui(editor::getPartName));
		// Setting the same file as input again must not reload the model, so loads stays
		// unchanged.
		int loads = editor.loads;
		ui(() -> {
			editor.setInput(new FileEditorInput(file));
			return null;
		});
		assertEquals(loads, editor.loads);
		write(file, "two");
		// A content change reaches the editor through resource events, so the reload is awaited.
		await(() -> "two".equals(editor.model));

		IFile dep = Host.file("ro/tex.png", "t");
		AtomicReference<Object> changed = new AtomicReference<>();
		// After the dependency is written, the listener must get a changed collection holding just
		// that file.
		editor.addDependency(dep);
		editor.addDependecyListener(new IResourceListener() {
			@Override
			public void resourcesChanged(java.util.Collection<IResource> r) {
				changed.set(r);
			}

			@Override
			public void resourcesRemoved(java.util.Collection<IResource> r) {}

			@Override
			public void resourceMoved(IResource from, IResource to) {}

			@Override
			public void resourcesAdded(java.util.Collection<IResource> r) {}

			@Override
			public void resourcesContentChanged(java.util.Collection<IResource> r) {}
		});
		write(dep, "t2");
		await(() -> java.util.Collections.singleton(dep).equals(changed.get()));

		// Moving the file renames the part; deleting it then closes the editor.
		file.move(file.getFullPath().removeLastSegments(1).append("b.foo"), true, null);
		await(() -> "b.foo".equals(editor.getPartName()));
		Host.file("ro/b.foo", "").delete(true, null);
		await(() -> page().findEditor(editor.getEditorInput()) == null);
	}

	@Test
	public void saveAndSaveAs() throws Exception {
		IFile file = Host.file("rw/a.foo", "old");
		Host.ModelEditor editor = open(file);
		editor.model = "new";
		// The model was changed directly, so dirty is set by hand before saving.
		editor.setDirty(true);
		assertTrue(ui(editor::isDirty));
		ui(() -> {
			editor.doSave(null);
			return null;
		});
		assertFalse(ui(editor::isDirty));
		assertEquals("new", new String(file.getContents().readAllBytes()));
		IFile copy = file.getParent().getFile(new org.eclipse.core.runtime.Path("copy.foo"));
		ui(() -> {
			editor.doSaveAs(copy);
			return null;
		});
		assertTrue(copy.exists());
		assertEquals("copy.foo", ui(editor::getPartName));
		assertEquals("new", new String(copy.getContents().readAllBytes()));
		// The handler is registered before doSaveAs opens its dialog; pressing Cancel leaves the
		// part name as it was.
		ui(() -> {
			Runner.whenOpen(d -> Runner.press(d, org.eclipse.jface.dialogs.IDialogConstants.CANCEL_LABEL));
			editor.doSaveAs();
			return null;
		});
		assertEquals("copy.foo", ui(editor::getPartName));
	}

	@Test
	public void editorOnAFileOutsideTheWorkspace() throws Exception {
		java.io.File outside = java.io.File.createTempFile("outside", ".foo");
		List<Throwable> logged = new java.util.ArrayList<>();
		// Collects only logged statuses that carry an exception; the check fails if any is a
		// ClassCastException raised by a workspace change while a file-store editor is open.
		org.eclipse.core.runtime.ILogListener listener = (status, plugin) -> {
			if (status.getException() != null)
				logged.add(status.getException());
		};
		org.eclipse.core.runtime.Platform.addLogListener(listener);
		try {
			Host.ModelEditor editor = (Host.ModelEditor) ui(() -> org.eclipse.ui.ide.IDE.openEditorOnFileStore(page(),
					org.eclipse.core.filesystem.EFS.getLocalFileSystem().getStore(outside.toURI())));
			assertNull(editor.model);
			write(Host.file("outside/a.txt", "a"), "b");
			ui(() -> null);
			assertTrue(logged.toString(), logged.stream().noneMatch(t -> t instanceof ClassCastException));
		} finally {
			// Removed in finally so the listener does not outlive this test.
			org.eclipse.core.runtime.Platform.removeLogListener(listener);
		}
	}

	@Test
	public void viewFollowsTheActiveModelEditor() throws Exception {
		IFile a = Host.file("follow/a.foo", "a"), b = Host.file("follow/b.foo", "b");
		IEditorPart first = open(a);
		Host.Follower view = (Host.Follower) ui(() -> page().showView("org.welrano.wbtests.follower"));
		IEditorPart second = open(b);
		ui(() -> {
			page().activate(first);
			return null;
		});
		// The view records each part it is given; after first is reactivated it must be the last
		// one recorded, and the view must take over first's selection provider.
		List<Object> parts = view.parts;
		assertSame(first, parts.get(parts.size() - 1));
		assertTrue(parts.contains(second));
		assertSame(first.getSite().getSelectionProvider(), ui(() -> view.getSite().getSelectionProvider()));
	}

	@Test
	public void editorUtilitiesOpenFindAndClose() throws Exception {
		IFile text = Host.file("util/a.txt", "a");
		IEditorPart editor = ui(() -> EditorUtilities.openEditor(page(), text, true));
		assertTrue(editor instanceof ITextEditor);
		assertEquals(1, ui(() -> EditorUtilities.getEditorsWithInput(text, ITextEditor.class, false)).size());
		assertEquals(text, EditorUtilities.getIFile(editor));
		// getIFile of null gives null, and openEditor with a null page throws
		// IllegalArgumentException.
		assertNull(EditorUtilities.getIFile((IEditorPart) null));
		IPath path = EditorUtilities.getPath(editor.getEditorInput());
		assertEquals(text.getFullPath(), path);
		assertTrue(ui(() -> EditorUtilities.closeEditor(editor, false)));
		try {
			ui(() -> EditorUtilities.openEditor(null, text, true));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void internalPreferencesAreSaved() throws Exception {
		PrefUtil.getInternalPreferenceStore().setValue("WELRANO_TEST", true);
		PrefUtil.savePrefs();
		// The relative path climbs from the ui plug-in's state location to the runtime settings
		// folder where the saved preference file lies.
		assertTrue(Files.readString(Host.stateFile("../org.eclipse.core.runtime/.settings/org.eclipse.ui.ide.prefs")).contains("WELRANO_TEST=true"));
	}
}
