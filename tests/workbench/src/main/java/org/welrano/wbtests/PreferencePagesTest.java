/*
 * Opens workbench preference pages in non-blocking dialogs and inspects their widgets through a
 * recursive search. One test checks the HID page's label and its description text. The other saves
 * an HTTP proxy from system properties, then resets with the workspace chooser unchecked and the
 * HTTP proxy choice selected. It then confirms that the system property and the stored ini entry
 * are both gone.
 */
package org.welrano.wbtests;

import static org.junit.Assert.*;
import static org.welrano.wbtests.Runner.ui;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;
import org.welrano.rcp.preferences.ApplicationIni;
import org.welrano.ui.HTTPProxyDialog;

/**
 * The "Human Interface Devices" page and the reset page with its contributed resetters.
 */
public class PreferencePagesTest {

	/**
	 * A depth-first search that adds matches into found and returns it, so callers can pass a new
	 * list inline.
	 */
	static <T extends Control> List<T> find(Control c, Class<T> type, List<T> found) {
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				find(child, type, found);
		return found;
	}

	static PreferenceDialog open(String pageId) throws Exception {
		return ui(() -> {
			PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(null, pageId, null, null);
			// Non-blocking, so open returns to the test at once; the test must close the dialog
			// itself.
			d.setBlockOnOpen(false);
			d.open();
			return d;
		});
	}

	@Test
	public void hidPageIsInTheTreeWithItsText() throws Exception {
		IPreferenceNode node = PlatformUI.getWorkbench().getPreferenceManager().find("org.welrano.ui.hid.Preferences");
		assertEquals("Human Interface Devices", node.getLabelText());
		PreferenceDialog d = open("org.welrano.ui.hid.Preferences");
		String text = ui(() -> find(d.getShell(), Text.class, new ArrayList<>()).stream().map(Text::getText)
				.filter(t -> t.contains("configure")).findFirst().orElse(null));
		ui(d::close);
		assertEquals("The human interface devices pages let you configure human interface devices.", text);
	}

	@Test
	public void resetOfTheProxyGroupClearsTheStoredProxy() throws Exception {
		System.setProperty("http.proxyHost", "proxy.local");
		System.setProperty("http.proxyPort", "8080");
		// Saving also stores the https port, 8080, as the next assertion checks.
		HTTPProxyDialog.saveProxy();
		Map<String, String> stored = new HashMap<>();
		ApplicationIni.readProps(stored);
		assertEquals("8080", stored.get("https.proxyPort"));
		// the start's launcher ini, which it hands to the JVM at the next start
		assertTrue(Files.readString(Paths.get(System.getProperty("eclipse.launcher") + ".ini")).contains("-Dhttp.proxyHost=proxy.local"));

		PreferenceDialog d = open("org.welrano.ui.preferences.ResetPrefPage");
		ui(() -> {
			List<Button> buttons = find(d.getShell(), Button.class, new ArrayList<>());
			Button workspace = buttons.stream().filter(b -> b.getText().equals("Workspace chooser")).findFirst().get();
			// Unchecking the workspace chooser leaves it out of the reset.
			workspace.setSelection(false);
			Button reset = buttons.stream().filter(b -> b.getText().equals("Reset and apply")).findFirst().get();
			assertTrue(buttons.stream().anyMatch(b -> b.getText().equals("HTTP proxy") && b.getSelection()));
			// A Selection event stands in for a click; the dialog is closed within the same UI
			// call.
			reset.notifyListeners(SWT.Selection, new Event());
			d.close();
			return null;
		});
		assertNull(System.getProperty("http.proxyHost"));
		stored.clear();
		// The map is cleared and read again, so an entry left from the first read cannot affect
		// the check.
		ApplicationIni.readProps(stored);
		assertFalse(stored.containsKey("http.proxyHost"));
	}
}
