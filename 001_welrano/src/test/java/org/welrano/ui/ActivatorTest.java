/*
 * Checks that the plug-in's Activator works in a plain JUnit run. getDefault returns the same
 * instance each time, the id matches, preference and dialog-setting values are read back as
 * written, and logging a warning does not throw.
 */
package org.welrano.ui;

import static org.junit.Assert.*;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.Test;

/**
 * The plug-in's identity, preferences and dialog settings outside OSGi.
 */
public class ActivatorTest {

	@Test
	public void activatorWorksWithoutBundle() {
		Activator a = Activator.getDefault();
		assertSame(a, Activator.getDefault());
		assertEquals("org.welrano.ui", Activator.ID);
		IPreferenceStore store = a.getPreferenceStore();
		store.setValue("k", 42);
		assertEquals(42, store.getInt("k"));
		IDialogSettings settings = a.getDialogSettings();
		settings.put("s", "v");
		assertEquals("v", a.getDialogSettings().get("s"));
		a.log.warning("a warning outside OSGi", null);
	}
}
