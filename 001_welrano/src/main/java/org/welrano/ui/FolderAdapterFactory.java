/*
 * Supplies workbench adapters for resources: a request for IWorkbenchAdapter yields a new
 * FolderAdapter for an IFolder and a new ProjectAdapter for an IProject.
 */
package org.welrano.ui;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class FolderAdapterFactory implements IAdapterFactory {

    @Override
    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof IFolder) {
            return adapterType.cast(new FolderAdapter());
        }
        if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof IProject) {
            return adapterType.cast(new ProjectAdapter());
        }
        // Any other object or adapter type gets null.
        return null;
    }

    @Override
    public Class<?>[] getAdapterList() {
        return new Class[] { IWorkbenchAdapter.class };
    }

}
