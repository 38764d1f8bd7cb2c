/*
 * One row of a tool's options panel. Its Type selects the widget, and it exposes value, toggle,
 * tooltip and extra-action state, plus ids under which a test recorder logs changes.
 */
package org.welrano.ui.hid;

import java.util.Collection;

public interface IToolOptionRow
{
	String getLabel();
	String getTooltip();
	String getTextTooltip();
	Object getValue();
	String getStringValue();
	void setStringValue(String text);
	boolean validate(String text);
	boolean getToggleValue();
	void setToggleValue(boolean toggleValue);
	Type getType();
	boolean isEnabled();
	boolean isTextEditable();
	String getToolbarId();
	void setValue(Object object);
	Object getDefaultValue();
	void setToolsTestOptionRecorderProvider(IToolsTestOptionRecorderProvider provider);
	String getValueId();
	String getToggleId();
	Collection<Object> getValues();
	Object getExtraAction();
	String getExtraActionLabel();
	String getExtraActionComment();
	boolean isExtraActionEnabled();

	enum Type
	{
		LENGTH_CONSTRAINT,PICKER,
		TOGGLE,TOGGLE_AND_VALUE,VALUE,
		TOOLBAR,TOOLBAR_WITH_LOCK,
		COORDINATES,COORDINATES_WITH_LINK,
		SEPARATOR,
		BUTTON,
		COMBO,
	}
}
