package org.welrano.io;

import java.util.Collection;

import org.eclipse.core.resources.IResource;

/**
 * Receives the workspace changes of a ResourceMonitor, one method per ResourceMonitor.ResourceChange,
 * on the UI thread.
 */
public interface IResourceListener {

	void resourcesAdded(Collection<IResource> resources);

	void resourcesRemoved(Collection<IResource> resources);

	void resourceMoved(IResource from, IResource to);

	void resourcesChanged(Collection<IResource> resources);

	void resourcesContentChanged(Collection<IResource> resources);
}
