/*
 * Drives the undo machinery through the static counter n and the static method inc, which
 * OperationManager records and replays. The assertions show that a COMMIT of 5 leaves n at 5, that
 * undo brings it back to 0 and that redo raises it to 5 again. Adapter changes, composites,
 * per-object contexts, factories and the disableUndo flag are tested the same way. Since all of
 * this state is static and shared, reset clears it after every test.
 */
package org.welrano.operations;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.junit.After;
import org.junit.Test;
import org.welrano.adapters.EnumAdapter;
import org.welrano.adapters.IntegerAdapter;
import org.welrano.adapters.PanelTest;
import org.welrano.caf.IAdaptableObject;
import org.welrano.ui.WorkbenchUtilities;

/**
 * Undo and redo: recorded calls, automatic undo of adapter changes, several objects at once,
 * composites, per-object contexts, operation factories, disableUndo.
 */
public class OperationsTest {

	public static int n;

	static final IOperationHistory HISTORY = WorkbenchUtilities.getOperationHistory();
	static final IUndoContext GLOBAL = IOperationHistory.GLOBAL_UNDO_CONTEXT;

	/**
	 * The recorded call. COMMIT passes the call to OperationManager.execute; DO and REDO add by,
	 * and UNDO subtracts it. For example, by = 5 gives n = 5, undo gives 0 and redo gives 5 again.
	 */
	public static void inc(OperationManager.OP op, IUndoContext c, Integer by) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null, c, by);
			break;
		case DO:
		case REDO:
			n += by;
			break;
		case UNDO:
			n -= by;
			break;
		default:
			break;
		}
	}

	/**
	 * An empty subclass, used only for its exact class in factoryOfTheExactContextClass.
	 */
	public static class MyContext extends org.eclipse.core.commands.operations.UndoContext {
	}

	/**
	 * Runs after each test, since n, disableUndo and the global history outlive a single test.
	 */
	@After
	public void reset() {
		OperationManager.disableUndo = false;
		HISTORY.dispose(GLOBAL, true, true, true);
		n = 0;
	}

	@Test
	public void recordedCallIsUndoneAndRedone() throws Exception {
		inc(OperationManager.OP.COMMIT, GLOBAL, 5);
		assertEquals(5, n);
		HISTORY.undo(GLOBAL, null, null);
		assertEquals(0, n);
		HISTORY.redo(GLOBAL, null, null);
		assertEquals(5, n);
		// With a null context, execute returns null.
		assertNull(OperationManager.execute(null, null, 1));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void adapterChangeIsUndoableOutsideAnOuterLevelOnly() throws Exception {
		PanelTest.Demo demo = new PanelTest.Demo();
		IntegerAdapter count = (IntegerAdapter) demo.getFieldInfo("count").getAdapter();
		IUndoContext ctx = OperationManager.getUndoContext(demo);
		// A set outside any op level is recorded in the demo's context: one undo restores 3 and
		// leaves nothing further to undo.
		count.set(7);
		HISTORY.undo(ctx, null, null);
		assertEquals(3, demo.count);
		assertFalse(HISTORY.canUndo(ctx));
		// A set made between incOpLevel and decOpLevel adds no undoable step.
		OperationManager.incOpLevel();
		count.set(8);
		OperationManager.decOpLevel();
		assertFalse(HISTORY.canUndo(ctx));
		((EnumAdapter<PanelTest.Mode>) demo.getFieldInfo("mode").getAdapter()).set(PanelTest.Mode.B);
		HISTORY.undo(ctx, null, null);
		assertEquals(PanelTest.Mode.A, demo.mode);
		assertFalse(HISTORY.canUndo(ctx));
		HISTORY.redo(ctx, null, null);
		assertEquals(PanelTest.Mode.B, demo.mode);
	}

	@Test
	public void oneFieldOnManyObjectsIsOneStep() throws Exception {
		PanelTest.Demo a = new PanelTest.Demo(), b = new PanelTest.Demo();
		a.count = 1;
		b.count = 2;
		// The trySet calls inside the op level are not recorded. changeValue with COMMIT then
		// records one step with old values 1 and 2 and new value 5, so a single undo restores both
		// objects.
		OperationManager.incOpLevel();
		a.getFieldInfo("count").trySet(5);
		b.getFieldInfo("count").trySet(5);
		OperationManager.decOpLevel();
		Operations.changeValue(OperationManager.OP.COMMIT, GLOBAL, "count", new IAdaptableObject[] { a, b }, new Object[] { 1, 2 }, 5);
		HISTORY.undo(GLOBAL, null, null);
		assertEquals(1, a.count);
		assertEquals(2, b.count);
		HISTORY.redo(GLOBAL, null, null);
		assertEquals(5, b.count);
	}

	@Test
	public void compositeIsOneStepAndReverts() throws Exception {
		// Two commits between begin and close form one composite: n = 2 + 3 = 5, and one undo
		// takes it back to 0 with nothing left in the history.
		OperationManager.beginCompositeOperation("Batch", GLOBAL);
		inc(OperationManager.OP.COMMIT, GLOBAL, 2);
		inc(OperationManager.OP.COMMIT, GLOBAL, 3);
		OperationManager.closeCompositeOperation();
		assertEquals(5, n);
		HISTORY.undo(GLOBAL, null, null);
		assertEquals(0, n);
		assertFalse(HISTORY.canUndo(GLOBAL));
	}

	@Test
	public void providerRoutesUndoAndPurgeClearsIt() throws Exception {
		PanelTest.Demo demo = new PanelTest.Demo();
		IUndoContext mine = new ObjectUndoContext(demo);
		IUndoContextProvider provider = new IUndoContextProvider() {
			@Override
			public IUndoContext getUndoContextFor(Object object) {
				return object == demo ? mine : null;
			}

			@Override
			public IUndoContext getUndoContext() {
				return mine;
			}
		};
		// Once the provider is registered twice, getUndoContexts reports two contexts. The adapter
		// change is recorded in mine, and purge removes it. The provider is unregistered in
		// finally so later tests do not route through it.
		OperationManager.registerUndoContextProvider(provider);
		OperationManager.registerUndoContextProvider(provider);
		try {
			assertEquals(2, OperationManager.getUndoContexts().length);
			((IntegerAdapter) demo.getFieldInfo("count").getAdapter()).set(4);
			assertTrue(HISTORY.canUndo(mine));
			new OperationManager.PurgeHandler().purge();
			assertFalse(HISTORY.canUndo(mine));
		} finally {
			OperationManager.unregisterUndoContextProvider(provider);
		}
	}

	@Test
	public void factoryOfTheExactContextClass() {
		int[] made = { 0 };
		// The factory counts the operations it makes. Only the commit in an exact MyContext uses
		// it; an anonymous subclass of MyContext does not, so made stays at 1.
		OperationManager.setOperationFactory(MyContext.class, (Method method, String label, IUndoContext ctx, Object[] params) -> {
			made[0]++;
			return new Operation(method, label, ctx, params);
		});
		inc(OperationManager.OP.COMMIT, new MyContext(), 1);
		inc(OperationManager.OP.COMMIT, new MyContext() {}, 1);
		assertEquals(1, made[0]);
	}

	@Test
	public void disableUndoRunsWithoutRecording() {
		// With disableUndo set, the call still runs (n = 5) but the history records nothing.
		OperationManager.disableUndo = true;
		inc(OperationManager.OP.COMMIT, GLOBAL, 5);
		assertEquals(5, n);
		assertFalse(HISTORY.canUndo(GLOBAL));
	}
}
