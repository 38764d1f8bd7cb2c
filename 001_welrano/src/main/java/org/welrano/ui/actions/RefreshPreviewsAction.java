/*
 * Regenerates previews for the resources selected in a view: selectionChanged records the latest
 * selection, and run walks each selected resource, descending recursively into containers. For
 * each file it purges the cached preview from PreviewFactory and then requests it again. A failure
 * while listing a container is logged as a warning and skips only that container's members.
 */
package org.welrano.ui.actions;

import org.welrano.io.WorkspaceResources;
import org.welrano.preview.PreviewFactory;
import org.welrano.rcp.Log;
import org.welrano.ui.Activator;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class RefreshPreviewsAction implements IViewActionDelegate {

  private final static Log log = Activator.getDefault().log;

  /**
   * Stays null until the first selectionChanged, and run then does nothing because the instanceof
   * test fails.
   */
  ISelection selection;

  @Override
  public void run(IAction action) {
    if (selection instanceof IStructuredSelection) {
      for (Object element : ((IStructuredSelection) selection).toArray()) {
        if (element instanceof IResource) {
          refresh((IResource) element);
        }
      }
    }
  }

  private void refresh(IResource resource) {
    if (resource instanceof IContainer) {
      try {
        for (IResource member : WorkspaceResources.members((IContainer) resource)) {
          refresh(member);
        }
      } catch (Exception e) {
        log.warning(e);
      }
    } else if (resource instanceof IFile) {
      IFile file = (IFile) resource;
      // Purging comes before getPreview, so the request follows removal of the file's stored
      // preview.
      PreviewFactory.getDefault().purge(file);
      PreviewFactory.getDefault().getPreview(file);
    }
  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    this.selection = selection;
  }

  @Override
  public void init(IViewPart view) {
  }

}
