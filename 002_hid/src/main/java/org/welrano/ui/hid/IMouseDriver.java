/*
 * A driver that also accepts event grabbers for the controls it serves.
 */
package org.welrano.ui.hid;

public interface IMouseDriver extends IHIDDriver
{
	void addEventGrabber(IEventGrabber eventHandler);
	void removeEventGrabber(IEventGrabber eventHandler);
	
}
