package org.welrano.operations;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.ISetCallback;
import org.welrano.collections.IdentityHashMap;
import org.welrano.rcp.Activator;
import org.welrano.rcp.IPurgeHandler;
import org.welrano.rcp.Log;
import org.welrano.ui.WorkbenchUtilities;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.ClassUtilities;
import org.eclipse.core.commands.operations.ICompositeOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Records calls to static or instance methods as undoable operations. The method is found from the
 * caller's stack frame.
 */
public class OperationManager {

	public static class PurgeHandler implements IPurgeHandler {
		public void purge() {
			for (IUndoContext context : OperationManager.getUndoContexts()) {
				WorkbenchUtilities.getOperationHistory().dispose(context,
						true, true, true);
			}
		}
	}

	/**
	 * Callers pass COMMIT to ask for recording. Operation passes DO, REDO, UNDO and DISPOSE back
	 * to the same method.
	 */
	public enum OP {
		COMMIT, DO, REDO, UNDO, DISPOSE;
	}

	private static final Log log = Activator.getDefault().log;

	private static ClassLoader classLoader;

	private static Map<String, Method> name2method = new ConcurrentHashMap<String, Method>();

	private static int opLevel = 0;

	public static boolean disableUndo;

	private static final Map<Class<? extends IUndoContext>, IOperationFactory> FACTORIES = new IdentityHashMap();

	static {
		// Records every adapter value change as an operation. Changes from null, such as first
		// initialisation, and sets of an equal value (arrays by content) are skipped, as are
		// values or adapters marked IHasOwnUndo.
		AbstractAdapter.addSetCallback(new ISetCallback() {

			public void set(AbstractAdapter<?> adapter, Object oldValue,
					Object newValue) {
				if (oldValue == null || Objects.deepEquals(oldValue, newValue)) {
					return;
				}
				if (oldValue instanceof IHasOwnUndo) {
					return;
				}
				if (adapter instanceof IHasOwnUndo) {
					return;
				}
				try {
					// only the outermost set is recorded as an operation
					if (incOpLevel()) {
						Operations.changeValue(OP.COMMIT, 
								getUndoContext(adapter.domainObject),
								adapter, adapter.get(), newValue);
					}
				} finally {
					// Always runs, even when incOpLevel returned false, so the level stays
					// balanced for nested sets.
					decOpLevel();
				}
			}
		}, true);
	}

	/**
	 * Executes the calling method as an undoable operation. The method is
	 * looked up by name in the class of the caller, taking the parameters
	 * plus two extra leading ones: the {@link OP} and the
	 * {@link IUndoContext}. It is invoked on the first parameter if that is
	 * an instance of the declaring class.
	 * 
	 * @param monitor
	 *            may be <code>null</code>
	 * @param ctx
	 *            The undo/redo context, must not be <code>null</code>
	 * @return the operation or null
	 */
	public static IUndoableOperation execute(IProgressMonitor monitor,
			IUndoContext ctx, Object... params) {
		return _execute(monitor, null, ctx, params);
	}

	/**
	 * Executes the calling method as an undoable operation. The method is
	 * looked up by name in the class of the caller, taking the parameters
	 * plus two extra leading ones: the {@link OP} and the
	 * {@link IUndoContext}. It is invoked on the first parameter if that is
	 * an instance of the declaring class.
	 * 
	 * @param monitor
	 *            may be <code>null</code>
	 * @param label
	 *            the label or <code>null</code> to derive it from the method name
	 * @param ctx
	 *            The undo/redo context, must not be <code>null</code>
	 * @return the operation or null
	 */
	public static Operation execute(IProgressMonitor monitor, String label,
			IUndoContext ctx, Object... params) {
		return _execute(monitor, label, ctx, params);
	}

	/**
	 * Opens a composite operation in the operation history. Operations
	 * executed until {@link #closeCompositeOperation()} is called are added
	 * to it.
	 * 
	 * @param label
	 *            the label of the composite operation
	 * @param ctx
	 *            The undo/redo context
	 * @return the composite operation
	 */
	public static ICompositeOperation beginCompositeOperation(String label,
			IUndoContext ctx) {
		// Operations executed before closeCompositeOperation is called are collected into this
		// operation, so every begin needs a matching close.
		ICompositeOperation op = new CompositeOperation(label);
		op.addContext(ctx);
		WorkbenchUtilities.getOperationHistory().openOperation(op,
				IOperationHistory.EXECUTE);
		return op;
	}

	/**
	 * Closes an open composite operation
	 */
	public static void closeCompositeOperation() {
		WorkbenchUtilities.getOperationHistory().closeOperation(true, true,
				IOperationHistory.EXECUTE);
	}

	/**
	 * Converts a list of operations to a composite that replaces them in the
	 * operation history.
	 * 
	 * @param list
	 *            the operations, in order of execution
	 * @param label
	 *            the label of the composite operation
	 * @param ctx
	 *            The undo/redo context
	 * @return the composite operation or null if the list is empty
	 */
	public static ICompositeOperation convertToCompositeOperation(
			List<IUndoableOperation> list, String label, IUndoContext ctx) {
		if (list.size() == 0) {
			return null;
		}
		ICompositeOperation op = new CompositeOperation(label);
		op.addContext(ctx);
		for (IUndoableOperation iop : list) {
			op.add(iop);
		}
		// Every operation but the last is removed from history. The last is replaced by the
		// composite, so the composite takes its place in the history. The children are not
		// executed again.
		for (int i = 0; i < list.size() - 1; ++i) {
			WorkbenchUtilities.getOperationHistory().replaceOperation(
					list.get(i), new IUndoableOperation[] {});
		}
		WorkbenchUtilities.getOperationHistory().replaceOperation(
				list.get(list.size() - 1),
				new IUndoableOperation[] { op });
		return op;
	}

