package org.welrano.operations;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.IAdaptableObject;
import org.welrano.ui.I18N;
import org.eclipse.core.commands.operations.IUndoContext;

/**
 * The first changeValue takes the field name, the objects and their old values. The second takes
 * an adapter and its old value.
 */
public final class Operations {

	/**
	 * Changes the given field of multiple objects to one new value as an
	 * undoable operation. Undo restores each object's old value.
	 *  
	 * @param undoContext
	 * @param fieldName
	 * @param objs
	 * @param oldValues
	 * @param newValue
	 */
	public static void changeValue(OperationManager.OP op, IUndoContext undoContext, String fieldName, IAdaptableObject[] objs, Object[] oldValues, Object newValue) {
		// DO and DISPOSE do nothing here. The caller must already have applied the change, and
		// executing the recorded operation does not apply it again.
		switch (op) {
		case COMMIT:
			// Records a call back to this method with the same arguments. REDO and UNDO then
			// return here with four parameters plus the two leading slots, six in all.
			OperationManager.execute(null, I18N.CHANGE_field.value(fieldName), undoContext, fieldName, objs, oldValues, newValue);
			break;
		case REDO:
			for (IAdaptableObject obj : objs) {
				obj.getFieldInfo(fieldName).trySet(newValue);
			}
			break;
		case UNDO:
			// oldValues is read in step with objs, so it must be at least as long as objs.
			for (int i=0; i<objs.length; ++i) {
				objs[i].getFieldInfo(fieldName).trySet(oldValues[i]);
			}
		}
	}


	/**
	 * Changes the value of an adapter from one to another as an undoable
	 * operation.
	 *  
	 * @param undoContext
	 * @param adapter
	 * @param oldValue
	 * @param newValue
	 */
	public static void changeValue(OperationManager.OP op, IUndoContext undoContext, AbstractAdapter<?> adapter, Object oldValue, Object newValue) {
		switch (op) {
		case COMMIT:
			// The recorded method is found with five parameters: op, context, adapter, old value
			// and new value.
			OperationManager.execute(null, undoContext, adapter, oldValue, newValue);
			break;
		case REDO:
		case UNDO:
			// Replayed one level down, so that an adapter whose trySet goes through set() does not
			// record the replay as a new change.
			OperationManager.incOpLevel();
			try {
				((AbstractAdapter) adapter).trySet(op == OperationManager.OP.REDO ? newValue : oldValue);
			} finally {
				OperationManager.decOpLevel();
			}
			break;
		}
	}


}
