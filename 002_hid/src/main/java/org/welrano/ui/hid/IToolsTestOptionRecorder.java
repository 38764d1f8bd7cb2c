/*
 * Receives each option change as an id and its new value.
 */
package org.welrano.ui.hid;

public interface IToolsTestOptionRecorder
{
	void recordToolOptionChange(String id, Object value);
}
