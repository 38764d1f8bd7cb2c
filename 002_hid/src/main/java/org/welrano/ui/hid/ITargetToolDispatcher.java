/*
 * Receives tool actions for a widget; the widget carries its dispatcher as data.
 */
package org.welrano.ui.hid;

import org.welrano.ui.hid.ITarget.IToolOptions;

public interface ITargetToolDispatcher
{
	public enum ToolAction { Enter, Exit, Move, Begin, Drag, End, Accept, Cancel }

	/**
	 * Key under which a widget stores its dispatcher. HIDTargetManager.getToolDispatcher reads the
	 * widget data under this key.
	 */
	String TOOL_DISPATCHER_KEY= ITargetToolDispatcher.class.getCanonicalName();
	void dispatch(ToolAction action, UIVector ui, IToolOptions toolOptions);

	/**
	 * No-op dispatcher, returned when a widget has none.
	 */
	static ITargetToolDispatcher DUMMY= new ITargetToolDispatcher() {
		public void dispatch(ToolAction action, UIVector ui, IToolOptions toolOptions) {}
	};

}
