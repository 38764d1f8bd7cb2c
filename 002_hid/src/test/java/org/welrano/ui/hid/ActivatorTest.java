/*
 * Checks that the hid Activator gives one shared default instance and its plug-in ID without OSGi
 * running.
 */
package org.welrano.ui.hid;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The hid plug-in's identity outside OSGi.
 */
public class ActivatorTest {

	@Test
	public void activatorWorksWithoutBundle() {
		assertSame(Activator.getDefault(), Activator.getDefault());
		assertEquals("org.welrano.ui.hid", Activator.ID);
	}
}
