/*
 * Provides a file dialog over Eclipse workspace resources by answering the generic
 * AbstractFileDialog questions (existence, children, names, images, type, size, timestamps) for
 * IResource objects, and keeps its explorer in step with workspace changes. A ResourceMonitor
 * created in the constructor reports additions, moves, removals and content changes, and the
 * listener methods then refresh the affected parent folders and the explorer tree. What gets
 * watched follows the selection: every explorer selection change registers the selected resources
 * and all their ancestors with the monitor. The shieldRefreshInternal counter makes
 * refreshInternal a no-op while such event handling runs, and dispose must be called to detach and
 * release the monitor.
 */
package org.welrano.ui;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.welrano.collections.IdentityHashSet;
import org.welrano.io.IResourceListener;
import org.welrano.io.MIME;
import org.welrano.io.ResourceMonitor;
import org.welrano.io.WorkspaceResources;
import org.welrano.swt.ImageRegistry;
import org.welrano.threads.Exec;
import org.welrano.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CopyResourceAction;
import org.eclipse.ui.actions.CreateFileAction;
import org.eclipse.ui.actions.CreateFolderAction;
import org.eclipse.ui.actions.DeleteResourceAction;
import org.eclipse.ui.actions.MoveResourceAction;
import org.eclipse.ui.actions.RenameResourceAction;
import org.eclipse.ui.ide.ResourceSelectionUtil;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class WorkspaceFileDialog extends AbstractFileDialog<IResource> implements IResourceListener,
        ISelectionChangedListener {

    /** button id of the import button */
    private static final int IMPORT_ID = 1024;

    /**
     * The label provider used for the display names of the resources
     */
    private static ILabelProvider LABEL_PROVIDER;

    /** root IResource of the dialog, the workspace root if none is given */
    private IResource root;

    /** initially selected resource, the root if none is given */
    private IResource initialSelection;

    /**
     * Watches the resources that selectionChanged registers and calls this dialog back on changes;
     * one per dialog, released in dispose.
     */
    private ResourceMonitor monitor;
    /**
     * Nesting depth of monitor-event handling; while above zero refreshInternal returns at once,
     * and the try/finally blocks keep it balanced even when a refresh throws.
     */
    private int shieldRefreshInternal;

    /**
     * Shows a open file dialog.<br>
     * <br>
     *
     * @param root the root resource
     * @param initialSelection is a default proposal when the dialog is shown
     * @param filterExtensions are file extensions - as String - that will be used as filter.
     */
    public WorkspaceFileDialog(Shell parent, int style, String title, IResource root, IResource initialSelection,
            String... filterExtensions) {
        // Delegates with no composite extension.
        this(parent, style, null, title, root, initialSelection, filterExtensions);
    }

    public WorkspaceFileDialog(Shell parent, int style, ICompositeExtension compositeExtension, String title,
            IResource root, IResource initialSelection, String... filterExtensions) {
        super(parent, IResource.class, style, compositeExtension);
        monitor = new ResourceMonitor("workspace file dialog");
        setText(title);
        // A null root falls back to the workspace root, and the next line reads this.root, so the
        // initial selection falls back to the already resolved root.
        this.root = root == null ? WorkspaceResources.getWorkspaceRoot() : root;
        this.initialSelection = initialSelection == null ? this.root : initialSelection;
        setFilterExtensions(filterExtensions);

        // Subscribes this dialog to four kinds of change; only added, removed, content-changed and
        // moved callbacks do work, resourcesChanged is empty.
        monitor.addResourceListener(this, EnumSet.of(ResourceMonitor.ResourceChange.ADDED, //
                ResourceMonitor.ResourceChange.MOVED, //
                ResourceMonitor.ResourceChange.REMOVED, //
                ResourceMonitor.ResourceChange.CONTENT_CHANGED //
        ));
    }

    @Override
    public void dispose() {
        // The listener is removed before the monitor is disposed, and the base dialog is disposed
        // last.
        monitor.removeResourceListener(this);
        monitor.dispose();
        super.dispose();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Control control = super.createDialogArea(parent);
        // Every later selection in the explorer goes through selectionChanged, which adds the
        // selection and its ancestors to the monitor.
        explorerUI.get().addSelectionChangedListener(this);

        // A synthetic event feeds the initial result to selectionChanged, so it and its ancestors
        // are monitored from the moment the dialog opens, before the user selects anything.
        IResource selection = getSingleResult();
        if (selection != null) {
            selectionChanged(new SelectionChangedEvent( //
                    explorerUI.get().getTableViewer(), //
                    new StructuredSelection(selection)
                    //
                    ));
        }

        return control;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buttonPressed(int buttonId) {
        // The base class handles the standard buttons first; only the import id is handled here,
        // and when newImportDialog returns null nothing happens.
        super.buttonPressed(buttonId);
        switch (buttonId) {
        case IMPORT_ID:
            WizardDialog wizardDialog = WizardUtilities.newImportDialog(getShell(), explorerUI.get().getSelection());
            if (wizardDialog != null) {
                wizardDialog.open();
                // Refreshes after the wizard closes so that imported resources appear in the
                // explorer.
                explorerUI.get().refresh();
            }
            break;
        }
    }

    public boolean exists(IResource fsObject) {
        return fsObject.exists();
    }

    public Object getRoot() {
        return root;
    }

    public String getAbsolutePath(IResource fsObject) {
        return TextUtilities.toString(fsObject.getFullPath());
    }

    public IResource[] getFiles(IResource directory) throws IOException {
        try {
            // Both a failed member lookup and the ClassCastException from passing a plain file are
            // wrapped in an IOException whose message is the resource's full path.
            return WorkspaceResources.members((IContainer) directory);
        } catch (Throwable e) {
            throw new IOException(TextUtilities.toString(directory.getFullPath()), e);
        }
    }

    public String getDisplayName(IResource fsObject) {
        // Display names come from the shared WorkbenchLabelProvider rather than from getName.
        return getLabelProvider().getText(fsObject);
    }

    public Image getImage(IResource fsObject) {
        return ImageRegistry.getFileImage(fsObject);
    }

    public ImageDescriptor getImageDescriptor(IResource fsObject) {
        return ImageRegistry.getFileImageDescriptor(fsObject);
    }

    /**
     * Get the label provider used for the display names of the resources
     */
    private static ILabelProvider getLabelProvider() {
        if (LABEL_PROVIDER == null) {
            LABEL_PROVIDER = new WorkbenchLabelProvider();
        }
        return LABEL_PROVIDER;
    }

    public IResource getDefaultSelection() {
        return initialSelection;
    }

    public String getName(IResource fsObject) {
        return fsObject.getName();
    }

    public IResource getParentDirectory(IResource directory) {
        return directory.getParent();
    }

    public String getTypeDescription(IResource fsObject) {
        // Anything that is not a file, including projects and the workspace root, gets the
        // localized folder label; files get a content type looked up from their name.
        return isDirectory(fsObject) ? I18N.FILE_FOLDER.value() : MIME.getContentTypeFor(fsObject.getName());
    }

    public boolean isDirectory(IResource fsObject) {
        // Defined as the negation of isFile, so projects and the workspace root count as
        // directories.
        return !isFile(fsObject);
    }

    public boolean isFile(IResource fsObject) {
        // Only IResource.FILE counts as a file; every other type falls through to false.
        switch (fsObject.getType()) {
        case IResource.FILE:
            return true;
        }
        return false;
    }

    public long lastModified(IResource fsObject) {
        return (fsObject.getLocalTimeStamp());
    }

    public long length(IResource fsObject) {
        File file = WorkspaceResources.toFile(fsObject);
        // Returns -1 when the resource has no local file; for a local path that does not exist,
        // java.io.File.length gives 0.
        return file == null ? -1 : file.length();
    }

    public IResource newFile(IResource directory, String name) {
        // Builds a handle relative to the directory; Eclipse's getFile creates nothing on disk.
        return ((IContainer) directory).getFile(new Path(name));
    }

    public IResource newFile(String path) {
        // The path is workspace-relative, so "proj/dir/a.txt" names a.txt in folder dir of project
        // proj; Eclipse requires at least a project and a file segment here.
        return WorkspaceResources.getWorkspaceRoot().getFile(new Path(path));
    }

    public IPath getResult() {
        IResource result = getSingleResult();
        // Returns the workspace-relative full path of the single result, or null when nothing is
        // chosen.
        return result == null ? null : result.getFullPath();
    }

    public void refreshInternal(final IResource resource) {
        // Suppressed while a monitor event is being handled.
        if (shieldRefreshInternal > 0)
            return;

        if (resource == null)
            return;

        // The synchronous workspace refresh runs on the calling thread under a busy cursor, and
        // any failure is swallowed so the dialog keeps working.
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
            public void run() {
                try {
                    WorkspaceResources.refresh(resource, Exec.SYNC);
                } catch (Throwable ignore) {
                }
            }
        });
    }

    @Override
    public String getSeparator() {
        // Workspace paths use '/' on every platform.
        return "/";
    }

    @Override
    protected Set<IResource> newSet() {
        // Uses equals-based membership, unlike the identity set built in selectionChanged.
        return new HashSet<IResource>();
    }

    @Override
    protected IAction[] createActions() {
        ISharedImages images;
        try {
            // The workbench may be unavailable; the actions are then created without images.
            images = PlatformUI.getWorkbench().getSharedImages();
        } catch (Throwable t) {
            images = null;
        }

        CreateFileAction createFileAction = new CreateFileAction(this);
        CreateFolderAction createFolderAction = new CreateFolderAction(this);
        CopyResourceAction copyAction = new CopyResourceAction(this);
        DeleteResourceAction deleteAction = new DeleteResourceAction(this);
        MoveResourceAction moveAction = new MoveResourceAction(this);
        // Passing the explorer's tree lets the rename action edit names inline in that tree.
        RenameResourceAction renameAction = new RenameResourceAction(this, explorerUI.get().getTreeViewer().getTree());

        IAction[] actions = { //
        createFileAction, //
                createFolderAction, //
                copyAction, //
                deleteAction, //
                moveAction, //
                renameAction, //
        };

        {
            // Action definition ids link each action to the standard workbench command, so its key
            // binding applies.
            createFileAction.setActionDefinitionId("org.eclipse.ui.newWizard");
        }

        {
            if (images != null) {
                copyAction.setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
                copyAction.setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
            }
            copyAction.setActionDefinitionId("org.eclipse.ui.edit.copy");
        }

        {
            if (images != null) {
                deleteAction.setDisabledImageDescriptor(images
                        .getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
                deleteAction.setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
            }
            deleteAction.setActionDefinitionId("org.eclipse.ui.edit.delete");
        }

        {
            moveAction.setActionDefinitionId("org.eclipse.ui.edit.move");
        }

        {
            renameAction.setActionDefinitionId("org.eclipse.ui.edit.rename");
        }

        return actions;
    }

    // events from the workspace resources plugin
    public void resourcesAdded(Collection<IResource> resources) {
        // Additions are handled as a content change of the affected resources.
        resourcesContentChanged(resources);
    }

    // events from the workspace resources plugin
    public void resourcesRemoved(Collection<IResource> resources) {
        // Removals are handled as a content change of the affected resources.
        resourcesContentChanged(resources);
    }

    // events from the workspace resources plugin
    public void resourcesChanged(Collection<IResource> resources) {
    }

    // events from the workspace resources plugin
    public void resourcesContentChanged(Collection<IResource> resources) {
        // Raising the counter first keeps refreshInternal from running during the refreshes below.
        ++shieldRefreshInternal;
        try {
            for (IResource iResource : resources) {
                // when a resource is added: refresh parent directory
                // when a resource is deleted: refresh parent directory
                refresh(iResource.getParent());
            }

            // refresh the tree
            explorerUI.get().refresh();
        } finally {
            --shieldRefreshInternal;
        }
    }

    // events from the workspace resources plugin
    public void resourceMoved(IResource from, IResource to) {
        ++shieldRefreshInternal;
        try {
            // Both the old and the new parent are refreshed, so the item leaves one folder and
            // shows up in the other.
            refresh(from.getParent());
            refresh(to.getParent());

            // refresh the tree
            explorerUI.get().refresh();
        } finally {
            --shieldRefreshInternal;
        }
    }

    // selection events from the explorer: monitor the selected resources and their ancestors
    public void selectionChanged(SelectionChangedEvent event) {
        // Ancestors shared by several selected resources are added only once when they are the
        // same instance.
        IdentityHashSet<IResource> resources = new IdentityHashSet<IResource>();
        for (Object o : SelectionUtilities.elements(event)) {
            if (o instanceof IResource) {
                addRecursiveToRoot((IResource) o, resources);
            }
        }
        monitor.addResources(resources, ResourceMonitor.FIRE_EVENT);
    }

    /**
     * Walks up getParent until it returns null at the workspace root; for /p/d/f.txt this collects
     * f.txt, d, p and the root, four entries.
     */
    private void addRecursiveToRoot(IResource r, Set<IResource> resources) {
        resources.add(r);
        IContainer parent = r.getParent();
        if (parent == null)
            return;
        addRecursiveToRoot(parent, resources);
    }

    protected boolean showCtxMenu(IStructuredSelection selection) {
        // An empty selection shows no context menu.
        if (selection.isEmpty())
            return false;

        // The menu shows only when every selected element is a project, folder or file.
        if (ResourceSelectionUtil.allResourcesAreOfType(selection, IResource.PROJECT | IResource.FOLDER
                | IResource.FILE)) {
            return true;
        }

        return false;
    }
}
