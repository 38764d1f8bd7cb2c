package org.welrano.util;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The global system-info tree: the Java heap and the system properties.
 */
public final class SystemInfoTree {

	/**
	 * Absolute paths such as "/mem/heap" of subtrees whose structure changes; the view drains it.
	 */
	public static final Queue<String> SYS_INFO_ROOTS = new ConcurrentLinkedQueue<>();

	private static final SystemInfoNode ROOT = createRoot();

	private SystemInfoTree() {}

	private static SystemInfoNode createRoot() {
		SystemInfoNode root = new SystemInfoNode("/", null);
		Runtime rt = Runtime.getRuntime();
		SystemInfoNode heap = root.getChild("mem", true).getChild("heap", true);
		heap.add(new SystemInfoLeaf("used", () -> TextUtilities.toMemSize(rt.totalMemory() - rt.freeMemory())));
		heap.add(new SystemInfoLeaf("total", () -> TextUtilities.toMemSize(rt.totalMemory())));
		heap.add(new ConstSystemInfoLeaf("max", TextUtilities.toMemSize(rt.maxMemory())));
		SystemInfoNode props = root.getChild("system properties", true);
		System.getProperties().stringPropertyNames().stream().sorted()
				.forEach(key -> props.add(new ConstSystemInfoLeaf(key, System.getProperty(key))));
		return root;
	}

	public static SystemInfoNode getRoot() {
		return ROOT;
	}
}
