package org.welrano.ui;

import java.util.ArrayList;
import java.util.List;

import org.welrano.rcp.Log;
import org.welrano.swt.ImageRegistry;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TypedListener;

/**
 * Supplies a drop-down menu built by fillMenu. With refill false the items are filled once. With
 * refill true a new manager is made on each getMenuManager call and refilled every time the menu
 * shows.
 */
public abstract class MenuCreator implements IMenuCreator, IMenuListener {

    static final Log log = Activator.getDefault().log;
    private MenuManager dropDownMenuMgr;
    final boolean refill;
    private final String text;
    private ImageDescriptor image;

    /**
     * Runs the action on selection and logs any throwable without a dialog, so it does not escape
     * the SWT listener. findActions recognises items by this type.
     */
    static class ActionWrapper extends DefaultSelectionListener {

        private IAction action;

        public ActionWrapper(IAction action) {
            this.action = action;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            try {
                action.run();
            }
            catch (Throwable t) {
                log.severeNoDialog(t);
            }
        }

    }

    /**
     * @param refill - true if all items should be removed whenever the menu is shown
     */
    public MenuCreator(boolean refill) {
        this(null, refill);
    }

    public MenuCreator(String text, boolean refill) {
        this.text = text;
        this.refill = refill;
    }

    @Override
    public void dispose() {
        if (dropDownMenuMgr != null) {
            dropDownMenuMgr.removeMenuListener(this);
            dropDownMenuMgr.dispose();
            dropDownMenuMgr = null;
        }
    }

    public MenuManager getMenuManager() {

        // In refill mode the previous manager is disposed first, so every call returns a new
        // manager.
        if (refill) {
            dispose();
        }

        if (dropDownMenuMgr == null) {

            // The image only applies to a manager created after setImageDescriptor was called.
            if (image == null) {
                dropDownMenuMgr = new MenuManager(text);
            }
            else {
                dropDownMenuMgr = new MenuManager(text, image, null);
            }

            if (refill) {
                // Removes all items before each show and calls menuAboutToShow, which runs
                // fillMenu again.
                dropDownMenuMgr.setRemoveAllWhenShown(true);
                dropDownMenuMgr.addMenuListener(this);
            }
            else {
                fillMenu(dropDownMenuMgr);
            }
        }

        return dropDownMenuMgr;
    }

    protected abstract void fillMenu(IMenuManager menu);

    @Override
    public Menu getMenu(Control parent) {
        getMenuManager(); // trigger the initialization of the drop down menu
        // manager:
        return dropDownMenuMgr.createContextMenu(parent);
    }

    /**
     * Creates a new drop-down menu under the given parent and renders the
     * menu content into it
     */
    public Menu getMenu(Menu parent) {
        getMenuManager(); // trigger the initialization of the drop down menu
        // manager:
        // A refilling manager is filled only when its own menu shows, which it never does here.
        if (refill) {
            fillMenu(dropDownMenuMgr);
        }

        Menu menu = new Menu(parent);

        // Items are copied at this moment; later changes to the manager do not reach the returned
        // menu.
        IContributionItem[] items = dropDownMenuMgr.getItems();

        for (int i = 0; i < items.length; i++) {
            IContributionItem item = items[i];

            // Nasty hack so that we don't get actions disabled when we create a
            // new ActionContributionItem:
            // See implementation of ActionContributionItem#getAction():
            // Since the action that is decorated by a ActionContributionItem
            // modifies the enablement
            // of containing ActionContributionItem it gets disabled forever
            // since the action will never call
            // ActionContributionItem#updateItem
            if (item instanceof ActionContributionItem) {
                item = new ActionContributionItem(((ActionContributionItem) item).getAction());
            }
            item.fill(menu, -1);
        }
        return menu;
    }

    public static Managed<MenuItem> newItem(Menu menu, IAction action) {
        return processNewItem(new MenuItem(menu, itemStyle(action)), action);
    }

    public static Managed<MenuItem> newItem(Menu menu, IAction action, int index) {
        return processNewItem(new MenuItem(menu, itemStyle(action), index), action);
    }

    /**
     * The SWT style of the menu item for the action's style (IAction.AS_*).
     */
    private static int itemStyle(IAction action) {
        switch (action.getStyle()) {
        case IAction.AS_CHECK_BOX:
            return SWT.CHECK;
        case IAction.AS_RADIO_BUTTON:
            return SWT.RADIO;
        default:
            return SWT.PUSH;
        }
    }

    private static Managed<MenuItem> processNewItem(MenuItem item, IAction action) {
        Managed<MenuItem> menuItem = new Managed<MenuItem>(item);
        menuItem.get().setText(action.getText());
        if (action.getImageDescriptor() != null) {
            menuItem.get().setImage(ImageRegistry.getImageDescriptorImage(action.getImageDescriptor()));
        }
        menuItem.addSelectionListener(new ActionWrapper(action));
        // Enabled and checked state are copied once here; later changes to the action do not
        // update the item.
        menuItem.get().setEnabled(action.isEnabled());
        menuItem.get().setSelection(action.isChecked());
        return menuItem;
    }

    @SuppressWarnings("unchecked")
    public static List<IAction> findActions(Menu menu) {
        List<IAction> actions = new ArrayList<IAction>();
        // Items without an ActionWrapper listener are skipped. An item with several wrappers
        // yields several actions, in listener order.
        for (MenuItem menutItem : menu.getItems()) {
            //Admittedly this is evil, but necessary until SWT gives us public access
            for (Object listener : menutItem.getListeners(SWT.Selection)) {
                if (listener instanceof TypedListener) {
                    // A listener registered through SWT's typed add methods is held inside a
                    // TypedListener, so it is unwrapped before the type check.
                    listener = ((TypedListener) listener).getEventListener();
                }
                if (listener instanceof ActionWrapper) {
                    actions.add(((ActionWrapper) listener).action);
                }
            }
        }
        return actions;
    }

    @Override
    public void menuAboutToShow(IMenuManager manager) {
        fillMenu(manager);
    }

    public void setImageDescriptor(ImageDescriptor image) {
        this.image = image;
    }
}
