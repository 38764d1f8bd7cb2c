/*
 * A named leaf of the system-info tree whose value comes from a supplier; getValueString caches
 * the string form and calls the supplier again only when a different generation is passed in.
 */
package org.welrano.util;

import java.util.function.Supplier;

/**
 * A named value of the system-info tree, read anew once per generation.
 */
public class SystemInfoLeaf implements ISystemInfoProvider {

	private final String name;
	private final Supplier<?> value;
	private final int creationTime = SystemInfo.generation;
	/**
	 * -1 makes the first call with any other generation read the supplier.
	 */
	private int cachedGeneration = -1;
	private String cachedValue;

	public SystemInfoLeaf(String name, Supplier<?> value) {
		this.name = name;
		this.value = value;
	}

	public synchronized String getValueString(int generation) {
		if (generation != cachedGeneration) {
			cachedValue = String.valueOf(value.get());
			cachedGeneration = generation;
		}
		return cachedValue;
	}

	@Override
	public int getCreationTime() {
		return creationTime;
	}

	@Override
	public String toString() {
		return name;
	}
}
