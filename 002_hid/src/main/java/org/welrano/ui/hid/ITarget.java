/*
 * Non-instantiable holder for the enums, the tumble constant and the tool-options interface shared
 * by tools and their dispatchers.
 */
package org.welrano.ui.hid;

public final class ITarget
{

	public static enum SuggestedTool { NAV_TRACK, NAV_ROTATE, NAV_ZOOM, NAV_LOOKAROUND, NAV_FLY; }
	public static enum SpecialSelectionMode { NORMAL, SPECIAL, OVERRIDE; }
	public static enum SelectionMode { REPLACE, ADD, SUBTRACT, INVERT }
	public static enum LinkMode { NONE,LINK,COPY; }

	/**
	 * Example: a 50-pixel drag at 0.2 degrees per pixel gives 10 degrees.
	 */
	public static final float TUMBLE_DEGREES_PER_PIXEL= .2f;

	/**
	 * Read-only view of the modifiers and input state that go with one tool action.
	 */
	public interface IToolOptions
	{
		SelectionMode getSelectionMode();
		LinkMode getLinkMode();
		SuggestedTool getSuggestedTool();
		boolean isDoubleClick();
		boolean isFirstClick();
		boolean isAlternative();
		boolean isAlternative2();
		boolean isESC();
		float mouseWheelDelta();
		boolean wasArrowKey();
		boolean isFinished();
	}

	private ITarget() {}

}
