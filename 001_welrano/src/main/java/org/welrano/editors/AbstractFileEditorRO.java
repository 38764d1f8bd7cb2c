/*
 * Base Eclipse editor that loads a workspace file into a model and keeps the editor in step with
 * the workspace. Setting the input calls setFileInput, which skips the reload when timestamp, size
 * and hash match the last load. Otherwise it runs deserializeModel under a splash or
 * progress-dialog monitor. Resource deltas close the editor on deletion, follow a move, and reload
 * on outside content changes. Changes to registered dependency resources are relayed to dependency
 * listeners on the SWT thread.
 */
package org.welrano.editors;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.welrano.io.IResourceListener;
import org.welrano.io.WorkspaceResources;
import org.welrano.rcp.Log;
import org.welrano.splash.SplashHandler;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.ui.Activator;
import org.welrano.ui.GuardedRunnable;
import org.welrano.ui.I18N;
import org.welrano.ui.SWTUtilities;
import org.welrano.ui.WorkbenchUtilities;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ide.undo.DeleteResourcesOperation;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

public abstract class AbstractFileEditorRO extends EditorPart implements IResourceChangeListener, IResourceDeltaVisitor, IOperationHistoryListener
{
	static final Log log = Activator.getDefault().log;

	protected boolean isDirty;
	/**
	 * Other workspace resources the model relies on. Deltas for them notify dependencyListeners
	 * instead of reloading this editor.
	 */
	private HashSet<IResource> dependencies = new HashSet<IResource>();
	private boolean editorIsSaving;
	private boolean editorIsLoading;
	/**
	 * Non-null after a failed load or delta visit. hasError reports it, and createPartControl then
	 * closes the editor.
	 */
	protected Throwable error = null;

	/**
	 * Timestamp, size and hash of the file as last loaded. sameContent compares against them to
	 * skip redundant reloads.
	 */
	protected long contentSize;
	protected long contentTime;
	protected byte[] contentHash;

	ListenerList<IResourceListener> dependencyListeners = new ListenerList<IResourceListener>();

	@Override
	public void init(IEditorSite site, IEditorInput input)
	{
		setSite(site);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
		setInputWithNotify(input);
		WorkbenchUtilities.getOperationHistory().addOperationHistoryListener(this);
	}

	@Override
	public void dispose()
	{
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		WorkbenchUtilities.getOperationHistory().removeOperationHistoryListener(this);
		super.dispose();
	}

	public void setDirty(final boolean state)
	{
		// Only a real change is applied. The flag update and the PROP_DIRTY notification are
		// scheduled on the SWT thread with Exec.SYNC.
		if (state != isDirty) {
			ExecDomain.SWT.schedule(new GuardedRunnable()
			{
				@Override
				public void runGuarded()
				{
					isDirty = state;
					firePropertyChange(PROP_DIRTY);
				}
			}, Exec.SYNC);
		}
	}

	@Override
	public void firePropertyChange(int property)
	{
		super.firePropertyChange(property);
	}

	@Override
	public boolean isDirty()
	{
		return isDirty;
	}

	@Override
	public boolean isSaveAsAllowed()
	{
		return false;
	}

	@Override
	public void doSave(IProgressMonitor monitor)
	{
	}

	public void doSaveAs()
	{
	}

	@Override
	public void setInput(IEditorInput input)
	{
		// Loads the new input after the base class stores it, then fires PROP_INPUT so listeners
		// see the reloaded model.
		super.setInput(input);
		setFileInput(input);
		firePropertyChange(PROP_INPUT);
	}

	@Override
	public void setInputWithNotify(IEditorInput input)
	{
		super.setInputWithNotify(input);
		setFileInput(input);
	}

	@Override
	public void createPartControl(Composite parent)
	{
		// A load failure recorded during init is acted on here: the editor schedules its own close
		// asynchronously.
		if (hasError())
			closeEditor(Exec.ASYNC);
	}

	protected boolean sameContent(IEditorInput input)
	{
		// Cheap checks come first, so a differing timestamp or size rejects before any hash is
		// read. Non-file inputs and missing hashes never count as the same content, so they always
		// reload.
		if (!(input instanceof FileEditorInput))
			return false;
		IFile file = ((FileEditorInput) input).getFile();
		if (file.getLocalTimeStamp() != contentTime)
			return false;
		if (WorkspaceResources.getSize(file) != contentSize)
			return false;
		byte[] hash = WorkspaceResources.getHash(file);
		if (hash == null || contentHash == null)
			return false;
		return Arrays.equals(hash, contentHash);
	}

