/*
 * Watches workspace resources and reports their changes to listeners. The constructor subscribes
 * to POST_CHANGE events. Callers register resources with flag bits and listeners with the change
 * kinds they want. On each event, resourceChanged walks the delta tree and keeps only resources
 * that isReported accepts. It sorts them into added, removed, moved and changed lists. It then
 * schedules one asynchronous task on ExecDomain.SWT that gives each listener the lists it asked
 * for. dispose unsubscribes and clears both maps.
 */
package org.welrano.io;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.welrano.rcp.Activator;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;

/**
 * Watches workspace resources and hands their changes to IResourceListeners on the UI thread.
 */
public class ResourceMonitor implements IResourceChangeListener {

	public enum ResourceChange {
		ADDED, REMOVED, MOVED, CHANGED, CONTENT_CHANGED
	}

	/** Changes of the resource are reported. */
	public static final int FIRE_EVENT = 1;
	/** Changes below a watched container are not reported. */
	public static final int IGNORE_CHILDREN = 2;

	private final String name;
	/**
	 * Maps each resource to a bit mask of FIRE_EVENT and IGNORE_CHILDREN. It is concurrent because
	 * resourceChanged also writes move targets into it while callers may be adding resources.
	 */
	private final Map<IResource, Integer> watched = new ConcurrentHashMap<>();
	private final Map<IResourceListener, EnumSet<ResourceChange>> listeners = new ConcurrentHashMap<>();

	public ResourceMonitor(String name) {
		this.name = name;
		// The subscription starts here, so events can arrive before any listener is added;
		// resourceChanged returns early while the listener map is empty.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
	}

	public void addResourceListener(IResourceListener listener, EnumSet<ResourceChange> changes) {
		listeners.put(listener, changes);
	}

	public void removeResourceListener(IResourceListener listener) {
		listeners.remove(listener);
	}

	public void addResource(IResource resource, int flags) {
		watched.put(resource, flags);
	}

	public void addResources(Collection<? extends IResource> resources, int flags) {
		for (IResource r : resources)
			addResource(r, flags);
	}

	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		listeners.clear();
		watched.clear();
	}

	/**
	 * True when the resource is watched with FIRE_EVENT, or lies below a container watched with
	 * FIRE_EVENT and without IGNORE_CHILDREN.
	 */
	private boolean isReported(IResource r) {
		// An exact entry decides alone: a resource stored with flags 2 is not reported even under
		// a container stored with flags 1.
		Integer flags = watched.get(r);
		if (flags != null)
			return (flags & FIRE_EVENT) != 0;
		// Walks up to the root: flags 1 on a project reports /p/a/b.txt, while flags 3 on it does
		// not.
		for (IResource p = r.getParent(); p != null; p = p.getParent()) {
			flags = watched.get(p);
			if (flags != null && (flags & FIRE_EVENT) != 0 && (flags & IGNORE_CHILDREN) == 0)
				return true;
		}
		return false;
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		if (event.getDelta() == null || listeners.isEmpty())
			return;
		List<IResource> added = new ArrayList<>(), removed = new ArrayList<>(), changed = new ArrayList<>(), content = new ArrayList<>();
		List<IResource[]> moved = new ArrayList<>();
		try {
			event.getDelta().accept(delta -> {
				IResource r = delta.getResource();
				// Returning true still visits the children, because a child may be watched when
				// its parent is not.
				if (!isReported(r))
					return true;
				int f = delta.getFlags();
				switch (delta.getKind()) {
				case IResourceDelta.ADDED:
					// An addition that carries MOVED_FROM is left out, because the REMOVED side
					// already records the pair as a move.
					if ((f & IResourceDelta.MOVED_FROM) == 0)
						added.add(r);
					break;
				case IResourceDelta.REMOVED:
					if ((f & IResourceDelta.MOVED_TO) != 0) {
						IResource to = ResourcesPlugin.getWorkspace().getRoot().findMember(delta.getMovedToPath());
						if (to != null)
							watched.put(to, watched.getOrDefault(r, FIRE_EVENT));
						moved.add(new IResource[] { r, to });
					} else {
						removed.add(r);
					}
					break;
				case IResourceDelta.CHANGED:
					changed.add(r);
					// A content change also stays in changed, so a listener that asked for both
					// kinds gets it in both calls.
					if (WorkspaceResources.isContentChange(f))
						content.add(r);
					break;
				default:
					break;
				}
				return true;
			});
		} catch (CoreException e) {
			Activator.getDefault().log.warning(name, e);
		}
		// content is a subset of changed and need not be tested; moves alone still lead to
		// delivery.
		if (added.isEmpty() && removed.isEmpty() && changed.isEmpty() && moved.isEmpty())
			return;
		ExecDomain.SWT.schedule(() -> {
			listeners.forEach((listener, kinds) -> {
				if (kinds.contains(ResourceChange.ADDED) && !added.isEmpty())
					listener.resourcesAdded(added);
				if (kinds.contains(ResourceChange.REMOVED) && !removed.isEmpty())
					listener.resourcesRemoved(removed);
				if (kinds.contains(ResourceChange.MOVED))
					for (IResource[] m : moved)
						listener.resourceMoved(m[0], m[1]);
				if (kinds.contains(ResourceChange.CHANGED) && !changed.isEmpty())
					listener.resourcesChanged(changed);
				if (kinds.contains(ResourceChange.CONTENT_CHANGED) && !content.isEmpty())
					listener.resourcesContentChanged(content);
			});
		}, Exec.ASYNC);
	}
}
