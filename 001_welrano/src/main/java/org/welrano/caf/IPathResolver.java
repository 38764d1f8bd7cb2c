package org.welrano.caf;

import org.eclipse.core.resources.IResource;

/**
 * Maps an object's stored path strings to workspace resources and back.
 */
public interface IPathResolver {

	/**
	 * The resource of the path; may be a handle of a missing resource.
	 */
	IResource resolve(String path);

	/**
	 * The path string stored for the resource.
	 */
	String toString(IResource resource);

	/**
	 * The start location of the workspace dialogs.
	 */
	IResource defaultContainer();
}
