/*
 * Supplies attribute values for workspace resources: size, modification date, tags and parent
 * folder are computed directly, and any other name is read as a stored resource property, falling
 * back to the inherited default attributes. The attribute list puts generator attribute names
 * ahead of the inherited ones.
 */
package org.welrano.preview;

import java.util.Date;

import org.welrano.caf.DefaultAttributesAdapter;
import org.welrano.io.WorkspaceResources;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.core.resources.IResource;

public class ResourceAttributeAdapter extends DefaultAttributesAdapter {

	private static final long serialVersionUID = 5419522401699083562L;
	
	private static final String TAGS = "Tag";

	public static final String SIZE = "Size";
	
	public static final String MODIFIED = "Modified";
	
	public static final String FOLDER = "Folder";


	public ResourceAttributeAdapter() {
		attributes = (String[]) ArrayUtilities.cat(PreviewGeneratorRegistry.getDefault().getAttributes(), super.getAttributes());
	}

	@Override
	public Object getAttributeValue(Object object, String name) {

		// The casts below rely on callers passing only objects for which hasAttributes is true,
		// that is IResource instances.
		if (name.equals(SIZE)) {
			return WorkspaceResources.getSize((IResource) object);
		}
		else if (name.equals(MODIFIED)) {
			return new Date(((IResource) object).getLocalTimeStamp());
		}
		else if (name.equals(TAGS)) {
			return WorkspaceResources.getTags((IResource) object);
		}
		else if (name.equals(FOLDER)) {
			// Return the parent folder
			return TextUtilities.getParentPath(super.getAttributeValue(object, DefaultAttributesAdapter.ATTRS[0]).toString());
		}
		// A stored property takes precedence; the inherited value is used only when no property is
		// set and the name is one of DefaultAttributesAdapter.ATTRS, otherwise null comes back.
		Object o = AbstractPreviewGenerator.getProperty((IResource) object, name);
		if (o == null) {
			// If no property is set, fall back to the default attributes
			for (String a: DefaultAttributesAdapter.ATTRS) {
				if (a.equals(name)) {
					return super.getAttributeValue(object, name);
				}
			}
		}
		return o;
	}

	/**
	 * Cached list of property names
	 */
	private String[] attributes;

	@Override
	public String[] getAttributes() {
		return attributes;
	}

	@Override
	public boolean hasAttributes(Object object) {
		return object instanceof IResource;
	}
}
