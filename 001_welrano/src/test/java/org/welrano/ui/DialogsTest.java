/*
 * Exercises the file, prompt, resizable, message and proxy dialogs by scripting each answer before
 * the blocking call that opens the dialog. whenOpen polls the display timer every 50 ms for a
 * visible shell that did not exist when it was called, then runs the action on that shell from
 * inside the dialog's own event loop. button and press look up a button by its exact label and
 * select it. tempDir builds a folder holding a.txt and an empty sub folder. Each test registers
 * its handlers first, then opens, then checks the return value, files on disk or system
 * properties.
 */
package org.welrano.ui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.welrano.SWTTestCase;
import org.welrano.io.FileFormats;

/**
 * FileDialog and FileExplorer, pickers and prompts, resizable and form message dialogs,
 * the proxy dialog.
 */
public class DialogsTest extends SWTTestCase {

	/** Runs the action on the next dialog shell that opens. */
	void whenOpen(Consumer<Shell> action) {
		// Snapshot taken before the dialog opens, so the poller can tell the new shell from the
		// ones already there.
		Shell[] before = display.getShells();
		// One-element array lets the lambda reschedule itself, since a lambda cannot name its own
		// variable while it is being initialized.
		Runnable[] poll = { null };
		poll[0] = () -> {
			for (Shell s : display.getShells())
				if (s.isVisible() && !List.of(before).contains(s)) {
					action.accept(s);
					return;
				}
			// Nothing new yet: poll again in 50 ms; polling continues until some new shell
			// appears.
			display.timerExec(50, poll[0]);
		};
		display.timerExec(50, poll[0]);
	}

