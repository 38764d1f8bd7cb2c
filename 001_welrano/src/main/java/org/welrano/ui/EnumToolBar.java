/*
 * Builds a horizontal SWT toolbar of radio items, one per value returned by the provider, and
 * tracks the chosen value as an integer index. Clicking an item records that value's ordinal in
 * selectedId and then forwards the event to every registered listener, while setSelected picks an
 * index programmatically, falling back to another enabled value when the requested one is
 * disabled. Item indices match ordinals only if getValues returns the values in ordinal order.
 */
package org.welrano.ui;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public final class EnumToolBar<T extends Enum<?>> {

    /**
     * Supplies the values, in toolbar order, and each value's label, image and initial enabled
     * state.
     */
    public static interface EnumProvider<T extends Enum<?>> {

        Image getImage(T element);
        String getLabel(T element);
        boolean isEnabled(T element);

        T[] getValues();

    }

    private final EnumProvider<T> provider;
    private final ToolBar toolbar;
    /**
     * A set, so adding the same listener twice has no extra effect, and the notification order is
     * not defined.
     */
    private HashSet<SelectionListener> selectionListeners = new HashSet<>();
    /**
     * Starts at 0 even though no item is visually selected until a click or a call to setSelected.
     */
    private int selectedId = 0;

    public EnumToolBar(EnumProvider<T> provider, Composite parent, int flags) {
        this.provider = provider;
        toolbar = new ToolBar(parent, SWT.HORIZONTAL | flags);
        // Centred horizontally, filling vertically, and spanning two columns of a GridLayout
        // parent.
        toolbar.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false, 2, 1));
        createOptions();
    }

    private void createOptions() {
        for (final T value : provider.getValues()) {
            final ToolItem item = new ToolItem(toolbar, SWT.RADIO);
            item.setEnabled(provider.isEnabled(value));
            item.setText(provider.getLabel(value));
            item.setImage(provider.getImage(value));
            item.addSelectionListener(new SelectionListener() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The ordinal is stored before listeners run, so getSelected already returns
                    // the new value inside their callbacks.
                    selectedId = value.ordinal();
                    for (SelectionListener l : selectionListeners) {
                        l.widgetSelected(e);
                    }
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                    for (SelectionListener l : selectionListeners) {
                        l.widgetDefaultSelected(e);
                    }
                }
            });
        }
    }

    /**
     * Clears every item first because radio exclusivity is not enforced for programmatic
     * setSelection calls.
     */
    public void setSelected(int idToSelect) {
        // Deselect previous selection.
        Arrays.stream(toolbar.getItems()).forEach(i -> i.setSelection(false));

        idToSelect = getIdToSelect(idToSelect);

        selectedId = idToSelect;
        toolbar.getItem(selectedId).setSelection(true);
    }

    /**
     * Changes only the widget, not the provider, so getIdToSelect's fallback checks can still see
     * the value as enabled.
     */
    public void setEnabled(int id, boolean enabled) {
        toolbar.getItem(id).setEnabled(enabled);
    }

    /**
     * Returns idToSelect if its item is enabled, else the current selection if the provider
     * enables it, else the first provider-enabled ordinal. Example: with values A, B, C, B
     * disabled and selectedId 2 enabled, asking for 1 gives 2. If no value is enabled, it throws
     * IllegalStateException.
     */
    private int getIdToSelect(int idToSelect) {
        if (toolbar.getItem(idToSelect).getEnabled()) {
            return idToSelect;
        } else if (provider.isEnabled(provider.getValues()[selectedId])) {
            return selectedId;
        } else {
            Optional<T> first = Arrays.stream(provider.getValues())
                    .filter(e -> provider.isEnabled(e))
                    .findFirst();
            if (first.isPresent()) {
                return first.get().ordinal();
            } else {
                throw new IllegalStateException("All options are disabled.");
            }
        }
    }

    public Integer getSelected() {
        return selectedId;
    }

    public void addSelectionListener(SelectionListener l) {
        selectionListeners.add(l);
    }

    public void removeSelectionListener(SelectionListener l) {
        selectionListeners.remove(l);
    }

}
