/*
 * Drives wizards, adapters and dialogs of the ui plugin on the display thread. Each modal dialog
 * is answered by a button press that whenOpen queues before the dialog opens, because open blocks
 * the thread until a button closes the dialog.
 */
package org.welrano.wbtests;

import static org.junit.Assert.*;
import static org.welrano.wbtests.Runner.press;
import static org.welrano.wbtests.Runner.ui;
import static org.welrano.wbtests.Runner.whenOpen;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.junit.Test;
import org.welrano.ui.Activator;
import org.welrano.ui.FolderAdapterFactory;
import org.welrano.ui.InputVerifiers;
import org.welrano.ui.ResourceInputVerifiers;
import org.welrano.ui.SearchTextField;
import org.welrano.ui.SystemInfoUI;
import org.welrano.ui.WizardUtilities;
import org.welrano.ui.WorkspaceContainerDialog;
import org.welrano.ui.WorkspaceFileDialog;

/**
 * Wizards, navigator icons, SystemInfoUI, and the workbench parts of SearchTextField,
 * resource verifiers and workspace dialogs.
 */
public class WorkbenchPartsTest {

	@Test
	public void wizardPageValidationAndScriptedImport() throws Exception {
		IFile imp = Host.file("data/a.imp", "x");
		Host.file("data/b.imp", "y");
		List<String> errors = new ArrayList<>();
		// Collects every error that the ui plugin logs while the import dialogs are built, so
		// logged failures make the test fail.
		ILogListener log = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR && Activator.ID.equals(status.getPlugin()))
				errors.add(status.getMessage());
		};
		Platform.addLogListener(log);
		assertNull(ui(() -> {
			// The OK press is queued before the call in case a dialog opens and blocks; with two
			// files selected the call is expected to return null.
			whenOpen(d -> press(d, IDialogConstants.OK_LABEL));
			return WizardUtilities.newImportDialog(null, new StructuredSelection(new Object[] { imp, Host.file("data/b.imp", "y") }));
		}));
		// A single selected file gives a dialog whose current page belongs to the host's import
		// wizard.
		WizardDialog dialog = ui(() -> WizardUtilities.newImportDialog(null, new StructuredSelection(imp)));
		assertTrue(dialog.getCurrentPage().getWizard() instanceof Host.ImportWizard);
		ui(dialog::close);
		Platform.removeLogListener(log);
		assertEquals(List.of(), errors);
		int before = Host.imports;
		ui(() -> {
			// The scripted run must perform exactly one import, which the counter on the next
			// lines shows.
			WizardUtilities.runScriptable(new Host.ImportWizard(), false, imp);
			return null;
		});
		assertEquals(before + 1, Host.imports);

		ui(() -> {
			Shell shell = new Shell();
			// A page with an empty createControl is enough, because only its message and
			// completion state are used.
			WizardPage page = new WizardPage("p") {
				@Override
				public void createControl(Composite parent) {}
			};
			// "abc" is not an integer, so the check reports a failure, sets an error that begins
			// with the label and marks the page incomplete.
			assertTrue(WizardUtilities.validatorCheck(page, "Count:", "abc", InputVerifiers.TEXT_INTEGER));
			assertTrue(page.getErrorMessage().startsWith("Count:"));
			assertFalse(page.isPageComplete());
			// A null status clears the error and marks the page complete again.
			WizardUtilities.updateStatus(page, (String) null);
			assertNull(page.getErrorMessage());
			assertTrue(page.isPageComplete());
			shell.dispose();
			return null;
		});
	}

	@Test
	public void navigatorIconsOfFoldersAndProjects() throws Exception {
		IFile file = Host.file("data/a.imp", "x");
		IFolder folder = (IFolder) file.getParent();
		IProject project = file.getProject();
		IWorkbenchAdapter forFolder = Platform.getAdapterManager().getAdapter(folder, IWorkbenchAdapter.class);
		assertEquals(org.welrano.ui.FolderAdapter.class, forFolder.getClass());
		// Projects get their own adapter type, while the file case below shows that files get none
		// from this factory.
		assertEquals(org.welrano.ui.ProjectAdapter.class, new FolderAdapterFactory().getAdapter(project, IWorkbenchAdapter.class).getClass());
		// The folder icon is checked as the plugin descriptor for the subfolder SVG.
		assertEquals(org.welrano.swt.ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/CE-navigator-subFolder.svg"),
				forFolder.getImageDescriptor(folder));
		assertNull(new FolderAdapterFactory().getAdapter(file, IWorkbenchAdapter.class));
	}

	@Test
	public void systemInfoTreeIsCopiedAsHtml() throws Exception {
		String html = ui(() -> {
			Shell shell = new Shell();
			SystemInfoUI info = new SystemInfoUI(true);
			// The control has to exist before copying, because the copy reads the tree it builds.
			info.createControl(shell);
			info.setPollerEnabled(true);
			info.copyToClipboard();
			Clipboard clipboard = new Clipboard(shell.getDisplay());
			// The clipboard is read as HTML on the display thread, then disposed before the shell.
			String text = (String) clipboard.getContents(HTMLTransfer.getInstance());
			clipboard.dispose();
			shell.dispose();
			return text;
		});
		// The copied tree comes out as an HTML table that includes a java.version row.
		assertTrue(html.contains("<table border=\"1\">"));
		assertTrue(html.contains("java.version"));
	}

	@Test
	public void searchTextFieldClearsWithReset() throws Exception {
		ui(() -> {
			Shell shell = new Shell();
			shell.setLayout(new org.eclipse.swt.layout.GridLayout());
			SearchTextField search = new SearchTextField(shell, new GridData());
			// Holds the detail of the last default-selection event; -1 means none has fired.
			int[] detail = { -1 };
			search.addSelectionListener(org.eclipse.swt.events.SelectionListener.widgetDefaultSelectedAdapter(e -> detail[0] = e.detail));
			search.setText("abc");
			// Takes the first label in the shell as the clear icon.
			Label icon = PreferencePagesTest.find(shell, Label.class, new ArrayList<>()).get(0);
			Event e = new Event();
			// A full left-button press and release on the icon is what clears the text.
			e.button = 1;
			icon.notifyListeners(SWT.MouseDown, e);
			icon.notifyListeners(SWT.MouseUp, e);
			assertEquals("", search.getText());
			// Clearing fires a default-selection event whose detail is SELECTION_RESET.
			assertEquals(SearchTextField.SELECTION_RESET, detail[0]);
			shell.dispose();
			return null;
		});
	}

	@Test
	public void resourceVerifiersCheckTheWorkspace() throws Exception {
		Host.file("data/a.imp", "x");
		InputVerifiers.Validator project = InputVerifiers.newValidator(ResourceInputVerifiers.PROJECT_EXISTS);
		// Null means valid; project p holds the file created above, while "/nope" gets an error
		// message.
		assertNull(project.isValid("/p"));
		assertNotNull(project.isValid("/nope"));
		InputVerifiers.Validator file = InputVerifiers.newValidator(ResourceInputVerifiers.VALID_FILE);
		assertNull(file.isValid("/p/data/a.imp"));
		assertNotNull(file.isValid("/p/data/missing.imp"));
	}

	@Test
	public void workspaceFileAndFolderDialogs() throws Exception {
		IFile file = Host.file("data/a.imp", "x");
		// A dialog filtered to the "imp" extension, with the file as its starting selection.
		WorkspaceFileDialog dialog = ui(() -> new WorkspaceFileDialog(null, SWT.OPEN, "Pick", null, file, "imp"));
		ui(() -> {
			// Presses the button whose label is the bundle's OPEN text; the result is the starting
			// file's full path.
			whenOpen(d -> press(d, org.welrano.ui.I18N.OPEN.value()));
			dialog.open();
			return null;
		});
		assertEquals(file.getFullPath(), dialog.getResult());
		Host.file("data/c.txt", "any");
		List<String> listed = new ArrayList<>();
		ui(() -> {
			whenOpen(d -> {
				for (TableItem item : PreferencePagesTest.find(d, Table.class, new ArrayList<>()).get(0).getItems())
					listed.add(item.getText());
				press(d, IDialogConstants.CANCEL_LABEL);
			});
			// Without an extension filter the table has to list files of any type, c.txt as well
			// as a.imp.
			new WorkspaceFileDialog(null, SWT.OPEN, "Any file", null, file).open();
			return null;
		});
		assertTrue(listed.toString(), listed.contains("a.imp") && listed.contains("c.txt"));

		// Starts on the file's folder, so pressing OK at once returns "/p/data".
		WorkspaceContainerDialog folders = ui(() -> new WorkspaceContainerDialog(null, file.getProject(), file.getParent(), false, "Folder"));
		assertEquals("/p/data", ui(() -> {
			whenOpen(d -> press(d, IDialogConstants.OK_LABEL));
			return folders.openAndGetResult();
		}));
		assertNull(ui(() -> {
			// Cancel gives a null result.
			whenOpen(d -> press(d, IDialogConstants.CANCEL_LABEL));
			return new WorkspaceContainerDialog(null, file.getProject(), false, "Folder").openAndGetResult();
		}));
	}
}
