/*
 * Records the toolbar items added between startCapture and endCapture, so removeFrom can take them
 * out later. Start and end calls must alternate; captureIdx is -1 when no capture is running.
 */
package org.welrano.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;

public class ContributionItemList {

	public ContributionItemList() {
		this.items = new ArrayList<IContributionItem>();
		captureIdx = -1;
	}

	private List<IContributionItem> items;

	private IToolBarManager toolbar;

	private int captureIdx;

	public void startCapture(IToolBarManager tm) {
		if (captureIdx >= 0) {
			throw new IllegalStateException("already in capturing state");
		}
		// Only items from this index on are taken, e.g. a toolbar with 3 items captures those at
		// index 3 and above.
		captureIdx = tm.getItems().length;
		toolbar = tm;
	}

	public void endCapture() {
		if (captureIdx < 0) {
			throw new IllegalStateException("not in capturing state");
		}
		// add all items after the captured index
		IContributionItem[] current = toolbar.getItems();
		for (int i = captureIdx; i < current.length; i++) {
			items.add(current[i]);
		}
		captureIdx = -1;
		toolbar = null;
	}

	public void removeFrom(IToolBarManager tm, boolean dispose) {
		for (IContributionItem item : items) {
			tm.remove(item);
			if (dispose) {
				item.dispose();
			}
		}
		// Without dispose the list is kept, so the same items can be removed again.
		if (dispose) {
			items.clear();
		}
	}
}
