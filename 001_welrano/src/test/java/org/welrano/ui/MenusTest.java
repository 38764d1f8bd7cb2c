/*
 * Checks menu items built from actions, drop-down menus filled on demand, captured contribution
 * lists, search-result labels, persisted radio groups and copying a table selection to the
 * clipboard. Menu and tool items are driven with select and send from SWTTestCase, and the tests
 * read back item styles, item counts, label texts, preference values and clipboard contents. The
 * drop-down test builds one MenuCreator and uses it both as a standalone menu and as a submenu in
 * a menu bar.
 */
package org.welrano.ui;

import static org.junit.Assert.*;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.Test;
import org.welrano.SWTTestCase;
import org.welrano.ui.actions.CopySelectionToClipboardAction;
import org.welrano.ui.actions.RadioGroup;

/**
 * Menus, drop-down items, radio groups, contribution lists and search results; copying the
 * focused widget's selection.
 */
public class MenusTest extends SWTTestCase {

	/**
	 * Radio-style action with the given id and body; the radio style lets the test check that
	 * newItem maps it to SWT.RADIO.
	 */
	static Action action(String id, Runnable run) {
		Action a = new Action(id, IAction.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				run.run();
			}
		};
		a.setId(id);
		return a;
	}

	@Test
	public void menuItemRunsItsActionAndSurvivesItsException() {
		Menu menu = new Menu(shell);
		int[] runs = { 0 };
		IAction fine = action("fine", () -> runs[0]++);
		MenuCreator.newItem(menu, fine);
		MenuCreator.newItem(menu, action("bad", () -> {
			throw new IllegalStateException("bad");
		}));
		select(menu.getItem(0));
		select(menu.getItem(1));
		// The exception from the "bad" item is not propagated, and only the "fine" action counted
		// a run.
		assertEquals(1, runs[0]);
		assertEquals(fine, MenuCreator.findActions(menu).get(0));
		assertTrue((menu.getItem(0).getStyle() & SWT.RADIO) != 0);
		MenuCreator.newItem(menu, new Action("check", IAction.AS_CHECK_BOX) {});
		assertTrue((menu.getItem(2).getStyle() & SWT.CHECK) != 0);

		MenuCreator creator = new MenuCreator("More", true) {
			@Override
			protected void fillMenu(IMenuManager manager) {
				manager.add(fine);
			}
		};
		Menu dropDown = creator.getMenu(shell);
		// The drop-down menu is filled when it is shown, giving exactly the one action added in
		// fillMenu.
		send(dropDown, SWT.Show);
		assertEquals(1, dropDown.getItemCount());

		Action more = new Action("More", IAction.AS_DROP_DOWN_MENU) {};
		more.setMenuCreator(creator);
		MenuManager bar = new MenuManager();
		MenuManager file = new MenuManager("File");
		bar.add(file);
		file.add(more);
		Menu fileMenu = bar.createMenuBar((org.eclipse.swt.widgets.Decorations) shell).getItem(0).getMenu();
		send(fileMenu, SWT.Show);
		Menu submenu = fileMenu.getItem(0).getMenu();
		// Showing the File menu creates the submenu for the drop-down action, and showing that
		// submenu fills it through the same creator.
		send(submenu, SWT.Show);
		assertEquals(1, submenu.getItemCount());
	}

	@Test
	public void dropDownToolItemAndContributionList() {
		ToolBarManager tm = new ToolBarManager(SWT.NONE);
		tm.add(new Action("first") {});
		ContributionItemList captured = new ContributionItemList();
		// Items added to tm between startCapture and endCapture are recorded so they can be
		// removed together later.
		captured.startCapture(tm);
		DropdownMenuAction dropdown = new DropdownMenuAction("Drop", null);
		tm.add(new DropdownActionContributionItem(dropdown));
		SearchResult result = new SearchResult("hits", "3 hits");
		tm.add(result);
		captured.endCapture();
		ToolBar bar = tm.createControl(shell);
		// Three items: "first", the drop-down and the search result.
		assertEquals(3, bar.getItemCount());
		ToolItem item = bar.getItem(1);
		select(item);
		assertEquals("3 hits", find(bar, CLabel.class).get(0).getText());
		result.update("12 hits found");
		// update changes the text of the existing label instead of adding another.
		assertEquals(1, find(bar, CLabel.class).size());
		// in a status line the whole new text shows
		org.eclipse.jface.action.StatusLineManager status = new org.eclipse.jface.action.StatusLineManager();
		SearchResult inStatus = new SearchResult("hits2", "3 hits");
		status.add(inStatus);
		status.createControl(new org.eclipse.swt.widgets.Composite(shell, SWT.NONE)).setBounds(0, 0, 600, 30);
		shell.open();
		flush();
		inStatus.update("12 hits found");
		// In a status line the label's width equals its preferred width after the longer text, so
		// the text is not cut off.
		assertEquals(inStatus.label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, inStatus.label.getSize().x);
		find(bar, CLabel.class).get(0).getParent().dispose();
		ToolBar rebuilt = new ToolBar(shell, SWT.NONE);
		// Filling a new toolbar after disposing the old label shows the latest text, not the
		// initial one.
		result.fill(rebuilt, 0);
		assertEquals("12 hits found", find(rebuilt, CLabel.class).get(0).getText());
		// Removes only the two captured items, leaving "first".
		captured.removeFrom(tm, true);
		tm.update(true);
		assertEquals(1, tm.getItems().length);
		try {
			captured.startCapture(tm);
			// Starting a capture while one is already open must throw IllegalStateException.
			captured.startCapture(tm);
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void radioGroupPersistsTheChoice() {
		PreferenceStore store = new PreferenceStore();
		RadioGroup group = new RadioGroup("a1");
		IAction a1 = group.add(action("a1", () -> {}));
		IAction a2 = group.add(action("a2", () -> {}));
		// Adding an action already in the group does not add it twice.
		group.add(a2);
		assertEquals(2, group.getActions().length);
		group.setPrefsStore(store, "k");
		group.setChecked(a2);
		// Checking an action writes its id to the store under key "k".
		assertEquals("a2", store.getString("k"));
		RadioGroup restored = new RadioGroup("a1");
		IAction b1 = restored.add(action("a1", () -> {}));
		IAction b2 = restored.add(action("a2", () -> {}));
		// Attaching the store to a new group reads "a2" back and checks the matching action.
		restored.setPrefsStore(store, "k");
		assertTrue(b2.isChecked());
		assertFalse(b1.isChecked());
		// An unknown id unchecks every action but leaves the stored value unchanged.
		restored.setChecked("nope");
		assertFalse(b2.isChecked());
		assertEquals("a2", store.getString("k"));
		assertTrue(a1 != null);
	}

	@Test
	public void tableSelectionIsCopiedAsTabText() {
		Table table = new Table(shell, SWT.MULTI);
		table.setHeaderVisible(true);
		new TableColumn(table, SWT.NONE).setText("Name");
		new TableColumn(table, SWT.NONE).setText("Size");
		new TableItem(table, SWT.NONE).setText(new String[] { "a", "1" });
		new TableItem(table, SWT.NONE).setText(new String[] { "b", "2" });
		table.select(0);
		Clipboard clipboard = new Clipboard(display);
		clipboard.setContents(new Object[] { "before" }, new org.eclipse.swt.dnd.Transfer[] { TextTransfer.getInstance() });
		Event e = new Event();
		e.widget = new Button(shell, SWT.PUSH);
		new CopySelectionToClipboardAction().runWithEvent(e);
		// The focus widget is a Button, so the clipboard keeps its previous contents.
		assertEquals("before", clipboard.getContents(TextTransfer.getInstance()));
		e.widget = table;
		new CopySelectionToClipboardAction().runWithEvent(e);
		// Header row first, then only the selected row, with tabs between cells and a trailing tab
		// after each data cell.
		assertEquals("Name\tSize\na\t1\t\n", clipboard.getContents(TextTransfer.getInstance()));
		clipboard.dispose();
	}

}
