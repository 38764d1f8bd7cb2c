package org.welrano.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * An inner node of the system-info tree. Children are nodes, leaves or references to tracked objects.
 */
public class SystemInfoNode implements ISystemInfoProvider, IWorkbenchAdapter {

	private final String name;
	private final SystemInfoNode parent;
	private final int creationTime = SystemInfo.generation;
	private final List<Object> children = new ArrayList<>();

	public SystemInfoNode(String name, SystemInfoNode parent) {
		this.name = name;
		this.parent = parent;
	}

	public synchronized void add(Object child) {
		children.add(child);
	}

	@Override
	public synchronized Object[] getChildren(Object o) {
		return children.toArray();
	}

	/**
	 * The child node of that name; with create a missing one is added, else null is returned.
	 */
	public synchronized SystemInfoNode getChild(String childName, boolean create) {
		for (Object child : children)
			if (child instanceof SystemInfoNode && child.toString().equals(childName))
				return (SystemInfoNode) child;
		if (!create)
			return null;
		SystemInfoNode node = new SystemInfoNode(childName, this);
		children.add(node);
		return node;
	}

	/**
	 * The number of elements below this node.
	 */
	public int getTotalChildCount(int generation) {
		int count = 0;
		for (Object child : getChildren(this)) {
			count++;
			if (child instanceof SystemInfoNode)
				count += ((SystemInfoNode) child).getTotalChildCount(generation);
		}
		return count;
	}

	/**
	 * The sum of the sizes of the tracked objects below this node.
	 */
	public int getTotalSize(int generation) {
		long size = 0;
		for (Object child : getChildren(this)) {
			if (child instanceof java.lang.ref.Reference)
				child = ((java.lang.ref.Reference<?>) child).get();
			if (child instanceof SystemInfoNode)
				size += ((SystemInfoNode) child).getTotalSize(generation);
			else if (child instanceof IMemoryTrackerObject)
				size += ((IMemoryTrackerObject) child).getMemoryTrackerSize();
		}
		return (int) Math.min(Integer.MAX_VALUE, size);
	}

	@Override
	public int getCreationTime() {
		return creationTime;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	@Override
	public String getLabel(Object o) {
		return name;
	}

	@Override
	public Object getParent(Object o) {
		return parent;
	}

	@Override
	public String toString() {
		return name;
	}
}