	protected void setFileInput(IEditorInput input)
	{
		// The part name is updated before the unchanged-content check, so a moved file with
		// identical content still shows its new name.
		setPartName(input.getName());
		if (sameContent(input))
			return;
		try {
			// When the active shell is not visible, loading runs on this thread. It uses a
			// sub-monitor of the splash's bundle progress, or a null monitor if there is no
			// splash.
			if (!WorkbenchUtilities.getActiveShell().isVisible()) {
				IProgressMonitor pm = SplashHandler.SPLASH != null ? new SubProgressMonitor(SplashHandler.SPLASH.getBundleProgressMonitor(), 1) : new NullProgressMonitor();
				try {
					if (input instanceof FileEditorInput) {
						deserializeModel(((FileEditorInput) input).getFile(), pm);
						// Content state is recorded only after a successful read. A failed read
						// leaves the old state, so the next setInput tries again.
						updateContentState(((FileEditorInput) input).getFile());
					} else
						deserializeModel(input, pm);
				} finally {
					pm.setTaskName("");
					pm.done();
				}
			} else {
				ProgressMonitorDialog dlg = new ProgressMonitorDialog(getSite().getShell());
				SWTUtilities.processPendingEvents(WorkbenchUtilities.getActiveShell().getDisplay());
				// With fork true and cancelable false, deserializeModel runs off the UI thread and
				// cannot be cancelled. Its failures are caught inside, logged and stored in error.
				dlg.run(true, false, new IRunnableWithProgress()
				{
					public void run(IProgressMonitor monitor)
					{
						try {
							monitor.beginTask(I18N.LOADING_input_getName_.value(input.getName()), 1);
							if (input instanceof FileEditorInput) {
								deserializeModel(((FileEditorInput) input).getFile(), monitor);
								updateContentState(((FileEditorInput) input).getFile());
							} else
								deserializeModel(input, monitor);
						} catch (Throwable t) {
							log.severe("Could not read file '" + input.getName() + "'" + getMessage(t), t);
							error = t;
						}
						monitor.done();

						// The editor is marked clean after every load attempt on this path,
						// including a failed one.
						setDirty(false);
					}
				});
			}
		} catch (Exception e) {
			log.severe("Could not read file '" + input.getName() + "'" + getMessage(e), e);
			error = e;
		}
	}

	/**
	 * Builds the suffix appended to log messages, for example " (disk full)". When the message is
	 * null, the class name is used instead, as in " (java.io.IOException)".
	 */
	String getMessage(Throwable t)
	{
		String msg = t.getMessage();
		return " (" + (msg == null ? t.getClass().getName() : msg) + ")";
	}

	protected void updateContentState(IFile file)
	{
		contentTime = file.getLocalTimeStamp();
		contentSize = WorkspaceResources.getSize(file);
		contentHash = WorkspaceResources.getHash(file);
	}
	/**
	 * Closes without asking to save. The exec argument decides how the close is scheduled on the
	 * SWT thread, and failures are only logged as warnings.
	 */
	public void closeEditor(Exec exec)
	{
		GuardedRunnable r = new GuardedRunnable()
		{
			@Override
			public void runGuarded()
			{
				getEditorSite().getPage().closeEditor(AbstractFileEditorRO.this, false);
			}

			@Override
			protected void handleException(Throwable cause)
			{
				log.warning(cause);
			}
		};
		ExecDomain.SWT.schedule(r, exec);
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event)
	{
		IResourceDelta rootDelta = event.getDelta();
		try {
			// Events that carry no delta are ignored.
			if (rootDelta != null)
				rootDelta.accept(this);
		} catch (CoreException e) {
			log.warning(e);
			error = e;
		}
	}

	/**
	 * Returns true in every case, so the visitor descends into the whole delta tree. The workspace
	 * root and non-file resources are passed over, but their children are still visited.
	 */
	@Override
	public boolean visit(IResourceDelta delta)
	{
		if (delta == null || delta.getFullPath() == null || delta.getFullPath().isEmpty())
			return true;
		IResource resource = delta.getResource();
		if (!(resource instanceof IFile))
			return true;
		// An input that is not a workspace file owns no resource.
		final boolean isOwn = getEditorInput() instanceof FileEditorInput && resource.equals(((FileEditorInput) getEditorInput()).getFile());
		// A removal without MOVED_TO is a deletion. For a dependency, the entry is dropped and
		// listeners are told. For the editor's own file, the editor closes.
		if (delta.getKind() == IResourceDelta.REMOVED) {
			if ((delta.getFlags() & IResourceDelta.MOVED_TO) == 0) {
				if (!isOwn) {
					// Loops over an array copy because removeDependency alters the set during the
					// loop.
					for (IResource dep: dependencies.toArray(new IResource[dependencies.size()])) {
						if (dep.equals(resource)) {
							removeDependency(dep);
							fireDependencyRemoved(dep);
						}
					}

					return true;
				}
				closeEditor(Exec.ASYNC);
			} else { // Called when resource got moved to
				// some other folder/name
				final IFile newFile = ResourcesPlugin.getWorkspace().getRoot().getFile(delta.getMovedToPath());
				if (!isOwn) {
					for (IResource dep: dependencies.toArray(new IResource[dependencies.size()])) {
						if (dep.equals(resource)) {
							removeDependency(dep);
							addDependency(newFile);
							fireDependencyMoved(dep, newFile);
						}
					}
					return true;
				}
				ExecDomain.SWT.schedule(new GuardedRunnable(this)
						{
					@Override
					public void runGuarded()
					{
						setInput(new FileEditorInput(newFile));
					}
				}, Exec.ASYNC);
			}
		} else if (delta.getKind() == IResourceDelta.CHANGED) {
			if (!isOwn) {
				for (IResource dep: dependencies.toArray(new IResource[dependencies.size()])) {
					if (dep.equals(resource))
						fireDependencyChanged(dep);
				}
				return true;
			}
			// Own-file content changes are skipped while isSaving is true. Any other content
			// change reloads through handleFileChange.
			if (!isSaving() && WorkspaceResources.isContentChange(delta.getFlags())) {
				handleFileChange(ResourcesPlugin.getWorkspace().getRoot().getFile(delta.getFullPath()));
			}
		}
		return true;
	}

