/*
 * Groups child undoable operations into one unit that the operation history executes, redoes and
 * undoes as a whole. Execute and redo run the children in the order they were added, and undo runs
 * them in reverse. Each pass stops at the first child whose status is an error or a cancel and
 * returns that status, so later children are not run. Any throwable from a child is wrapped in an
 * ExecutionException whose message is the DO name.
 */
package org.welrano.operations;

import java.util.ArrayList;

import org.welrano.rcp.Activator;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.ICompositeOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CompositeOperation extends AbstractOperation implements
		ICompositeOperation {

	/**
	 * Child operations in the order they were added; execute and redo walk it forward and undo
	 * walks it backward.
	 */
	ArrayList<IUndoableOperation> ops = new ArrayList<IUndoableOperation>();

	public CompositeOperation(String label) {
		super(label);
	}

	@Override
	public void add(IUndoableOperation operation) {
		ops.add(operation);
	}

	public void remove(IUndoableOperation operation) {
		ops.remove(operation);
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		try {
			for (int i = 0; i < ops.size(); ++i) {
				IStatus status = ops.get(i).execute(monitor, info);
				// A null status counts as success; matches tests severity bits, so a WARNING or
				// INFO status does not stop the loop.
				if (status != null && status.matches(IStatus.ERROR | IStatus.CANCEL)) {
					return status;
				}
			}
			// Reached only when every child finished without error or cancel; an empty list also
			// reaches here and reports OK.
			return new Status(IStatus.OK, Activator.ID, getLabel());
		} catch (Throwable t) {
			throw new ExecutionException(
					OperationManager.OP.DO.toString(), t);
		}
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		try {
			for (int i = 0; i < ops.size(); ++i) {
				IStatus status = ops.get(i).redo(monitor, info);
				if (status != null && status.matches(IStatus.ERROR | IStatus.CANCEL)) {
					return status;
				}
			}
			return new Status(IStatus.OK, Activator.ID, getLabel());
		} catch (Throwable t) {
			throw new ExecutionException(
					OperationManager.OP.DO.toString(), t);
		}
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		try {
			// undo in reverse order of execution
			for (int i = ops.size() - 1; i >= 0; --i) {
				IStatus status = ops.get(i).undo(monitor, info);
				if (status != null && status.matches(IStatus.ERROR | IStatus.CANCEL)) {
					return status;
				}
			}
			return new Status(IStatus.OK, Activator.ID, getLabel());
		} catch (Throwable t) {
			throw new ExecutionException(
					OperationManager.OP.DO.toString(), t);
		}
	}

}
