/*
 * Switches input between tool dispatch and camera navigation.
 */
package org.welrano.ui.hid;

public interface ITargetSwitcher
{
	void setTargetTD();
	void setTargetNav();
	void resetTargetNav();
}