	static Button button(Shell dialog, String text) {
		// get() throws NoSuchElementException when no button carries exactly this text, which
		// fails the test.
		return find(dialog, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	static void press(Shell dialog, String text) {
		select(button(dialog, text));
	}

	static File tempDir() throws Exception {
		File dir = Files.createTempDirectory("dlg").toFile();
		Files.writeString(new File(dir, "a.txt").toPath(), "a");
		new File(dir, "sub").mkdir();
		return dir;
	}

	@Test
	public void saveDialogAppendsTheExtension() throws Exception {
		File dir = tempDir();
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setFilterPath(dir.getAbsolutePath());
		dialog.setFilterExtensions(new String[] { "*.txt" });
		whenOpen(d -> {
			// reduce keeps the last editable Text as the name field; with the *.txt filter,
			// "report" must come back as report.txt.
			find(d, Text.class).stream().filter(Text::getEditable).reduce((a, b) -> b).get().setText("report");
			press(d, I18N.SAVE.value());
		});
		assertEquals(new File(dir, "report.txt").getAbsolutePath(), dialog.openAndGetResult());
	}

	/**
	 * Builds a fresh context menu for the given selection and returns the action at index; the
	 * tests use 0 to create a folder, 2 to rename, and 1 only to check enablement. The cast fails
	 * if that item is not an action item.
	 */
	static org.eclipse.jface.action.IAction action(FileDialog dialog, int index, Object... selected) {
		org.eclipse.jface.action.MenuManager menu = new org.eclipse.jface.action.MenuManager();
		dialog.fillContextMenu(menu, new org.eclipse.jface.viewers.StructuredSelection(selected));
		return ((org.eclipse.jface.action.ActionContributionItem) menu.getItems()[index]).getAction();
	}

	@Test
	public void contextMenuCreatesAndRenames() throws Exception {
		File dir = tempDir();
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setFilterPath(dir.getAbsolutePath());
		// Start values are the opposite of the expected ones, so a handler that never ran fails
		// the assertions.
		boolean[] okForDuplicate = { true }, okForNew = { false };
		whenOpen(d -> {
			// Registered before run() because the new-folder prompt opens modally; pressing OK
			// keeps the default name checked below as I18N.NEW_FOLDER.
			whenOpen(input -> press(input, IDialogConstants.OK_LABEL));
			action(dialog, 0).run();
			// Rename prompt: "sub" already exists, so OK must be disabled; "b.txt" is free, so OK
			// must be enabled.
			whenOpen(input -> {
				Text name = find(input, Text.class).get(0);
				name.setText("sub");
				okForDuplicate[0] = button(input, IDialogConstants.OK_LABEL).getEnabled();
				name.setText("b.txt");
				okForNew[0] = button(input, IDialogConstants.OK_LABEL).getEnabled();
				press(input, IDialogConstants.OK_LABEL);
			});
			action(dialog, 2, new File(dir, "a.txt")).run();
			// Cancelling lets dialog.open() return so the assertions can inspect the folder.
			press(d, IDialogConstants.CANCEL_LABEL);
		});
		dialog.open();
		assertTrue(new File(dir, I18N.NEW_FOLDER.value()).isDirectory());
		assertFalse(okForDuplicate[0]);
		assertTrue(okForNew[0]);
		assertTrue(new File(dir, "b.txt").exists());
		assertFalse(new File(dir, "a.txt").exists());
		assertTrue(action(dialog, 1, new File(dir, "b.txt"), new File(dir, "sub")).isEnabled());
	}

	@Test
	public void cancelledDialogHasNoFileNames() throws Exception {
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setFilterPath(tempDir().getAbsolutePath());
		whenOpen(d -> {
			// With no file chosen, the Open button starts disabled.
			assertFalse(button(d, I18N.OPEN.value()).getEnabled());
			press(d, IDialogConstants.CANCEL_LABEL);
		});
		assertNull(dialog.openAndGetResult());
		assertEquals(0, dialog.getFileNames().length);
	}

	@Test
	public void saveAsRemembersTheFolder() throws Exception {
		File dir = tempDir();
		whenOpen(d -> {
			((FileDialog) d.getData()).setFilterPath(dir.getAbsolutePath());
			find(d, Text.class).stream().filter(Text::getEditable).reduce((a, b) -> b).get().setText("scene");
			press(d, I18N.SAVE.value());
		});
		File saved = FileSaveDialogs.saveAs(shell, "export", null, "x", "Export", new FileFormats(new String[] { "obj" }));
		// The single FileFormats extension "obj" is appended to "scene", and the folder is stored
		// under the "export" key.
		assertEquals(new File(dir, "scene.obj"), saved);
		assertEquals(dir.getAbsolutePath(), FileSaveDialogs.getPathPreference("export"));
		whenOpen(d -> press(d, IDialogConstants.CANCEL_LABEL));
		assertNull(FileSaveDialogs.saveAs(shell, "export", null, "x", "Export", new FileFormats(new String[] { "obj" })));
	}

	@Test
	public void promptsAnsweredBothWays() throws Exception {
		File existing = new File(tempDir(), "a.txt");
		// No handler is registered, so replace must return true for a missing file without opening
		// a prompt, or the test would hang.
		assertTrue(FileSaveDialogs.replace(shell, new File("/nonexistent/x")));
		whenOpen(d -> press(d, IDialogConstants.NO_LABEL));
		// Answers map to indexes: No gives 1, Yes gives 0, and Cancel in the save prompt gives 2.
		assertEquals(1, FileSaveDialogs.promptForOverwrite(shell, existing, "t"));
		whenOpen(d -> press(d, IDialogConstants.YES_LABEL));
		assertEquals(0, FileSaveDialogs.promptForOverwrite(shell, existing, "t"));
		whenOpen(d -> press(d, IDialogConstants.CANCEL_LABEL));
		assertEquals(2, FileSaveDialogs.promptForSave(shell, true, "t", "doc"));
	}

	@Test
	public void resizableDialogReopensWhereItWasLeft() {
		class Probe extends ResizableDialog {
			Probe() {
				super(shell);
				// Non-blocking, so open() returns and the test can move, resize and close the
				// shell itself.
				setBlockOnOpen(false);
			}

			@Override
			protected Point getDefaultSize() {
				return new Point(300, 200);
			}
		}
		Probe first = new Probe();
		first.open();
		first.getShell().setLocation(300, 200);
		first.close();
		Probe second = new Probe();
		second.open();
		// The location left by the first instance is reused by a new instance.
		assertEquals(new Point(300, 200), second.getShell().getLocation());
		second.close();

		class TitleProbe extends ResizableTitleAreaDialog {
			TitleProbe() {
				super(shell);
				setBlockOnOpen(false);
			}

			@Override
			protected Point getDefaultSize() {
				return new Point(500, 380);
			}
		}
		TitleProbe title = new TitleProbe();
		title.getDialogSettings().addNewSection("ResizableDialogBounds");
		title.open();
		// The first open uses the default size 500 x 380.
		assertEquals(new Point(500, 380), title.getShell().getSize());
		title.getShell().setSize(600, 420);
		title.close();
		TitleProbe again = new TitleProbe();
		again.open();
		// The 600 x 420 size left by the previous instance is restored.
		assertEquals(new Point(600, 420), again.getShell().getSize());
		again.close();
	}

	@Test
	public void formMessageDialogReturnsThePressedButton() throws Exception {
		// "Two" is index 1 in the labels array, and open() returns that index.
		whenOpen(d -> press(d, "Two"));
		assertEquals(1, new FormMessageDialog(shell, "t", null, "See <a href=\"https://example.org\">docs</a>", 0,
				new String[] { "One", "Two" }, 0).open());
	}

	@Test
	public void proxyDialogSetsTheJvmProxy() throws Exception {
		File area = Files.createTempDirectory("area").toFile();
		// Points the install area at a temporary folder so the eclipse.ini the dialog writes lands
		// there.
		System.setProperty("osgi.install.area", area.toURI().toString());
		// Clears proxy properties left by earlier runs so every assertion starts from none.
		for (String key : new String[] { "http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword", "http.proxyScript", "http.nonProxyHosts" })
			System.clearProperty(key);
		HTTPProxyDialog dialog = new HTTPProxyDialog(shell, "Proxy", "sub", "msg");
		whenOpen(d -> {
			org.eclipse.swt.widgets.Label label = find(d, org.eclipse.swt.widgets.Label.class).stream()
					.filter(l -> HTTPProxyDialog.F_HOST.equals(l.getText())).findFirst().get();
			List<org.eclipse.swt.widgets.Control> row = List.of(label.getParent().getChildren());
			// The host field is the control right after the label with text F_HOST in the same
			// parent; this relies on label-then-field order.
			Text host = (Text) row.get(row.indexOf(label) + 1);
			host.setText("proxy.local");
			enter(host);
			press(d, I18N.SET_PROXY.value());
		});
		dialog.open();
		assertEquals("proxy.local", System.getProperty("http.proxyHost"));
		// Setting the HTTP host also sets the HTTPS host and writes a -D line into eclipse.ini.
		assertEquals("proxy.local", System.getProperty("https.proxyHost"));
		assertTrue(Files.readString(new File(area, "eclipse.ini").toPath()).contains("-Dhttp.proxyHost=proxy.local"));
		whenOpen(d -> press(d, I18N.NO_PROXY.value()));
		new HTTPProxyDialog(shell, "Proxy", "sub", "msg").open();
		assertNull(System.getProperty("http.proxyHost"));
		// NO_PROXY clears the property and removes every proxyHost entry from eclipse.ini.
		assertFalse(Files.readString(new File(area, "eclipse.ini").toPath()).contains("proxyHost"));
	}
}
