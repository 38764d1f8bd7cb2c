package org.welrano.preview;

import java.text.DecimalFormat;

import org.welrano.io.WorkspaceResources;
import org.welrano.ui.Activator;
import org.welrano.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

/**
 * A class for image preview generation.
 * Image previews should always be scaled to a target size to avoid problems with expensive original image sizes.
 */
public abstract class AbstractPreviewGenerator {
    /**
     * Shared by putProperty(double), so how precisely a double property reads back depends on this
     * format.
     */
    private static final DecimalFormat NUM_FMT = TextUtilities.decimalFormatFix(3);

    private String[] attributes;

    /**
     * @param file file to generate preview from
     * @param width target image width
     * @param height target image height
     * @return constructed preview image
     */
    public abstract Image preview(IFile file, int width, int height);

    /**
     * @return list of supported content types
     */
    public abstract String[] getContentTypes();

    /**
     * The varargs array is stored as given, and getAttributes returns that same array rather than
     * a copy.
     */
    public AbstractPreviewGenerator(String... attributes) {
        this.attributes = attributes;
    }

    /**
     * @return resource property or <code>null</code>
     */
    public static String getProperty(IResource r, String name) {
        // A CoreException is swallowed, so null here means either "not set" or "could not be
        // read".
        try {
            return r.getPersistentProperty(WorkspaceResources.getQualifiedName(Activator.ID, name));
        } catch (CoreException e) {
        }
        return null;
    }

    public static void putProperty(IResource r, String name, String value) throws CoreException {
        r.setPersistentProperty(WorkspaceResources.getQualifiedName(Activator.ID, name), value);
    }

    public static void putProperty(IResource r, String name, double value) throws CoreException {
        r.setPersistentProperty(WorkspaceResources.getQualifiedName(Activator.ID, name), NUM_FMT.format(value));
    }

    public static void putProperty(IResource r, String name, int value) throws CoreException {
        r.setPersistentProperty(WorkspaceResources.getQualifiedName(Activator.ID, name), Integer.toString(value));
    }

    public static void putProperty(IResource r, String name, boolean value) throws CoreException {
        r.setPersistentProperty(WorkspaceResources.getQualifiedName(Activator.ID, name), Boolean.toString(value));
    }

    /**
     * Unlike getProperty, read failures propagate. A null or empty value reads as false.
     */
    public static boolean getBooleanProperty(IResource r, String name) throws CoreException {
        String value = r.getPersistentProperty(WorkspaceResources.getQualifiedName(Activator.ID, name));
        if (value == null || value.length() == 0) {
            return false;
        } else {
            // Only the first character counts, ignoring case: "false" and "F" give false, while
            // "true", "yes" or "0" give true. This matches what putProperty(boolean) writes.
            return value.toLowerCase().charAt(0) != 'f';
        }
    }

    public static boolean hasProperty(IResource r, String name) throws CoreException {
        // An empty string still counts as present.
        if (r.getPersistentProperty(WorkspaceResources.getQualifiedName(Activator.ID, name)) != null) {
            return true;
        } else {
            return false;
        }
    }

    public String[] getAttributes() {
        return attributes;
    }
}
