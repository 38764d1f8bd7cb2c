package org.welrano.operations;

/**
 * Marker interface. Value changes where the set value or the adapter
 * implements this interface are not recorded as undoable operations by
 * the {@link OperationManager}.
 */
public interface IHasOwnUndo {

}
