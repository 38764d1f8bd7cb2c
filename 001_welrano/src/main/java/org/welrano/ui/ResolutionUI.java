/*
 * Builds a row of widgets for choosing an output resolution: a preset dropdown, width and height
 * spinners, and a toggle that locks their aspect ratio. createControl must run before
 * setResolution, setEnabled, setVisible or storeStateToPreferences, because these use the widgets
 * it creates. Picking a preset goes through ResolutionListener, which resets the spinners to the
 * default size and then sets the longer side, so that a LinkListener scales the other side by the
 * locked ratio. The two LinkListeners share one suppression flag, so a change one of them makes
 * does not bounce back. Spinner and dropdown changes are passed on to the registered
 * ModifyListeners.
 */
package org.welrano.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welrano.caf.IEnableable;
import org.welrano.caf.IVisiblable;
import org.welrano.rcp.ColorRegistry;
import org.welrano.rcp.preferences.PluginPreferences;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.Version;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public final class ResolutionUI implements IEnableable, IVisiblable {

    /**
     * Side length used when no default is given, and the cap that getDefaultResolution scales the
     * longer side down to.
     */
    private static final int DEFAULT_RESOLUTION = 1024;

    private final int minResolution;
    private final int maxResolution;
    /**
     * Size the presets start from, read as a {U, V} pair.
     */
    private final int[] defaultResolution;
    /**
     * True only when a default size was passed in; then the dropdown shows ORIGINAL, otherwise it
     * starts with K4 and combo indices are one lower than Resolution ordinals.
     */
    private final boolean showOriginal;
    private final ArrayList<LinkListener> linkListeners = new ArrayList<LinkListener>();
    private final ArrayList<DisposeListener> disposeListeners = new ArrayList<DisposeListener>();
    private final ArrayList<ModifyListener> modifyListeners = new ArrayList<ModifyListener>();

    private Composite resolutionGroup;
    private Combo resolutionDropdown;
    private Spinner resolutionU;
    private Spinner resolutionV;
    private Button link;
    private ResolutionListener resolutionListener;
    /**
     * Shared by both LinkListeners: it is set when one of them changes the other spinner, so the
     * Modify event that change causes is dropped once instead of scaling the first spinner back.
     */
    private AtomicBoolean suppressNextSpinnerModifyEvent = new AtomicBoolean(false);

    private static final String RES_ID_SUFFIX = ".resId"; //$NON-NLS-1$

    private static final String RES_U_SUFFIX = ".resU"; //$NON-NLS-1$

    private static final String RES_V_SUFFIX = ".resV"; //$NON-NLS-1$

    /**
     * A null default hides ORIGINAL and uses 1024 x 1024; the bounds are given to both spinners in
     * createResolutionField.
     */
    public ResolutionUI(int[] defaultResolution, int minResolution, int maxResolution) {
        this.showOriginal = defaultResolution != null;
        this.defaultResolution = defaultResolution != null ? defaultResolution
            : new int[] { DEFAULT_RESOLUTION, DEFAULT_RESOLUTION };
        this.minResolution = minResolution;
        this.maxResolution = maxResolution;
    }

    /**
     * Before createControl has made the spinners, the default size is reported.
     */
    public int getResolutionU() {
        return resolutionU != null ? resolutionU.getSelection() : defaultResolution[0];
    }

    public int getResolutionV() {
        return resolutionV != null ? resolutionV.getSelection() : defaultResolution[1];
    }

    /**
     * If either side is below the minimum, the default size capped by getDefaultResolution is used
     * instead, e.g. a default of 4000 x 3000 gives 1024 x 768.
     */
    public void setResolution(int resU, int resV) {
        if (resU < minResolution || resV < minResolution) {
            int[] resolution = getDefaultResolution(defaultResolution);
            resU = resolution[0];
            resV = resolution[1];
        }

        // updateResolutionFields applies the chosen preset and resets the spinners, so the
        // requested values have to be written after it.
        setResDropdownSelection(probableResolutionId(resU, resV));

        resolutionListener.updateResolutionFields();

        boolean linkSelected = link.getSelection();

        // Unlinking first keeps the U change from rescaling V through a LinkListener; restoring
        // the old state then recomputes the ratio from the new pair.
        setLinkEnabled(false);
        resolutionU.setSelection(resU);
        resolutionV.setSelection(resV);
        setLinkEnabled(linkSelected);
    }

    /**
     * Scales the size so its longer side is at most 1024, keeping the aspect and rounding each
     * side, e.g. 4000 x 3000 gives ratio 0.256 and 1024 x 768. Smaller sizes come back as an
     * unchanged copy, and null gives 1024 x 1024. The first two entries are compared, so the array
     * needs at least two.
     */
    public static int[] getDefaultResolution(int[] imageSize) {
        if (imageSize != null) {
            int[] size = Arrays.copyOf(imageSize, imageSize.length);
            int max = Math.max(size[0], size[1]);

            if (max > DEFAULT_RESOLUTION) {
                double ratio = (double) DEFAULT_RESOLUTION / max;

                for (int i = 0; i < size.length; i++) {
                    size[i] = (int) Math.round(size[i] * ratio);
                }

                return size;
            }

            return size;
        }

        return new int[] { DEFAULT_RESOLUTION, DEFAULT_RESOLUTION };
    }

    /**
     * Returns a Resolution ordinal, not a combo index. ORIGINAL wins when the pair equals the
     * shown default; otherwise the first preset whose size equals the longer side is chosen, e.g.
     * 2048 x 1536 or 1536 x 2048 gives K2. ORIGINAL and CUSTOM carry -1, and no match gives
     * CUSTOM.
     */
    private int probableResolutionId(int resU, int resV) {
        // Same as the original?
        if (resU == defaultResolution[0] && resV == defaultResolution[1] && showOriginal) {
            return Resolution.ORIGINAL.ordinal();
        }

        // Get the first resolution that has the largest side to fit
        // the current resolution
        return Arrays
            .stream(Resolution.values())
            .filter(
                e -> (e.getSize() == resU && resU >= resV) || (e.getSize() == resV && resU <= resV))
            .findFirst().orElse(Resolution.CUSTOM).ordinal();
    }

    /**
     * Converts the combo index to a Resolution ordinal: with ORIGINAL hidden, index 0 is K4,
     * ordinal 1.
     */
    private int getResDropdownSelection() {
        return resolutionDropdown.getSelectionIndex() + (showOriginal ? 0 : 1);
    }

    /**
     * Takes an ordinal and selects the matching combo item, the inverse of
     * getResDropdownSelection.
     */
    private void setResDropdownSelection(int resId) {
        resolutionDropdown.select(resId - (showOriginal ? 0 : 1));
    }

    /**
     * Order matters here. Saved preferences are loaded before the link button and listeners exist,
     * so loading triggers no scaling. The LinkListeners then take their ratios from the loaded
     * values. ResolutionListener comes last because its constructor already applies the selected
     * preset using the link and the LinkListeners. A null or empty idPrefix skips loading.
     */
    public void createControl(Composite parent, String idPrefix) {
        resolutionGroup = createResolutionGroup(parent);
        // The list is read when the group is disposed, so listeners added after createControl are
        // still called.
        resolutionGroup
            .addDisposeListener(e -> disposeListeners.stream().forEach(l -> l.widgetDisposed(e)));

        resolutionDropdown = createResolutionCombo(resolutionGroup);
        resolutionU = createResolutionField(resolutionGroup, defaultResolution[0]);
        resolutionV = createResolutionField(resolutionGroup, defaultResolution[1]);

        if (idPrefix != null && !idPrefix.isEmpty()) {
            loadStateFromPreferences(PluginPreferences.get(Activator.getDefault()), idPrefix);
        }

        link = createLinkButton(resolutionGroup);

        linkListeners.add(new LinkListener(resolutionU, resolutionV, link));
        linkListeners.add(new LinkListener(resolutionV, resolutionU, link));

        resolutionListener = new ResolutionListener(resolutionDropdown);
    }

    private static Composite createResolutionGroup(Composite parent) {
        final Composite resolutionGroup = new Composite(parent, SWT.NONE);

        GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // Spans two columns of the parent's GridLayout.
        layoutData.horizontalSpan = 2;
        resolutionGroup.setLayoutData(layoutData);

        // Four columns: dropdown, U spinner, V spinner and link button, in creation order.
        GridLayout layout = new GridLayout(4, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        resolutionGroup.setLayout(layout);

        return resolutionGroup;
    }

    private Combo createResolutionCombo(Composite parent) {
        final Combo combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);

        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        combo.setItems(Resolution.getOptions(showOriginal));
        combo.select(0);

        return combo;
    }

    private Spinner createResolutionField(Composite parent, int resolution) {
        final Spinner spn = new Spinner(parent, SWT.BORDER);

        spn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        spn.setMinimum(minResolution);
        spn.setMaximum(maxResolution);
        spn.setSelection(resolution);
        spn.setIncrement(1); // One pixel
        // With the Spinner's default of zero digits this is 1.
        spn.setPageIncrement((int) Math.pow(10, spn.getDigits()));
        // Selection changes are passed on to the registered ModifyListeners as Modify events, with
        // the spinner as the widget.
        spn.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                Event event = new Event();
                event.type = SWT.Modify;
                event.widget = e.widget;

                ModifyEvent evt = new ModifyEvent(event);
                for (ModifyListener l : modifyListeners) {
                    l.modifyText(evt);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing.. This is same as widget selected but only when the enter is clicked
            }
        });

        return spn;
    }

    private static Button createLinkButton(Composite parent) {
        final Button link = ButtonFactory.createButton(parent,
            ButtonFactory.ButtonType.BOOLEAN_RESOLUTION_LINK);
        // Starts linked, so the spinners keep the aspect ratio until the user toggles it.
        link.setSelection(true);

        link.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateButtonColor(link);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        return link;
    }

    public void storeStateToPreferences(PluginPreferences preferences, String preferenceSuffix) {
        // The ordinal is stored plus one because loadStateFromPreferences skips values of 0 or
        // less; ORIGINAL, ordinal 0, is stored as 1.
        preferences.setValue(preferenceSuffix + RES_ID_SUFFIX, getResDropdownSelection() + 1);
        preferences.setValue(preferenceSuffix + RES_U_SUFFIX, resolutionU.getSelection());
        preferences.setValue(preferenceSuffix + RES_V_SUFFIX, resolutionV.getSelection());
    }

    /**
     * Keys are preferenceSuffix followed by the fixed suffix. Each value is applied only when
     * positive, so a value of zero or less leaves the widget's starting value.
     */
    private void loadStateFromPreferences(PluginPreferences preferences, String preferenceSuffix) {
        int resIdValue = preferences.getInt(preferenceSuffix + RES_ID_SUFFIX);

        if (resIdValue > 0) {
            setResDropdownSelection(resIdValue - 1);
        }

        int resUValue = preferences.getInt(preferenceSuffix + RES_U_SUFFIX);

        if (resUValue > 0) {
            resolutionU.setSelection(resUValue);
        }

        int resVValue = preferences.getInt(preferenceSuffix + RES_V_SUFFIX);

        if (resVValue > 0) {
            resolutionV.setSelection(resVValue);
        }
    }

    public void addModifyListener(ModifyListener modifyListener) {
        modifyListeners.add(modifyListener);
    }

    public void addDisposeListener(DisposeListener disposeListener) {
        disposeListeners.add(disposeListener);
    }

    private void setLinkEnabled(boolean enabled) {
        // Setting the selection in code does not go through the button's selection listeners. Each
        // LinkListener is therefore updated directly: its ratio is recomputed from the current
        // spinner texts when linked, and set to 0 when not.
        link.setSelection(enabled);

        for (LinkListener listener : linkListeners) {
            listener.update();
        }

        updateButtonColor(link);
    }

    @Override
    public void setEnabled(boolean enabled) {
        for (Control o : new Control[] { resolutionDropdown, resolutionU, resolutionV, link }) {
            o.setEnabled(enabled);
        }

        // updateResolutionFields disables the spinners and link again unless CUSTOM is selected,
        // and it notifies the modify listeners.
        if (enabled) { // if disabled we don't have any good arguments to determine the best index
            resolutionListener.updateResolutionFields();
        }

        updateButtonColor(link);
    }

    @Override
    public void setVisible(boolean visibility) {
        // Does nothing once the group is disposed.
        if (resolutionGroup.isDisposed()) {
            return;
        }

        // exclude takes the hidden group out of the GridLayout, so no empty cell is left. The label
        // is excluded the same way.
        GridData gridData = (GridData) resolutionGroup.getLayoutData();
        gridData.exclude = !visibility;

        resolutionGroup.setVisible(visibility);
        resolutionGroup.setLayoutData(gridData);

        // Also update the visibility of the label!
        Control[] children = resolutionGroup.getParent().getChildren();
        // The control just before the group among the parent's children is taken as its label;
        // index is -1 when the group is the first child.
        int index = ArrayUtilities.firstIndexOf(children, resolutionGroup) - 1;

        if (index >= 0) {
            Control previous = children[index];

            if (previous instanceof Label) {
                Label label = (Label) previous;
                label.setVisible(visibility);
                Object labelData = label.getLayoutData();
                // A label without GridData gets a new one so it can be excluded too.
                GridData labelGridData = labelData instanceof GridData ? (GridData) labelData
                    : new GridData();
                labelGridData.exclude = !visibility;
                label.setLayoutData(labelGridData);
            }
        }

        resolutionGroup.getParent().requestLayout();
    }

    private static void updateButtonColor(Button button) {
        // The background marks the state only on Linux: the selected color while enabled and
        // linked, the plain color otherwise. It is set only when it differs from the current one.
        if (Version.getOS().equals(Version.OS.LINUX)) {
            Color color = button.getEnabled() && button.getSelection()
                ? ColorRegistry.getBackgroundSelectedColor() : ColorRegistry.getBackgroundColor();

            if (!color.equals(button.getBackground())) {
                button.setBackground(color);
            }
        }
    }

    /**
     * Ordinals serve as combo indices (shifted by one without ORIGINAL) and are stored in
     * preferences, so the order of the constants must stay. ORIGINAL and CUSTOM have no fixed
     * side.
     */
    private enum Resolution {

        ORIGINAL(-1, I18N.ORIGINAL.value()),
        K4(4096, I18N.K4.value()),
        K2(2048, I18N.K2.value()),
        K1(1024, I18N.K1.value()),
        CUSTOM(-1, I18N.CUSTOM.value());

        private final int size;
        private final String translation;

        private Resolution(int size, String translation) {
            this.size = size;
            this.translation = translation;
        }

        /**
         * Without ORIGINAL the first constant is skipped, so item i is ordinal i + 1.
         */
        public static String[] getOptions(boolean showOriginal) {
            return Arrays.stream(Resolution.values()).skip(showOriginal ? 0 : 1)
                .map(r -> r.translation).toArray(String[]::new);
        }

        public int getSize() {
            return size;
        }

    }

    /**
     * Keeps the related spinner in proportion to the source spinner. ratio is related / source,
     * taken when linked, and is 0 while unlinked. createControl makes one listener for each
     * direction.
     */
    private final class LinkListener implements ModifyListener {

        private final Spinner source;
        private final Spinner related;
        private final Button link;

        private double ratio = 0D;

        public LinkListener(Spinner source, Spinner related, Button link) {
            this.source = source;
            this.related = related;
            this.link = link;

            source.addModifyListener(this);

            // Read here from the current spinner texts; later link changes go through update.
            ratio = computeRatio();

            link.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    update();
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                    // Do nothing.. This is same as widget selected but only when the enter is
                    // clicked

                }
            });
        }

        public void update() {
            ratio = link.getSelection() ? computeRatio() : 0D;
        }

        /**
         * Parses the spinner texts, e.g. source 1024 and related 768 give 0.75.
         */
        private double computeRatio() {
            int sourceValue = Integer.parseInt(source.getText());
            return Integer.parseInt(related.getText()) / (double) sourceValue;
        }

        @Override
        public void modifyText(ModifyEvent e) {
            // Returns when the flag set by the other LinkListener is up (clearing it), or when
            // unlinked, which leaves ratio at 0.
            if (suppressNextSpinnerModifyEvent.getAndSet(false) || !(ratio > 0)) {
                return;
            }

            // E.g. ratio 0.75 and source 2048 give 1536.
            int relatedSelection = (int) Math.round(source.getSelection() * ratio);

            // On Windows the modify event caused by the related spinner is always suppressed
            suppressNextSpinnerModifyEvent.set(related.getSelection() != relatedSelection
                || Version.getOS() == Version.OS.WINDOWS);

            // The flag was set just before this call whenever the value changes, so the reverse
            // LinkListener skips the resulting Modify event instead of scaling source back.
            related.setSelection(relatedSelection);

            // Listeners receive the source spinner's event.
            for (ModifyListener listener : modifyListeners) {
                listener.modifyText(e);
            }
        }
    }

    /**
     * Set the resolution based on chosen dropdown option. It notifies the modify listeners at the
     * end.
     */
    private final class ResolutionListener implements SelectionListener {

        private final Combo target;

        public ResolutionListener(Combo resDropdown) {
            target = resDropdown;
            target.addSelectionListener(this);
            // Applies the current dropdown selection at once, so createControl must have made the
            // link and LinkListeners before this.
            updateResolutionFields();
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            updateResolutionFields();

            updateButtonColor(link);
        }

        public void updateResolutionFields() {
            // The spinners and link are editable only for CUSTOM.
            Resolution selectedResolution = Resolution.values()[getResDropdownSelection()];

            for (Control o : new Control[] { resolutionU, resolutionV, link }) {
                o.setEnabled(selectedResolution == Resolution.CUSTOM);
            }

            // For a preset, the spinners are reset to the default size while unlinked; for
            // ORIGINAL, with size -1, that default is the result.
            if (selectedResolution != Resolution.CUSTOM) {
                boolean linkSelected = link.getSelection();
                setLinkEnabled(false);

                resolutionU.setSelection(defaultResolution[0]);
                resolutionV.setSelection(defaultResolution[1]);

                final int newVal = selectedResolution.getSize();

                if (newVal > 0) {
                    // Linking here takes the ratio from the default size, so setting the longer
                    // side scales the shorter one through a LinkListener. For example, a default
                    // of 4000 x 3000 with K2 makes U 2048 and V 1536. On a tie, V is the side set.
                    setLinkEnabled(true);
                    Spinner resolutionToUpdate = defaultResolution[0] > defaultResolution[1]
                        ? resolutionU : resolutionV;

                    resolutionToUpdate.setSelection(newVal);

                    // On Linux a Modify event is sent by hand to the changed spinner, so the
                    // LinkListener runs.
                    if (Version.getOS() == Version.OS.LINUX) {
                        Event event = new Event();
                        event.type = SWT.Modify;
                        event.widget = resolutionToUpdate;
                        resolutionToUpdate.notifyListeners(SWT.Modify, event);
                    }
                }

                // Restores the user's link state, with the ratio recomputed from the new values.
                setLinkEnabled(linkSelected);
            }

            // Listeners are told on every call, CUSTOM included, with the dropdown as the widget.
            Event event = new Event();
            event.type = SWT.Modify;
            event.widget = target;

            ModifyEvent evt = new ModifyEvent(event);
            for (ModifyListener l : modifyListeners) {
                l.modifyText(evt);
            }
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {

        }

    }
}
