/*
 * Supplies the navigator base icon for a project from this plugin's SVG icons, loaded through
 * ImageRegistry.
 */
package org.welrano.ui;

import org.welrano.swt.ImageRegistry;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.internal.ide.model.WorkbenchProject;

@SuppressWarnings("restriction")
public class ProjectAdapter extends WorkbenchProject {

    private static final String CE_LIB_NAME = "ce.lib";
    private static final String ESRI_LIB_NAME = "ESRI.lib";

    @Override
    protected ImageDescriptor getBaseImage(IResource resource) {
        ImageDescriptor image = null;
        String imagePath;

        // Only the two library project names get the library icon; every other project gets the
        // main folder icon.
        if (resource.getName().equals(CE_LIB_NAME) || resource.getName().equals(ESRI_LIB_NAME))
            imagePath = "/icons/CE-navigator-esriLib.svg";
        else
            imagePath = "/icons/CE-navigator-mainFolder.svg";

        image = ImageRegistry.getPluginImageDescriptor(Activator.ID, imagePath);

        return image;
    }

}