	private static Operation _execute(IProgressMonitor monitor, String label,
			IUndoContext ctx, Object... params) {
		try {
			// This exception, like any other failure below, is caught, logged and turned into a
			// null result.
			if (ctx == null) {
				throw new NullPointerException("undo context == null");
			}
			if (monitor == null) {
				monitor = new NullProgressMonitor();
			}
			// stackTrace[3] is the method that called execute(...)
			StackTraceElement[] stackTrace = Thread.currentThread()
					.getStackTrace();
			// Runs the DO phase directly, without recording anything. The receiver is null here,
			// so only static methods work.
			if (disableUndo) {
				Object[] newParams = new Object[params.length + 2];
				System.arraycopy(params, 0, newParams, 2, params.length);
				newParams[0] = OP.DO;
				newParams[1] = ctx;
				// The count includes the two leading slots. For example, three params look for a
				// method with five parameters.
				getMethod(stackTrace[3], params.length + 2).invoke(null,
						newParams);
				return null;
			} else {
				final Operation operation = newOperation(
						getMethod(stackTrace[3], params.length + 2), label,
						ctx, params);
				WorkbenchUtilities.getOperationHistory().execute(operation,
						monitor, null);
				return operation;
			}
		} catch (Throwable e) {
			log.warning(e);
			return null;
		}
	}
	
	private static Operation newOperation(Method method, String label,
			IUndoContext ctx, Object[] params) {
		// The lookup uses the exact class of the context, so subclasses of a registered class get
		// no factory.
		IOperationFactory factory = FACTORIES.get(ctx.getClass());
		if (factory == null) {
			return new Operation(method, label, ctx, params);
		} else {
			return factory.newOperation(method, label, ctx, params);
		}
	}

	/**
	 * Only public methods are found. The first one whose name and parameter count match wins, so
	 * overloads with the same count are ambiguous. If nothing matches, the result is null and is
	 * not cached, and the invoke that follows fails and is logged in _execute.
	 */
	synchronized static Method getMethod(StackTraceElement element,
			int paramCount) throws ClassNotFoundException {
		final String methodName = element.getMethodName();
		// Example key: "a.B.changeValue.5".
		String key = element.getClassName() + "." + methodName + "."
				+ paramCount;
		Method result = name2method.get(key);
		if (result == null) {
			// The class loader is chosen once, on first use.
			if (classLoader == null) {
				if (Activator.getDefault().getBundle() != null) {
					classLoader = ClassUtilities.getGlobalClassloader();
				} else {
					classLoader = OperationManager.class.getClassLoader();
				}
			}
			Class<?> cls = classLoader.loadClass(element.getClassName());
			for (Method method : cls.getMethods()) {
				if (method.getName().equals(methodName)
						&& ClassUtilities.getParameterTypes(method).length == paramCount) {
					result = method;
					name2method.put(element.getClassName() + "." + methodName
							+ "." + paramCount, result);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Gets the UndoContext for the given object from the first registered
	 * provider that returns one, or the global undo context otherwise.
	 */
	public static IUndoContext getUndoContext(Object obj) {
		for (IUndoContextProvider provider : undoContextProviders) {
			IUndoContext undoContext = provider.getUndoContextFor(obj);
			if (undoContext != null) {
				return undoContext;
			}
		}
		return IOperationHistory.GLOBAL_UNDO_CONTEXT;
	}

	public static IUndoContext[] getUndoContexts() {
		// The result always has one slot per provider, with the global context last.
		IUndoContext[] result = new IUndoContext[undoContextProviders.length + 1];
		for (int i=0; i<undoContextProviders.length; ++i) {
			result[i] = undoContextProviders[i].getUndoContext();
		}
		result[undoContextProviders.length] = IOperationHistory.GLOBAL_UNDO_CONTEXT;
		return result;
	}

	private static IUndoContextProvider[] undoContextProviders = new IUndoContextProvider[] {};

	/**
	 * Registers an {@link IUndoContextProvider}. Providers are asked in
	 * registration order to resolve an undo context. Back stop is the global
	 * undo/redo context.
	 * 
	 * @param provider
	 */
	public static void registerUndoContextProvider(
			IUndoContextProvider provider) {
		undoContextProviders = (IUndoContextProvider[]) ArrayUtilities.addIfUnique(undoContextProviders,
				provider);
	}

	public static void unregisterUndoContextProvider(
			IUndoContextProvider provider) {
		undoContextProviders = (IUndoContextProvider[]) ArrayUtilities.remove(undoContextProviders,
				provider);
	}

	/**
	 * Returns true only for the outermost call. Every call must be matched by decOpLevel.
	 */
	public static boolean incOpLevel() {
		final boolean result = (opLevel == 0);
		++opLevel;
		return result;
	}

	public static void decOpLevel() {
		--opLevel;
	}
	
	public static void setOperationFactory(Class<? extends IUndoContext> clas, IOperationFactory factory) {
		FACTORIES.put(clas, factory);
	}
	
	public static IOperationFactory getOperationFactory(Class<? extends IUndoContext> clas) {
		return FACTORIES.get(clas);
	}

}
