package org.welrano.util;

import java.io.PrintWriter;

/**
 * An object tracked for memory debugging, shown in the system-info tree.
 */
public interface IMemoryTrackerObject {

	boolean hasStackTrace();

	/**
	 * Prints the stack trace of the object's allocation.
	 */
	void printStackTrace(PrintWriter pw);

	/**
	 * The SystemInfo.generation in which the object was created.
	 */
	int getCreationTime();

	String getMemoryTrackerName();

	String getMemoryTrackerInfo();

	/**
	 * The size in bytes, 0 when unknown.
	 */
	long getMemoryTrackerSize();
}
