/*
 * Fills a window's menu with entries for recently opened editors, read from the window's editor
 * history service. The contribution is dynamic: a listener on the parent menu marks it dirty
 * before each showing. As a result, fill runs again and rebuilds the entries from the current
 * history.
 */
package org.welrano.editors;

import java.util.List;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.ReopenEditorMenu;
import org.eclipse.ui.internal.WorkbenchPlugin;

@SuppressWarnings("restriction") // uses internal workbench classes
public class OpenRecentEditorMenu extends ContributionItem {
	private IWorkbenchWindow window;
	private IEditorHistoryService history;
	private boolean dirty = true;
	private IMenuListener menuListener = new IMenuListener() {
		
		@Override
		public void menuAboutToShow(IMenuManager manager) {
			// Marking both the manager and this item dirty makes the menu rebuild on every
			// showing, instead of keeping entries from an earlier fill.
			manager.markDirty();
			dirty = true;
		}
	};
	
	public OpenRecentEditorMenu(IWorkbenchWindow window) {
		super("openRecentEditor");
		this.window = window;
		this.history = (IEditorHistoryService) window.getService(IEditorHistoryService.class);
	}

	private String calcText(int index, IEditorHistoryItem item) {
		return ReopenEditorMenu.calcText(
				index, 
				item.getInput().getName(), 
				item.getInput().getToolTipText(), 
				Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT);
	}
	
	@Override
	public void fill(Menu menu, int index) {
		if (window.getActivePage() != null && window.getActivePage().getPerspective() != null) {
			if (getParent() instanceof MenuManager) {
				((MenuManager) getParent()).addMenuListener(menuListener);
			}
			// A preference value of zero turns the entries off. Otherwise the count is the smaller
			// of the preference and the history size: 4 with 10 items shows 4, and 4 with 2 items
			// shows 2.
			int recentFiles = WorkbenchPlugin.getDefault().getPreferenceStore().getInt("RECENT_FILES");
			if (recentFiles == 0 || history == null) {
				return;
			}
			List<? extends IEditorHistoryItem> historyItems = history.getHistory();
			recentFiles = Math.min(recentFiles, historyItems.size());
			if (recentFiles <= 0) {
				return;
			}
			
			// The separator and each entry take consecutive positions starting at index, so they
			// stay together in the menu.
			new MenuItem(menu, SWT.SEPARATOR, index++);
			for (int i = 0; i < recentFiles; i++) {
				final IEditorHistoryItem item = historyItems.get(i);
				String text = calcText(i, item);
				MenuItem menuItem = new MenuItem(menu, SWT.PUSH, index++);
				menuItem.setText(text);
				menuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Opens the item on the window's currently active page; a failure is
						// logged rather than thrown.
						item.openEditor();
					}
				});
			}
			dirty = false;
		}
	}
	
	@Override
	public boolean isDirty() {
		return dirty;
	}
	
	@Override
	public boolean isDynamic() {
	    return true;
	}
}
