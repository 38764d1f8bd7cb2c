/*
 * Shows a workspace folder-selection dialog in which double-clicking a tree entry confirms the
 * choice, and returns the chosen folder as an IPath or a string. After the dialog builds its
 * contents, the first Tree in its widget hierarchy is found and its JFace viewer is reached
 * through the column-viewer data key. The viewer is stored and the dialog is registered as its
 * double-click listener. Results are read after open returns and are null when nothing was chosen.
 */
package org.welrano.ui;

import org.welrano.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

public class WorkspaceContainerDialog extends ContainerSelectionDialog implements IDoubleClickListener {

    private final Managed<TreeViewer> treeViewer = new Managed<TreeViewer>();

    public WorkspaceContainerDialog(Shell parentShell, IContainer rootContainer, boolean allowNewContainerName, String description) {
        this(parentShell, rootContainer, null, allowNewContainerName, description);
    }

    public WorkspaceContainerDialog(Shell parentShell, IContainer rootContainer, IResource initialContainer, boolean allowNewContainerName, String description) {
        // A container passed as initialContainer also becomes the dialog's root instead of
        // rootContainer. Any non-null initialContainer is preselected.
        super(parentShell, initialContainer instanceof IContainer ? (IContainer) initialContainer : rootContainer, allowNewContainerName, description);
        if (initialContainer != null) {
            setInitialSelections(new Object[]{initialContainer});
        }
    }

    @Override
    protected Control createContents(Composite parent) {
        Control result = super.createContents(parent);
        // the tree's viewer column gives access to the dialog's tree viewer
        ViewerColumn viewer = (ViewerColumn) findTree(result).getData("org.eclipse.jface.columnViewer");
        // Only a TreeViewer is stored and listened to. Any other viewer gets no double-click
        // handling.
        if (viewer.getViewer() instanceof TreeViewer) {
            treeViewer.set((TreeViewer) viewer.getViewer());
            treeViewer.addDoubleClickListener(this);
        }
        return result;
    }

    /**
     * Searches depth-first and returns the first Tree it finds, or null if the hierarchy has none.
     */
    private Tree findTree(Control result) {
        if (result instanceof Tree) {
            return (Tree) result;
        } else if (result instanceof Composite) {
            for (Control control : ((Composite) result).getChildren()) {
                Tree realControl = findTree(control);
                if (realControl != null) {
                    return realControl;
                }
            }
            return null;
        } else {
            return null;
        }

    }

    public void doubleClick(DoubleClickEvent event) {
        // A double-click with an empty selection does nothing, so the dialog is never confirmed
        // without a choice.
        if (!treeViewer.get().getSelection().isEmpty()) {
            okPressed();
        }
    }

    public String openAndGetResult() {
        open();
        IPath path = getSingleResult();
        return path == null ? null : TextUtilities.toString(path);
    }

    /**
     * Returns the first selected path, or null when the dialog was cancelled or produced no
     * result.
     */
    public IPath getSingleResult() {
        Object[] result = getResult();
        return result == null || result.length <= 0 ? null : (IPath) result[0];
    }

    public TreeViewer getTreeViewer() {
        return treeViewer.get();
    }

}
