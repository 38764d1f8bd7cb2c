package org.welrano.util;

/**
 * An element of the system-info tree. toString() is its name.
 */
public interface ISystemInfoProvider {

	/**
	 * The SystemInfo.generation in which the element was created.
	 */
	int getCreationTime();
}
