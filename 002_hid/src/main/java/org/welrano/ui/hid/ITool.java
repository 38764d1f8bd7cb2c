/*
 * Life cycle of an interactive tool. A tool is configured, activated, fed enter, move, begin, drag
 * and end positions, then accepted or cancelled. It also exposes option rows and persistence
 * across tool switches.
 */
package org.welrano.ui.hid;

import java.util.List;

import org.welrano.operations.OperationManager;
import org.eclipse.core.commands.operations.IUndoableOperation;

public interface ITool
{
	void configure(String name, String color);
	String getId();
	String getName();

	void attachToolDispatcher(ITargetToolDispatcher toolDispatcher);

	void activate();

	void deactivate();

	void refresh(boolean modelChanged);

	boolean move(UIVector ui);

	boolean begin(UIVector ui);

	void drag(UIVector ui);

	void end(UIVector ui);

	void accept();

	void cancel();

	void notifyHistory(OperationManager.OP op, IUndoableOperation undoable);

	void enter(UIVector ui);
	
	void exit();
	
	boolean isPersistent();
	
	void setPersistence(PersistenceState state);

	boolean allowPersistent(ITool oldTool);
	
	List<IToolOptionRow> getToolOptions();
	boolean hasToolOptions();

	/**
	 * UNKNOWN leaves persistence undecided, as opposed to an explicit yes or no.
	 */
	public enum PersistenceState
	{
		UNKNOWN,PERSISTENT,NOT_PERSISTENT;
	}
}
