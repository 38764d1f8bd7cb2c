package org.welrano.threads;

/**
 * How a runnable is scheduled: SYNC blocks until it has run, ASYNC queues it and returns.
 */
public enum Exec {
	SYNC, ASYNC
}
