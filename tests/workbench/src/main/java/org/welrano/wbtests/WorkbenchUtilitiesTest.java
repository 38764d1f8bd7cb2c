/*
 * Exercises the workbench helper class on the display thread: view actions, command execution
 * through listeners and direct calls, perspective save, load and delete, a toolbar spacer, and
 * menu hiding and removal. Command runs are counted through the host's counter, read before and
 * after each call, so every check expects an increase of exactly one.
 */
package org.welrano.wbtests;

import static org.junit.Assert.*;
import static org.welrano.wbtests.Runner.page;
import static org.welrano.wbtests.Runner.ui;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.welrano.ui.CommandSelectionListener;
import org.welrano.ui.WorkbenchUtilities;
import org.welrano.ui.actions.ShowViewAction;

/**
 * Workbench actions, state, services, commands and post-startup, perspectives,
 * stripping and reordering menus.
 */
public class WorkbenchUtilitiesTest {

	@Test
	public void showViewActionAndCommandListener() throws Exception {
		ShowViewAction show = ui(() -> new ShowViewAction(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), "org.welrano.views.LogView", "Log"));
		ui(() -> {
			show.run();
			return null;
		});
		// Running the action records the view it opened.
		assertNotNull(show.getLastOpenedView());
		// An unknown view id gives an action that starts out disabled.
		assertFalse(ui(() -> new ShowViewAction(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), "no.such.view", "None").isEnabled()));

		int before = Host.commands;
		ui(() -> {
			Shell shell = new Shell();
			Button button = new Button(shell, SWT.PUSH);
			button.addSelectionListener(new CommandSelectionListener("org.welrano.wbtests.count"));
			// The listener for an unknown command adds nothing and throws nothing, because ui
			// would rethrow the exception and the count has to rise by exactly one.
			button.addSelectionListener(new CommandSelectionListener("no.such.command"));
			button.notifyListeners(SWT.Selection, new Event());
			shell.dispose();
			return null;
		});
		assertEquals(before + 1, Host.commands);
	}

	@Test
	public void stateServicesCommandsAndPostStartup() throws Exception {
		assertNotNull(ui(WorkbenchUtilities::getActiveWorkbenchWindow));
		assertNotNull(ui(() -> WorkbenchUtilities.getService(null, org.eclipse.ui.handlers.IHandlerService.class)));
		ui(() -> page().showView("org.welrano.views.ProblemsView"));
		assertEquals(1, ui(() -> WorkbenchUtilities.getViews("org.welrano.views.ProblemsView")).length);
		int before = Host.commands;
		// executeCommand returns the handler's result, expected here to be the new counter value.
		assertEquals(before + 1, ui(() -> WorkbenchUtilities.executeCommand("org.welrano.wbtests.count", java.util.Collections.emptyMap(), WorkbenchUtilities.getActiveWorkbenchWindow())));
		// An unknown command gives null, not an exception.
		assertNull(ui(() -> WorkbenchUtilities.executeCommand("no.such.command", java.util.Collections.emptyMap(), WorkbenchUtilities.getActiveWorkbenchWindow())));
		// from a view while no editor is open, with no parameters
		before = Host.commands;
		ui(() -> {
			// Closes all editors first, so the command is run from a view with no editor open.
			page().closeAllEditors(false);
			Shell shell = new Shell();
			Event event = new Event();
			event.widget = new Button(shell, SWT.PUSH);
			// The event's widget is a push button, and null is passed where the other overload
			// takes a parameter map.
			WorkbenchUtilities.executeCommand(page().findView("org.welrano.views.ProblemsView"), "org.welrano.wbtests.count", new org.eclipse.swt.events.SelectionEvent(event), null);
			shell.dispose();
			return null;
		});
		assertEquals(before + 1, Host.commands);
		CountDownLatch ran = new CountDownLatch(1);
		// The callback counts the latch down; the test gives it up to 20 seconds to run.
		WorkbenchUtilities.runPostStartup(5000, ran::countDown);
		assertTrue(ran.await(20, TimeUnit.SECONDS));
	}

	@Test
	public void perspectiveSavedLoadedAndDeleted() throws Exception {
		// Saving turns the spaces in the name into underscores and returns that name.
		assertEquals("My_Layout", ui(() -> WorkbenchUtilities.savePerspectiveAs("My Layout")));
		IPerspectiveDescriptor saved = ui(() -> WorkbenchUtilities.findPerspectiveWithId("My_Layout"));
		assertNotNull(saved);
		// The saved perspective's id is the returned name with a leading dot.
		assertEquals(".My_Layout", saved.getId());
		ui(() -> {
			WorkbenchUtilities.loadPerspectiveOrClone(false, "Other Layout");
			return null;
		});
		// Loading a name with no saved perspective still makes ".Other_Layout" the active id.
		assertEquals(".Other_Layout", ui(WorkbenchUtilities::getActivePerspectiveId));
		ui(() -> {
			// Deletion takes the name with a space and still removes the underscored perspective.
			WorkbenchUtilities.deletePerspective("My Layout");
			return null;
		});
		assertNull(ui(() -> WorkbenchUtilities.findPerspectiveWithId("My_Layout")));
	}

	@Test
	public void spacerInTheMainToolbar() throws Exception {
		int width = ui(() -> {
			// Searches every toolbar in the active window for the item whose contribution id is
			// the spacer; -1 means none was found.
			for (org.eclipse.swt.widgets.ToolBar bar : PreferencePagesTest.find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					org.eclipse.swt.widgets.ToolBar.class, new java.util.ArrayList<>()))
				for (org.eclipse.swt.widgets.ToolItem item : bar.getItems()) {
					if (item.getData() instanceof org.eclipse.jface.action.IContributionItem
							&& "org.welrano.wbtests.spacer".equals(((org.eclipse.jface.action.IContributionItem) item.getData()).getId()))
						return item.getWidth();
				}
			return -1;
		});
		assertEquals(30, width);
	}

	@Test
	public void menuItemsHiddenAndReordered() throws Exception {
		MenuManager menu = new MenuManager();
		for (String id : new String[] { "a", "b", "c" }) {
			org.eclipse.jface.action.Action action = new org.eclipse.jface.action.Action(id) {};
			action.setId(id);
			menu.add(new ActionContributionItem(action));
		}
		menu.add(new Separator("sep"));
		// Hiding works through the menu's overrides: b's visibility is forced to false, while a's
		// stays unset (null).
		WorkbenchUtilities.removeMenuMgrItems(menu, "b");
		assertFalse(menu.getOverrides().getVisible(menu.find("b")));
		assertNull(menu.getOverrides().getVisible(menu.find("a")));
		class Special extends org.eclipse.jface.action.Action {
		}
		menu.add(new Special());
		WorkbenchUtilities.removeMenuAction(menu, Special.class);
		// a, b, c and the separator remain: b was only hidden, while the Special action was taken
		// out of the menu altogether.
		assertEquals(4, menu.getItems().length);
	}
}
