/*
 * Wraps one method, found by reflection, as an undoable operation that calls that same method for
 * do, redo, undo and dispose. The method tells these apart by the OP value passed as its first
 * argument. The params array holds the OP in slot 0, the undo context in slot 1 and the caller's
 * arguments from slot 2 on. Each action overwrites slot 0 before the call, so this one array is
 * reused across every call.
 */
package org.welrano.operations;

import java.lang.reflect.Method;

import org.welrano.rcp.Activator;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class Operation extends AbstractOperation {

	private Method method;
	private Object[] params;
	private Object instance;

	public Operation(Method method, String label, IUndoContext ctx,
			Object[] params) {
		// Without a label, one is built from the method name, e.g. "changeValue" becomes "Change
		// Value".
		super(label != null ? label : format(method.getName()));
		this.method = method;
		// slot 0 holds the OP, slot 1 the undo context
		this.params = new Object[params.length + 2];
		this.params[1] = ctx;
		final Object first = params.length > 0 ? params[0] : null;
		// The first caller argument becomes the call target only if it is an instance of the
		// method's declaring class; otherwise instance stays null and the method is invoked with
		// no target.
		if (first != null && method.getDeclaringClass().isAssignableFrom(first.getClass())) {
			this.instance = first;
		}
		System.arraycopy(params, 0, this.params, 2, params.length);
		this.addContext(ctx);
	}
	
	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		params[0] = OperationManager.OP.DO;
		try {
			// The whole array is passed as the argument list, so the method must take exactly
			// params.length + 2 parameters.
			method.invoke(instance, params);
			return new Status(IStatus.OK, Activator.ID, getLabel());
		} catch (Throwable t) {
			throw new ExecutionException(
					OperationManager.OP.DO.toString(), t);
		}
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		params[0] = OperationManager.OP.REDO;
		try {
			method.invoke(instance, params);
			return new Status(IStatus.OK, Activator.ID, getLabel());
		} catch (Throwable t) {
			throw new ExecutionException(
					OperationManager.OP.REDO.toString(), t);
		}
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		params[0] = OperationManager.OP.UNDO;
		try {
			method.invoke(instance, params);
			return new Status(IStatus.OK, Activator.ID, getLabel());
		} catch (Throwable t) {
			throw new ExecutionException(
					OperationManager.OP.UNDO.toString(), t);
		}
	}

	/**
	 * Failures here are swallowed, so disposing never throws.
	 */
	public void dispose() {
		params[0] = OperationManager.OP.DISPOSE;
		try {
			method.invoke(instance, params);
		} catch (Throwable t) {
			// ignore
		}		
	}
	
	/**
	 * Turns a camel case method name into a label, e.g. "changeValue" into
	 * "Change Value".
	 */
	private static String format(String name) {
		// Each uppercase letter after the first gets a space before it, e.g. "doIO" gives "Do I
		// O"; lowercase letters and digits are copied unchanged.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < name.length(); ++i) {
			if (i == 0) {
				buf.append(Character.toUpperCase(name.charAt(0)));
			} else if (Character.isUpperCase(name.charAt(i))) {
				buf.append(' ').append(name.charAt(i));
			} else {
				buf.append(name.charAt(i));
			}
		}
		return buf.toString();
	}

	/**
	 * Returns the live array, so slot 0 holds whichever OP was used last.
	 */
	public Object[] getParams() {
		return params;
	}
	
}
