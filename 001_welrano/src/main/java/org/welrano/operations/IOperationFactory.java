package org.welrano.operations;

import java.lang.reflect.Method;

import org.eclipse.core.commands.operations.IUndoContext;

/**
 * Used only for undo contexts whose exact class was registered through
 * OperationManager.setOperationFactory. Other contexts get a plain Operation.
 */
public interface IOperationFactory {

	/**
	 * Creates a new operation
	 * 
	 * @param label
	 *            or null to be calculated
	 * @param ctx
	 *            undo/redo context for the operation
	 */
	public Operation newOperation(Method method, String label, IUndoContext ctx,
			Object[] params);

}
