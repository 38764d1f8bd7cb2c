package org.welrano.operations;

import org.eclipse.core.commands.operations.IUndoContext;

/**
 * Providers are asked in registration order. getUndoContext is what the purge handler disposes.
 */
public interface IUndoContextProvider {
	/**
	 * Gets the UndoContext for the given object, or null if this provider
	 * does not handle it.
	 */
	public IUndoContext getUndoContextFor(Object object);
	/**
	 * The undo context
	 */
	public IUndoContext getUndoContext();	
}
