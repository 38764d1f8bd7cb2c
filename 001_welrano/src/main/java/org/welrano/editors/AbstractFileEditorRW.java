/*
 * Adds saving to the read-only editor base. serializeModel supplies the bytes written to a
 * workspace file. doSave overwrites the editor's own file. doSaveAs asks for a target, confirms an
 * overwrite, creates or overwrites the file inside a WorkspaceModifyOperation, and then switches
 * the editor's input to it. The saving flag brackets each write, so the base class skips
 * content-change reloads while it is set.
 */
package org.welrano.editors;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.welrano.io.WorkspaceResources;
import org.welrano.ui.FileSaveDialogs;
import org.welrano.ui.I18N;
import org.welrano.ui.WorkspaceFileDialog;
import org.welrano.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.part.FileEditorInput;

public abstract class AbstractFileEditorRW extends AbstractFileEditorRO {

	@Override
	public boolean isSaveAsAllowed() { return true; }

	@Override
	public void doSave(IProgressMonitor monitor) {
		// On failure the error is logged, the monitor is cancelled if there is one, and the editor
		// stays dirty.
		try {
			setIsSaving(true);
			setContents(EditorUtilities.getIFile(this), monitor);
			setDirty(false);
		} catch (Throwable e) {
			log.severe("Could not save \""+EditorUtilities.getIFile(AbstractFileEditorRW.this).getName()+"\"", e);
			if (monitor != null)
				monitor.setCanceled(true);
		} finally {
			setIsSaving(false);
		}
	}

	protected void setContents(IFile file, IProgressMonitor monitor) throws CoreException, IOException {
		// The force flag writes even when the file is out of sync with the file system. No local
		// history entry is kept.
		file.setContents(serializeModel(), true, false, monitor);
	}
	protected void create(IFile file, IProgressMonitor monitor) throws CoreException, IOException {
		file.create(serializeModel(), true, monitor);
	}
	protected abstract InputStream serializeModel() throws IOException;
	
	public void doSaveAs(final IFile file) {
		try {
			setIsSaving(true);
			WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
				@Override
				public void execute(IProgressMonitor monitor) throws InvocationTargetException {
					try {
						// An existing target is overwritten in place; otherwise a new file is
						// created with the same serialized content.
						if (file.exists())
							setContents(file, monitor);
						else
							create(file, monitor);
						setDirty(false);
					} catch (Exception e) {
						log.severe("Could not save '"+file.getName()+"'", e);
						throw new InvocationTargetException(e);
					}
				}
			};
			// Runs in the UI thread and can be cancelled. The input is switched to the new file
			// only when the operation completes without failure.
			new ProgressMonitorDialog(getSite().getWorkbenchWindow().getShell()).run(false, true, op);
			setInput(new FileEditorInput(file));
		} catch (Exception e) {
			log.warning(e);
		} finally {
			setIsSaving(false);
		}
	}
	
	public void doSaveAs() {
		WorkspaceFileDialog dlg = new WorkspaceFileDialog(getSite().getShell(), SWT.SAVE, I18N.SAVE_AS_.value(), 
				WorkspaceResources.getWorkspaceRoot(), EditorUtilities.getIFile(this), getFileExtensions());
		dlg.open();
		IPath saveTo = dlg.getResult();
		// A dialog closed without a chosen path cancels Save As silently.
		if (saveTo == null)
			return;
		final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(saveTo);
		if ( 0 == FileSaveDialogs.promptForOverwrite(getSite().getShell(), WorkspaceResources.toFile(file), I18N.SAVE_AS_.value()) ) {
			doSaveAs(file);
		}
	}
	
	public String[] getFileExtensions() {
		// The dialog is offered only the extension of the editor's current file.
		return new String[]{ TextUtilities.getFileExtensionWithoutDot(EditorUtilities.getIFile(this).getName()) };
	}
}
