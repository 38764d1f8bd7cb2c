package org.welrano.ui;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Shows the action as a plain push tool item that opens the action's menu below itself when
 * pressed.
 */
public class DropdownActionContributionItem extends ContributionItem {

	/** this item's action */
	private DropdownMenuAction action;

	/**
	 * The tool item; <code>null</code> before creation and after disposal.
	 */
	private ToolItem toolItem;

	/**
	 * This item's listener. Listens to the following SWT events:
	 * <ul>
	 * <li>Selection - handle user pressing button</li>
	 * <li>Dispose - handle tool item being disposed</li>
	 * </ul>
	 */
	private Listener toolItemListener = new Listener() {
		public void handleEvent(Event event) {

			switch (event.type) {

			case SWT.Selection:
				Widget widget = event.widget;
				if (widget != null) {
					boolean click = ((ToolItem) widget).getSelection();
					handleWidgetSelection(event, click);
				}
				break;

			case SWT.Dispose:
				handleWidgetDispose(event);
				break;

			default:
				break;
			}
		}
	};

	private boolean menuCreatorCalled = false;

	private LocalResourceManager imageManager;

	public DropdownActionContributionItem(DropdownMenuAction action) {
		super();
		this.action = action;
	}

	public void fill(ToolBar parent, int index) {
		// A negative index appends the item at the end of the toolbar.
		if (index >= 0) {
			this.toolItem = new ToolItem(parent, SWT.PUSH, index);
		} else {
			this.toolItem = new ToolItem(parent, SWT.PUSH);
		}

		// Lets code holding the ToolItem find this contribution item.
		this.toolItem.setData(this);
		this.toolItem.addListener(SWT.Selection, toolItemListener);
		this.toolItem.addListener(SWT.Dispose, toolItemListener);

		// Runs after the listeners are attached, to set image, tooltip and enabled state.
		update(null);
	}

	/**
	 * Requires a filled item that has not been disposed, since toolItem is dereferenced.
	 */
	public void update(String propertyName) {
		updateImages();

		String text = action.getToolTipText();
		// A null or empty tooltip falls back to the action text.
		if (text == null || text.length() == 0) {
			text = action.getText();
		}
		toolItem.setToolTipText(text);
		boolean enabled = action.isEnabled();
		// Only touches the widget when the state actually changes.
		if (toolItem.getEnabled() != enabled) {
			toolItem.setEnabled(enabled);
		}
	}

	/**
	 * Updates the image of the tool item, or clears it if the action provides none.
	 */
	private void updateImages() {
		ImageDescriptor JRimageDescriptor = action.getImageDescriptor();

		// Use our own local resource manager for the image.
		// Take it from the default JFace one first.
		LocalResourceManager NewManager = new LocalResourceManager(JFaceResources.getResources());

		Image newImage = null;
		if (JRimageDescriptor != null) {
			newImage = NewManager.createImageWithDefault(JRimageDescriptor);
		}

		// The new image is set before the old manager is disposed, so the item never shows a
		// disposed image.
		toolItem.setImage(newImage);
		disposeOldImages();
		// set newManager as the latest one.
		this.imageManager = NewManager;
	}

	/**
	 * Dispose of old images after the new ones are set.
	 */
	private void disposeOldImages() {
		if (imageManager != null) {
			imageManager.dispose();
			imageManager = null;
		}
	}

	/**
	 * The tool item has been disposed. Disposes the menu creator if it was used and resets the internal state.
	 * 
	 * @param event
	 *            the widget dispose event
	 */
	private void handleWidgetDispose(Event event) {

		if (event.widget != toolItem) {
			// our item has changed
			return;
		}

		// Dispose the menu creator only if it has been used.
		if (menuCreatorCalled) {
			// The creator is fetched again here, so the one current at disposal is disposed.
			IMenuCreator menuCreator = action.getMenuCreator();
			if (menuCreator != null) {
				menuCreator.dispose();
			}
		}

		// Clearing the item makes late events from this widget fall into the "changed" check.
		this.toolItem = null;
		disposeOldImages();
	}

	/**
	 * The user has selected the tool item. Opens the action's menu below the tool item.
	 * 
	 * @param event
	 *            the widget selection event
	 * @param enabled
	 *            the selection state of the tool item
	 */
	private void handleWidgetSelection(Event event, boolean enabled) {
		if (event.widget != toolItem) {
			// our item has changed
			return;
		}
		// Get the menu creator on selection, since clients may set it at any time.
		IMenuCreator mc = action.getMenuCreator();
		// Set even when no creator exists yet, so disposal checks again later.
		menuCreatorCalled = true;

		if (mc == null) {
			return;
		}

		final Menu menu = mc.getMenu(toolItem.getParent());
		if (menu != null) {
			Rectangle itemBounds = toolItem.getBounds();
			// The menu goes at the item's bottom-left corner, converted from toolbar to display
			// coordinates. For example, an item at (40, 0) with height 22 opens the menu at
			// toolbar point (40, 22).
			menu.setLocation(toolItem.getParent().toDisplay(itemBounds.x, itemBounds.y + itemBounds.height));
			menu.setVisible(true);
			return;
		}
	}

}
