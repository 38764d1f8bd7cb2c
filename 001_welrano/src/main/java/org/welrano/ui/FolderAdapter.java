/*
 * Gives every workbench folder the plugin's sub-folder icon as its base image, leaving the rest of
 * the folder presentation to WorkbenchFolder.
 */
package org.welrano.ui;

import org.welrano.swt.ImageRegistry;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.internal.ide.model.WorkbenchFolder;

public class FolderAdapter extends WorkbenchFolder {
    private static final String ICON_SUB_FOLDER = "/icons/CE-navigator-subFolder.svg"; //$NON-NLS-1$
        
    @Override
    protected ImageDescriptor getBaseImage(IResource object) {
        return ImageRegistry.getPluginImageDescriptor(Activator.ID, ICON_SUB_FOLDER);
    }
}