	protected void handleFileChange(final IFile file)
	{
		ExecDomain.SWT.schedule(new GuardedRunnable(this)
		{
			@Override
			public void runGuarded()
			{
				setInput(new FileEditorInput(file));
			}
		}, Exec.ASYNC);
	}

	public void addDependency(IResource resource)
	{
		dependencies.add(resource);
	}
	public void removeDependency(IResource resource)
	{
		dependencies.remove(resource);
	}

	public void addDependecyListener(IResourceListener listener)
	{
		dependencyListeners.add(listener);
	}
	public void removeDependencyListener(IResourceListener listener)
	{
		dependencyListeners.remove(listener);
	}

	private void fireDependencyChanged(final IResource dep)
	{
		// Each notification is queued asynchronously on the SWT thread and carries a single
		// resource.
		ExecDomain.SWT.schedule(new GuardedRunnable(this)
		{
			@Override
			public void runGuarded()
			{
				dependencyListeners.forEach(l -> {
					l.resourcesChanged(Collections.singleton(dep));
				});
			}
		}, Exec.ASYNC);
	}
	private void fireDependencyMoved(final IResource from, final IResource to)
	{
		ExecDomain.SWT.schedule(new GuardedRunnable(this)
		{
			@Override
			public void runGuarded()
			{
				dependencyListeners.forEach(l -> {
					l.resourceMoved(from, to);
				});
			}
		}, Exec.ASYNC);
	}
	private void fireDependencyRemoved(final IResource dep)
	{
		ExecDomain.SWT.schedule(new GuardedRunnable(this)
		{
			@Override
			public void runGuarded()
			{
				dependencyListeners.forEach(l -> {
					l.resourcesRemoved(Collections.singleton(dep));
				});
			}
		}, Exec.ASYNC);
	}

	/**
	 * Subclasses build their model from the file. An exception thrown here is logged by
	 * setFileInput and stored in error.
	 */
	public abstract void deserializeModel(IFile file, IProgressMonitor monitor) throws IOException;

	/**
	 * Inputs that are not workspace files are not loaded; only a severe log entry is written.
	 */
	public void deserializeModel(IEditorInput input, IProgressMonitor monitor)
	{
		log.severe("Can't read \"" + input.getName() + "\n. try importing it into to workspace.");
	}

	protected void closeEditorFor(FileEditorInput fei, Object[] objects)
	{
		// Each entry equal to the editor's file schedules its own asynchronous close.
		for (Object o: objects) {
			if (fei.getFile().equals(o))
				closeEditor(Exec.ASYNC);
		}
	}

	@Override
	public void historyNotification(final OperationHistoryEvent event)
	{
		// Only a DeleteResourcesOperation whose affected objects include this editor's file leads
		// to a close.
		if (getEditorInput() instanceof FileEditorInput &&
				event.getEventType() == 1) {
			FileEditorInput ffi = (FileEditorInput) getEditorInput();
			if (event.getOperation() instanceof DeleteResourcesOperation) {
				closeEditorFor(ffi, ((DeleteResourcesOperation) event.getOperation()).getAffectedObjects());
			}
		}
	}

	public void invokeEditorAction(IEditorActionDelegate action)
	{
		// The delegate is cast to IAction, so it must implement both interfaces or a
		// ClassCastException is thrown.
		action.setActiveEditor((IAction) action, this);
		action.run((IAction) action);
	}
	public void setIsLoading(boolean isLoading)
	{
		editorIsLoading = isLoading;
	}
	public void setIsSaving(boolean isSaving)
	{
		editorIsSaving = isSaving;
	}
	public boolean isSaving()
	{
		return editorIsSaving;
	}
	public boolean isLoading()
	{
		return editorIsLoading;
	}
	public boolean hasError()
	{
		if (error != null)
			return true;
		return false;
	}

}
