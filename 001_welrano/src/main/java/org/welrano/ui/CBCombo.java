package org.welrano.ui;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.welrano.collections.LRUMap;
import org.welrano.math.MathUtilities;
import org.welrano.rcp.ColorRegistry;
import org.welrano.swt.ImageRegistry;
import org.welrano.swt.SWTAccessors;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.ClassUtilities;
import org.welrano.util.Version;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.accessibility.AccessibleTextAdapter;
import org.eclipse.swt.accessibility.AccessibleTextEvent;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;

public class CBCombo extends Composite {

    /**
     * This is the non-breaking space character (code 160). An item with exactly this text is drawn
     * as a divider line and is skipped by hover and arrow selection.
     */
    public static final String SEPARATOR = Character.toString((char) 160);

    public static Color COLOR_BORDER;

    public static Color COLOR_BORDER_HOVER;

    public static Color COLOR_HOVER;

    public static Color COLOR_SELECTED;

    public static Color COLOR_SELECTION;

    public static Color COLOR_SELECTION_TEXT;

    private static final Image DOWN_ARROW_LIGHT = ImageRegistry.getPluginImage(Activator.ID, "/icons/down-arrow.png"); //$NON-NLS-1$

    private static final Image DOWN_ARROW_DARK = ImageRegistry.getPluginImage(Activator.ID, "/icons/down-arrow-dark.png"); //$NON-NLS-1$

    private static Image DOWN_ARROW;

    public static final int V_INSET = 2;

    private Text text;

    private Table table;

    private int visibleItemCount = 20;

    private Shell popup;

    private boolean hasFocus;

    private boolean doSelectAll;

    private Listener listener;

    private Listener filter;

    private Color foreground;

    private Color background;

    private Shell _shell;

    private int tableItemWidth;

    private boolean hasBorder = true;

    private boolean hasVLine = false;

    private int selectionStateMask = 0;

    private Control lastTableFocusOutControl;

    private int selectionIndex = -1;

    private final static String PACKAGE_PREFIX = "org.welrano.ui."; //$NON-NLS-1$

    /**
     * These listeners stay on the combo for its whole life. Table events are attached only while
     * the popup is shown, popup events when the popup is created.
     */
    private final static int[] COMBO_EVENTS = { SWT.Dispose, SWT.FocusIn, SWT.Move, SWT.Resize, SWT.Paint, SWT.MouseDown, SWT.MouseEnter, SWT.MouseExit };

    private final static int[] TEXT_EVENTS = { SWT.DefaultSelection, SWT.DragDetect, SWT.KeyDown, SWT.KeyUp, SWT.MenuDetect, SWT.Modify, SWT.MouseDown, SWT.MouseUp, SWT.MouseDoubleClick, SWT.MouseEnter, SWT.MouseExit, SWT.MouseHover, SWT.MouseMove, SWT.Traverse, SWT.FocusIn, SWT.Verify, SWT.Paint };

    private final static int[] POPUP_EVENTS = { SWT.Close, SWT.Paint };

    private final static int[] TABLE_EVENTS = { SWT.MouseDown, SWT.MouseUp, SWT.MouseMove, SWT.Selection, SWT.Traverse, SWT.KeyDown, SWT.KeyUp, SWT.FocusIn, SWT.FocusOut, SWT.Dispose, SWT.EraseItem, SWT.MeasureItem, SWT.PaintItem };

    boolean comboHover;

    private List<ComboItem> comboItems = new ArrayList<>();

    boolean shieldModify;

    /**
     * This is the step used to move off a separator: -1 after Up, 1 after Down, 0 after a mouse
     * press in the list.
     */
    int seperatorSkip = 1;

    boolean textHover;

    /**
     * Weak keys let an entry go once its grid parent is no longer referenced.
     */
    private static Map<Composite, GridParentCacheEntry> gridParentCache = new WeakHashMap<>();

    /**
     * This is the combo whose popup was opened last, shared by all instances so only one list is
     * open at a time.
     */
    private static CBCombo lastPopup;

    static {
        SWTAccessors.addComboClass(CBCombo.class);
    }

    public CBCombo(final Composite parent, final int style) {
        super(parent, checkStyle(style) | SWT.DOUBLE_BUFFERED);

        // The colors and arrow image are static. The first combo created fills them for all later
        // instances, and the arrow image follows the theme active at that moment.
        if (COLOR_HOVER == null) {
            COLOR_HOVER = ColorRegistry.getHoverColor();
            COLOR_SELECTED = ColorRegistry.getPressColor();
            COLOR_BORDER = ColorRegistry.getBorderColor();
            COLOR_BORDER_HOVER = ColorRegistry.getPressColor();
            DOWN_ARROW = ColorRegistry.isDarkTheme() ? DOWN_ARROW_DARK : DOWN_ARROW_LIGHT;

            if (Version.getOS() == Version.OS.MACOSX) {
                COLOR_SELECTION = getColor("alternateSelectedControlColor", SWTUtilities.SELECTION); //$NON-NLS-1$
                COLOR_SELECTION_TEXT = getColor("alternateSelectedControlTextColor", SWTUtilities.SELECTION_TEXT); //$NON-NLS-1$
            } else {
                COLOR_SELECTION = SWTUtilities.SELECTION;
                COLOR_SELECTION_TEXT = SWTUtilities.SELECTION_TEXT;
            }
        }

        _shell = super.getShell();
        hasBorder = (style & SWT.BORDER) != 0;

        // Linux uses a multi-line text; the KeyDown handler makes Return and Tab behave like a
        // single-line field.
        int textStyle = (Version.getOS() == Version.OS.LINUX ? SWT.MULTI : SWT.SINGLE) | SWT.DOUBLE_BUFFERED;
        if ((style & SWT.READ_ONLY) != 0) {
            textStyle |= SWT.READ_ONLY;
        }
        if ((style & SWT.FLAT) != 0) {
            textStyle |= SWT.FLAT;
        }

        // The vertical line beside the arrow is drawn only for editable combos; setEditable keeps
        // this in step.
        hasVLine = (style & SWT.READ_ONLY) == 0;

        text = new Text(this, textStyle);
        text.setBackground(getBackground());
        setEditable((style & SWT.READ_ONLY) == 0);

        listener = new Listener() {
            @Override
            public void handleEvent(final Event event) {
                if (isDisposed()) {
                    return;
                }
                if (popup == event.widget) {
                    handlePopupEvent(event);
                    return;
                }
                if (text == event.widget) {
                    handleTextEvent(event);
                    return;
                }
                if (table == event.widget) {
                    handleTableEvent(event);
                    return;
                }
                if (CBCombo.this == event.widget) {
                    handleComboEvent(event);
                    return;
                }
                // The only other widget this listener is attached to is the shell, for Deactivate.
                // The focus-out runs later on the UI thread, so disposal is checked again inside
                // the runnable.
                if (getShell() == event.widget) {
                    getDisplay().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            if (isDisposed()) {
                                return;
                            }
                            handleFocus(SWT.FocusOut);
                        }
                    });
                }
            }
        };

        // This display filter serves two purposes. A scroll bar selection elsewhere closes the
        // list when it belongs to an ancestor of the combo. Focus moving to any other control in
        // the same shell runs the focus-out logic.
        filter = new Listener() {
            @Override
            public void handleEvent(final Event event) {
                if (isDisposed()) {
                    return;
                }
                if (event.type == SWT.Selection) {
                    if (event.widget instanceof ScrollBar) {
                        handleScroll(event);
                    }
                    return;
                }
                Shell shell = ((Control) event.widget).getShell();
                if (shell == getShell() && event.widget != CBCombo.this && event.widget != text) {
                    handleFocus(SWT.FocusOut);
                }
            }
        };

        for (int i = 0; i < COMBO_EVENTS.length; i++) {
            addListener(COMBO_EVENTS[i], listener);
        }
        for (int i = 0; i < TEXT_EVENTS.length; i++) {
            text.addListener(TEXT_EVENTS[i], listener);
        }

        initAccessible();
    }

    @SuppressWarnings("deprecation")
    private static Color getColor(String field, Color defaultColor) {
        try {
            Display display = Display.getDefault();
            Field declaredField = ClassUtilities.getField(Display.class, field);
            double[] backgroundColor = (double[]) declaredField.get(display);
            return new Color(display, new RGB((int) (backgroundColor[0] * 0xFF), (int) (backgroundColor[1] * 0xFF), (int) (backgroundColor[2] * 0xFF)));
        } catch (Throwable t) {
            return defaultColor;
        }
    }

    static int checkStyle(int style) {
        // the border is drawn by the widget itself and is not passed on
        int mask = SWT.LEFT_TO_RIGHT | SWT.RIGHT_TO_LEFT | SWT.READ_ONLY | SWT.FLAT;
        return (style & mask) | SWT.NO_FOCUS;
    }

    /**
     * Adds the argument to the end of the receiver's list.
     *
     * @param string the new item
     */
    public void add(String string) {
        add(string, (Image) null);
    }

    /**
     * Adds the argument to the end of the receiver's list.
     *
     * @param string the new item
     * @param image the image of the new item
     */
    public void add(String string, Image image) {
        comboItems.add(new ComboItem(string, image));
        updateTable();
    }

    /**
     * Adds the argument to the receiver's list at the given zero-relative
     * index.
     * <p>
     * Note: To add an item at the end of the list, use the result of calling
     * <code>getItemCount()</code> as the index or use <code>add(String)</code>.
     * </p>
     *
     * @param string the new item
     * @param image the image of the new item
     * @param index the index for the item
     *
     * @see #add(String)
     *
     */
    public void add(String string, Image image, int index) {
        // An index past the end is padded with empty items first. For example, with 2 items and
        // index 5, empty items fill 2 to 4 and the new item lands at 5. A negative index makes the
        // list throw IndexOutOfBoundsException.
        while (index > comboItems.size()) {
            comboItems.add(new ComboItem("", null)); //$NON-NLS-1$
        }

        comboItems.add(index, new ComboItem(string, image));
        updateTable();
    }

    /**
     * The popup and table are created lazily. Any method that goes through table(), such as
     * getItemCount, builds them on first use.
     */
    private Table table() {
        if (table == null) {
            popup();
        }
        return table;
    }

    public void add(String string, int index) {
        add(string, null, index);
    }

    /**
     * Adds the listener to receive Modify events.
     * <p>
     * Modify event is generated when text changes (for example when there is
     * call to text.setText or character is typed).
     * </p>
     * 
     * @param listener the listener which should be notified
     * 
     * @exception IllegalArgumentException <ul>
     * <li>ERROR_NULL_ARGUMENT - if the listener is null</li>
     * </ul>
     * @exception SWTException <ul>
     * <li>ERROR_WIDGET_DISPOSED - if the receiver has been disposed</li>
     * <li>ERROR_THREAD_INVALID_ACCESS - if called from the wrong thread</li>
     * </ul>
     * 
     * @see ModifyListener
     * @see #removeModifyListener
     *
     */
    public void addModifyListener(ModifyListener listener) {
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        TypedListener typedListener = new TypedListener(listener);
        addListener(SWT.Modify, typedListener);
    }

    /**
     * Adds the listener to receive selection and default selection events.
     * 
     * @param listener the listener which should be notified
     *
     * @exception IllegalArgumentException <ul>
     *              <li>ERROR_NULL_ARGUMENT - if the listener is null</li>
     *              </ul>
     *
     * @see SelectionListener
     * @see #removeSelectionListener
     */
    public void addSelectionListener(SelectionListener listener) {
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        TypedListener typedListener = new TypedListener(listener);
        addListener(SWT.Selection, typedListener);
        addListener(SWT.DefaultSelection, typedListener);
    }

    /**
     * Adds the listener to receive Verify events.
     * <p>
     * Verify events occur when text is about to be changed (for example when
     * there is call to text.setText or character is typed). Listeners of Verify
     * events can check the text provided in the event and modify them as
     * appropriate.
     * </p>
     * 
     * @param listener the listener which should be notified
     *                 
     * @exception IllegalArgumentException <ul>
     *                 <li>ERROR_NULL_ARGUMENT - if the listener is null</li>
     *                 </ul>
     * @exception SWTException <ul>
     *                 <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *                 disposed</li>
     *                 <li>ERROR_THREAD_INVALID_ACCESS - if called from the
     *                 wrong thread</li>
     *                 </ul>
     * 
     * @see VerifyListener
     * @see #removeVerifyListener
     *
     */
    public void addVerifyListener(VerifyListener listener) {
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        addListener(SWT.Verify, new TypedListener(listener));
    }

    /**
     * Only classes whose package is exactly org.welrano.ui may subclass. A class in a
     * subpackage such as org.welrano.ui.sub is rejected.
     */
    protected void checkSubclass() {
        String name = getClass().getName();
        int index = name.lastIndexOf('.');
        if (!name.substring(0, index + 1).equals(PACKAGE_PREFIX)) {
            SWT.error(SWT.ERROR_INVALID_SUBCLASS);
        }
    }

    /**
     * Deselects the selected item in the widget's list and clears the
     * selection of the text field.
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     *
     */
    public void clearSelection() {
        checkWidget();
        text.setSelection(0);
        if (table != null) {
            table.deselectAll();
        }
        selectionIndex = -1;
    }

    @SuppressWarnings("incomplete-switch")
    void handleComboEvent(Event event) {
        switch (event.type) {
            case SWT.Dispose: {
                // Removing the own listener first keeps the Dispose notification below from
                // re-entering this handler.
                removeListener(SWT.Dispose, listener);
                notifyListeners(SWT.Dispose, event);
                event.type = SWT.None;
                if (popup != null && !popup.isDisposed()) {
                    table().removeListener(SWT.Dispose, listener);
                    popup.dispose();
                }
                getShell().removeListener(SWT.Deactivate, listener);
                Display display = getDisplay();
                display.removeFilter(SWT.FocusIn, filter);
                display.removeFilter(SWT.Selection, filter);
                popup = null;
                table = null;
                _shell = null;
                break;
            }
            case SWT.FocusIn: {
                // Focus on the composite is passed on: to the list while it is open, otherwise to
                // the text. On Linux the list selection is re-applied after focusing it.
                if (table == getDisplay().getFocusControl()) {
                    return;
                }
                if (isDropped()) {
                    if (Version.getOS() == Version.OS.LINUX) {
                        table.setFocus();
                        table.setSelection(getSelectionIndex());
                    } else {
                        table().setFocus();
                    }
                    return;
                }
                text.setFocus();
                return;
            }
            case SWT.MouseDown: {
                text.forceFocus();
                handleDropdown(event.button, event.x);
                break;
            }
            case SWT.MouseEnter: {
                comboHover = true;
                redraw();
                break;
            }
            case SWT.MouseExit: {
                comboHover = false;
                redraw();
                break;
            }
            case SWT.Paint: {
                GC gc = event.gc;
                Rectangle clientArea = getClientArea();

                Rectangle bounds = DOWN_ARROW.getBounds();
                int arrowX = clientArea.x + clientArea.width - bounds.width;

                Color backgroundColor = getTextBackgroundColor();

                gc.setBackground(backgroundColor);
                gc.fillRectangle(clientArea);

                int nudge = Version.getOS() == Version.OS.WINDOWS ? 1 : 0;

                if (hasFocus) {
                    boolean hover = (textHover || comboHover || isDropped()) && hasVLine;
                    drawArrow(gc, arrowX, clientArea.y + nudge + ((clientArea.height - bounds.height) / 2), clientArea.y + clientArea.height, hover);
                }

                // GC.drawRectangle covers width + 1 pixels, so the area is shrunk by one to keep
                // the outline inside. Whenever the outline is drawn, including for a plain
                // SWT.BORDER combo, the text takes COLOR_HOVER as its background.
                if (textHover || comboHover || isDropped() || hasBorder) {

                    clientArea.width--;
                    clientArea.height--;

                    gc.setForeground(COLOR_BORDER_HOVER);
                    gc.drawRectangle(clientArea);

                    backgroundColor = COLOR_HOVER;
                }

                if (!text.getBackground().equals(backgroundColor)) {
                    text.setBackground(backgroundColor);
                }

                break;
            }
            case SWT.Move: {
                dropDown(false);
                break;
            }

            case SWT.Resize: {
                clearLayoutCache();
                internalLayout(false);
                break;
            }
        }
    }

    private boolean handleDropdown(int button, int x) {
        if (button != 1) {
            return false;
        }
        // An editable combo opens only from the arrow area; a read-only one opens from anywhere.
        // Only button 1 counts. The return value tells the caller whether the click was consumed.
        if (getEditable() && !isArrowArea(x)) {
            return false;
        }

        // The list opens only when it is closed and was not just closed by the same click through
        // the table's FocusOut.
        dropDown(!isDropped() && !isTableFocusOut());
        return true;
    }

    private boolean isArrowArea(int x) {
        // x is in combo coordinates. For example, with a 120 px client area and a 16 px arrow, the
        // arrow area starts after x 102.
        return x > getClientArea().width - (DOWN_ARROW.getBounds().width + V_INSET);
    }

    /**
     * This is a one-shot check: it reads the recorded focus-out target and clears it, so only the
     * next arrow click is affected.
     */
    private boolean isTableFocusOut() {
        boolean isFocusOut = (lastTableFocusOutControl == text) || (lastTableFocusOutControl == this);
        lastTableFocusOutControl = null;
        return isFocusOut;
    }

    private Color getTextBackgroundColor() {
        if (isDropped()) {
            return COLOR_SELECTED;
        }
        if (textHover || comboHover) {
            return COLOR_HOVER;
        }
        return getBackground();
    }

    /**
     * Computes the preferred size from the widest of the text and the items.
     * The result is cached per grid parent.
     * @param wHint the width hint (can be <code>SWT.DEFAULT</code>)
     * @param hHint the height hint (can be <code>SWT.DEFAULT</code>)
     * @param changed <code>true</code> if the control's contents have changed
     * 		 and <code>false</code> otherwise		
     * 
     * @return the preferred size of the control.
     */
    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // The preferred size is cached per nearest ancestor with a GridLayout, so all combos under
        // that parent share one entry. Once the entry is filled, later calls return it unchanged
        // and ignore the hints until changed is true or the entry is cleared. Without a grid
        // ancestor nothing is stored, and the size is recomputed on every call.
        Composite gridParent = findGridParent(getParent());
        GridParentCacheEntry entry = gridParentCache.get(gridParent);
        if (entry == null || entry.size == null || changed) {
            if (entry == null) {
                entry = new GridParentCacheEntry();
            }

            String[] items = this.getStringsFromTable();

            GC gc = new GC(text);

            int spacer = entry.stringWidth(gc, " "); //$NON-NLS-1$
            int maxw = entry.stringWidth(gc, text.getText());
            for (int i = 0; i < items.length; i++) {
                maxw = Math.max(entry.stringWidth(gc, items[i]), maxw);
            }
            gc.dispose();

            Point size = text.computeSize(-1, -1, changed);
            int borderWidth = getBorderWidth();

            int height = size.y + V_INSET * 2;
            // The width is the widest of the current text and all items plus a space on each side
            // and the border. The border is added again on both axes below. For example, an 80 px
            // widest string, a 4 px space and a 1 px border give 90, returned as 92. An 18 px text
            // height gives 22, returned as 24.
            int width = maxw + 2 * spacer + 2 * borderWidth;

            if (wHint != SWT.DEFAULT) {
                width = wHint;
            }
            if (hHint != SWT.DEFAULT) {
                height = hHint;
            }
            entry.size = new Point(width + 2 * borderWidth, height + 2 * borderWidth);

            if (gridParent != null) {
                gridParentCache.put(gridParent, entry);
            }
        }

        return entry.size;
    }

    private Composite findGridParent(Composite startingParent) {
        if (startingParent == null) {
            return null;
        } else if (startingParent.getLayout() instanceof GridLayout) {
            return startingParent;
        } else {
            return findGridParent(startingParent.getParent());
        }

    }

    /**
     * This drops only the cached size; measured string widths are kept.
     */
    private void clearLayoutCache() {
        GridParentCacheEntry gridParentCacheEntry = gridParentCache.get(findGridParent(getParent()));
        if (gridParentCacheEntry != null) {
            gridParentCacheEntry.size = null;
        }
    }

    String[] getStringsFromTable() {
        String[] items = new String[comboItems.size()];

        int i = 0;
        for (ComboItem comboItem : comboItems) {
            items[i++] = comboItem.item;
        }

        return items;
    }

    /**
     * Copies the selected text to the platform clipboard.
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     *
     */
    public void copy() {
        checkWidget();
        text.copy();
    }

    void createPopup(String[] items) {

        // create shell and list
        popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);

        int style = getStyle();
        int listStyle = SWT.SINGLE | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.NO_BACKGROUND;
        if ((style & SWT.RIGHT_TO_LEFT) != 0) {
            listStyle |= SWT.RIGHT_TO_LEFT;
        }
        if ((style & SWT.LEFT_TO_RIGHT) != 0) {
            listStyle |= SWT.LEFT_TO_RIGHT;
        }
        if ((style & SWT.FLAT) != 0) {
            listStyle |= SWT.FLAT;
        }
        table = new Table(popup, listStyle);
        Font font = text.getFont();
        if (font != null) {
            // The list always uses the plain style of the text's font, without bold or italic.
            if (font.getFontData()[0].getStyle() != SWT.NONE) {
                font = SWTUtilities.deriveFont(font, SWT.NONE);
            }
            table.setFont(font);
        }

        // Without items the rows come from comboItems. With items, the rows are rebuilt from
        // comboItems after the popup listeners are attached, keeping the text, images and
        // selection.
        if (items == null) {
            updateTable();
        }

        if (foreground != null) {
            table.setForeground(foreground);
        }

        if (background != null) {
            table.setBackground(background);
        }

        for (int i = 0; i < POPUP_EVENTS.length; i++) {
            popup.addListener(POPUP_EVENTS[i], listener);
        }

        if (items != null) {
            updateTable();
        }

        if (getSelectionIndex() != -1) {
            table.setSelection(getSelectionIndex());
        }
    }

    /**
     * This does nothing until the table exists; the items then live only in comboItems. Otherwise
     * every row is rebuilt from comboItems. A null item text raises ERROR_NULL_ARGUMENT with the
     * table only partly filled.
     */
    private void updateTable() {
        if (table == null) {
            return;
        }

        table.removeAll();

        for (ComboItem comboItem : comboItems) {
            if (comboItem.item == null) {
                SWT.error(SWT.ERROR_NULL_ARGUMENT);
            }

            TableItem tableItem = new TableItem(table, SWT.NONE);
            tableItem.setText(comboItem.item);

            if (comboItem.image != null) {
                tableItem.setImage(comboItem.image);
            }
        }

        clearLayoutCache();
    }

    /**
     * Cuts the selected text to the platform clipboard.
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     *
     */
    public void cut() {
        checkWidget();
        text.cut();
    }

    /**
     * Deselects an item in the widget's list at the given zero-relative index.
     * <p>
     * If the item at the index was already deselected, it remains deselected.
     * Indices that are out of range are ignored. If the item is selected and
     * shown in the text field, the text is cleared.
     * </p>
     *
     * @param index the index of the item to deselect
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     *
     */
    public void deselect(int index) {
        checkWidget();
        if (index >= 0 && index < table().getItemCount()) {
            if ((index == table.getSelectionIndex()) && (text.getText().equals(table.getItem(index).getText()))) {
                text.setText(""); //$NON-NLS-1$
                table.deselect(index);
                selectionIndex = -1;
            }
        }
    }

    /**
     * Deselects all selected items in the widget's list and clears the text
     * field.
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     *
     */
    public void deselectAll() {
        checkWidget();
        text.setText(""); //$NON-NLS-1$
        if (table != null) {
            table.deselectAll();
        }
        selectionIndex = -1;
    }

    void dropDown(boolean drop) {
        if (drop == isDropped()) {
            return;
        }

        Display display = getDisplay();

        if (!drop) {
            display.removeFilter(SWT.Selection, filter);
            hidePopup();
            getShell().setFocus();
            return;
        }

        if (!isVisible()) {
            return;
        }

        //value was already in combo, honor the list selection
        int index = indexOf(getText());
        if (index >= 0) {
            select(index);
        }

        // The combo was moved to another shell since the popup was built. The popup is rebuilt
        // from the current items so it belongs to the current shell. The Dispose listener is
        // removed first so the table's Dispose handler does not rebuild it a second time.
        if (getShell() != popup().getParent()) {
            String[] items = getStringsFromTable();
            table.removeListener(SWT.Dispose, listener);
            popup().dispose();
            popup = null;
            table = null;

            createPopup(items);
        }

        Point comboSize = this.getSize();

        int itemCount = table().getItemCount();

        boolean drawVScroll = itemCount > visibleItemCount;

        int tableItemCount = Math.min(visibleItemCount, itemCount);

        int tableItemHeight = table().getItemHeight();
        int tableHeight = tableItemCount * tableItemHeight;

        // This compensates for rounding at scaled DPI. If the rows scaled up and back down need
        // more room than the plain product, one pixel is added per visible row. For example, 20
        // rows of 17 px give 340. If the scaled round trip yields more than 340, the table gets
        // 360.
        int computeDPITableHeight = DPIUtil.autoScaleDown(tableItemCount * DPIUtil.autoScaleUp(tableItemHeight));
        if (computeDPITableHeight > tableHeight) {
            tableHeight += tableItemCount;
        }

        int maxTableItemWidth = 0;
        for (TableItem item : table.getItems()) {
            maxTableItemWidth = Math.max(maxTableItemWidth, item.getBounds().width);
        }

        int sbWidth = 0;
        if (Version.getOS() == Version.OS.MACOSX) {
            sbWidth = 2;
        } else if (Version.getOS() == Version.OS.WINDOWS) {
            sbWidth = 4;
        }

        if (drawVScroll) {
            sbWidth += table.getVerticalBar().getSize().x;
        }

        int oldWidth = tableItemWidth;

        // The popup is at least as wide as the combo minus its 2 px frame. The row width excludes
        // the scroll bar allowance. For example, on Windows a 200 px combo, 150 px widest item and
        // a 17 px vertical bar give sbWidth 21, a width of max(198, 171) = 198 and tableItemWidth
        // 177.
        int newTableItemWidth = Math.max(comboSize.x - 2, maxTableItemWidth + sbWidth);

        tableItemWidth = newTableItemWidth - sbWidth;

        // MeasureItem reports tableItemWidth for every row. When the width shrinks, the rows are
        // rebuilt so they are measured again.
        if (oldWidth > tableItemWidth) {
            updateTable();
        }

        Rectangle monitorRect = getMonitor().getClientArea();

        // A list wider than the monitor gets a horizontal bar, and the height is recomputed so the
        // bar does not cover the last row.
        boolean drawHScroll = newTableItemWidth > monitorRect.width - 2;

        if (drawHScroll) {
            Point tableSize = table.computeSize(SWT.DEFAULT, tableHeight, false);
            tableHeight = tableSize.y;
        }

        // The table sits at (1, 1) inside the popup, leaving a 1 px frame that the popup's Paint
        // handler draws. That is why the popup is 2 px wider and taller than the table.
        table.setBounds(1, 1, newTableItemWidth, tableHeight);
        table.getHorizontalBar().setVisible(drawHScroll);

        int selectedItem = getSelectionIndex();
        if (selectedItem != -1) {
            // This scrolls so the selected item sits near the middle. For example, item 30 with 20
            // visible rows gives top index 20; indices below 10 give 0.
            table.setTopIndex(Math.max(0, selectedItem - visibleItemCount / 2));
        }

        // compute size
        Rectangle listRect = table.getBounds();
        Rectangle comboRect = display.map(getParent(), null, getBounds());

        int width = listRect.width + 2;
        int height = listRect.height + 2;
        // The popup is right-aligned with the combo and then pulled left if it would pass the
        // monitor's right edge. For example, a combo at x 100 that is 200 wide with a 250 px popup
        // gives x 50.
        int x = comboRect.x + (comboRect.width - width);

        if (x + width > monitorRect.x + monitorRect.width) {
            x = monitorRect.x + monitorRect.width - width;
        }

        int y = comboRect.y + comboSize.y;
        // If the list does not fit below, it goes to the side with more room and is shortened to
        // fit there. For example, on an 800 px monitor a 25 px combo at y 700 with a 300 px list
        // has 75 px below. The list fits above, so it opens upward at y 400 with its full 300 px.
        if (y + height > monitorRect.y + monitorRect.height) {
            // Space above is the full list height when it fits, otherwise the distance from the
            // combo's top to the monitor's top.
            int yUp = comboRect.y - height < monitorRect.y ? comboRect.y - monitorRect.y : height;
            int yDown = monitorRect.y + monitorRect.height - y;
            if (yUp > yDown) {
                height = yUp;
                y = comboRect.y - height;
            } else {
                height = yDown;
            }
            table.setSize(listRect.width, height - 2);
        }
        popup().setBounds(x, y, width, height);

        // show drop down
        showPopup();

        lastPopup = this;

        if (isFocusControl()) {
            if (Version.getOS() == Version.OS.LINUX) {
                table.setSelection(selectedItem);
            }
            table.setFocus();
        }

        // The filter is removed before it is added so repeated drops never register it twice.
        display.removeFilter(SWT.Selection, filter);
        display.addFilter(SWT.Selection, filter);
    }

    private void showPopup() {

        // Only one popup is open across all CBCombo instances. Opening this one closes the
        // previous one.
        if (lastPopup != null && !lastPopup.isDisposed() && lastPopup.popup != null && lastPopup.popup.getVisible()) {
            lastPopup.dropDown(false);
            lastPopup = null;
        }

        // Table listeners exist only while the popup is shown; hidePopup removes them again. Table
        // events are therefore handled only while the list is open.
        for (int i = 0; i < TABLE_EVENTS.length; i++) {
            table.addListener(TABLE_EVENTS[i], listener);
        }

        popup.setVisible(true);

        text.setBackground(getTextBackgroundColor());
    }

    private void hidePopup() {
        popup.setVisible(false);

        for (int i = 0; i < TABLE_EVENTS.length; i++) {
            table.removeListener(TABLE_EVENTS[i], listener);
        }
    }

    private Shell popup() {
        if (popup == null) {
            createPopup(null);
        }

        return popup;
    }

    /**
     * The first single '&' marks the mnemonic and the next character is returned in lower case.
     * "&&" is a literal ampersand. For example, "Save &As" gives 'a'. "A&&B" and a trailing "&"
     * give '\0'.
     */
    char _findMnemonic(String string) {
        if (string == null) {
            return '\0';
        }
        int index = 0;
        int length = string.length();
        do {
            while (index < length && string.charAt(index) != '&') {
                index++;
            }
            if (++index >= length) {
                return '\0';
            }
            if (string.charAt(index) != '&') {
                return Character.toLowerCase(string.charAt(index));
            }
            index++;
        } while (index < length);
        return '\0';
    }

    /**
     * Returns the background color set on the receiver, or the registry's
     * default color if none was set.
     * 
     * @return the background <code>Color</code> 
     */
    @Override
    public Color getBackground() {
        return background == null ? ColorRegistry.getForeground1Color() : background;
    }

    /**
     * The accessible name comes from the Label or CLabel directly before this combo in its
     * parent's child order; otherwise it is null.
     */
    String getAssociatedLabel() {
        Control[] siblings = getParent().getChildren();
        for (int i = 0; i < siblings.length; i++) {
            if (siblings[i] != this) {
                continue;
            }
            if (i > 0) {
                Control sibling = siblings[i - 1];
                if (sibling instanceof Label) {
                    return ((Label) sibling).getText();
                }
                if (sibling instanceof CLabel) {
                    return ((CLabel) sibling).getText();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Returns a (possibly empty) array containing the receiver's children.
     * Combo return an empty list because it has no children.
     * 
     * @return an array of children
     * 
     */
    @Override
    public Control[] getChildren() {
        // The inner Text is hidden from callers; the combo reports no children.
        checkWidget();
        return new Control[0];
    }

    /**
     * Returns <code>true</code> if the receiver's text field is editable, and
     * <code>false</code> otherwise.
     *
     * @return the editable state
     */
    public boolean getEditable() {
        checkWidget();
        return text.getEditable();
    }

    /**
     * Gets the text of an item in the widget's list at the given zero-relative
     * index.
     *
     * @param index the index of the item to return
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     *
     */
    public String getItem(int index) {
        checkWidget();
        return table().getItem(index).getText();
    }

    /**
     * Returns the number of items contained in the widget's list.
     *
     * @return the number of items
     */
    public int getItemCount() {
        checkWidget();
        return table().getItemCount();
    }

    /**
     * Gets the height of the area which would be used to display one of the
     * items in the widget's list.
     *
     * @return the height of one item
     */
    public int getItemHeight() {
        checkWidget();
        return table().getItemHeight();
    }

    /**
     * Returns an array of <code>String</code>s representing the items in the
     * widget's list.
     *
     * @return the items in the widget's list
     */
    public String[] getItems() {
        checkWidget();
        return getStringsFromTable();
    }

    /**
     * Returns <code>true</code> if the receiver's list is visible, and
     * <code>false</code> otherwise.
     *
     * @return the visibility state of the widget's list
     */
    public boolean getListVisible() {
        checkWidget();
        return isDropped();
    }

    public Menu getMenu() {
        return text.getMenu();
    }

    /**
     * Returns a <code>Point</code> whose x coordinate is the start of the
     * selection in the receiver's text field, and whose y coordinate is the end
     * of the selection. The returned values are zero-relative. An "empty"
     * selection is indicated by the x and y coordinates having the same value.
     *
     * @return a point representing the selection start and end
     */
    public Point getSelection() {
        checkWidget();
        return text.getSelection();
    }

    /**
     * Returns the zero-relative index of the item which is currently selected
     * in the widget's list, or -1 if no item is selected.
     *
     * @return the index of the selected item
     */
    public int getSelectionIndex() {
        checkWidget();
        return selectionIndex;
    }

    /**
     * Returns the receiver's shell. For all controls other than shells, this
     * simply returns the control's nearest ancestor shell. Shells return
     * themselves, even if they are children of other shells.
     *
     * @return the receiver's shell
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     *
     */
    @Override
    public Shell getShell() {
        // This tracks reparenting. When the shell changes, the Deactivate listener is taken off
        // the old shell, and handleFocus attaches it to the new one.
        checkWidget();
        Shell shell = super.getShell();
        if (shell != _shell) {
            if ((this._shell != null) && !this._shell.isDisposed()) {
                this._shell.removeListener(SWT.Deactivate, listener);
            }
            this._shell = shell;
        }

        return this._shell;
    }

    /**
     * READ_ONLY reflects the current editable state of the text, not the creation style.
     */
    public int getStyle() {
        int style = super.getStyle();
        style &= ~SWT.READ_ONLY;
        if (!text.getEditable()) {
            style |= SWT.READ_ONLY;
        }
        return style;
    }

    /**
     * Returns a string containing a copy of the contents of the receiver's text
     * field.
     *
     * @return the receiver's text
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     *
     */
    public String getText() {
        checkWidget();
        return text.getText();
    }

    /**
     * Returns the height of the area which would be used to display
     * <em>one line</em> of the widget's text field.
     *
     * @return the text height
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     *
     */
    public int getTextHeight() {
        checkWidget();
        return text.getLineHeight();
    }

    /**
     * Returns the maximum number of characters that the receiver's text field
     * is capable of holding.
     *
     * @return the text limit
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     *
     */
    public int getTextLimit() {
        checkWidget();
        return text.getTextLimit();
    }

    /**
     * Gets the maximum number of items that are visible (or should be visible)
     * in the drop down list.
     *
     * @return the maximum number of items shown in the list
     */
    public int getVisibleItemCount() {
        checkWidget();
        return visibleItemCount;
    }

    /**
     * FocusIn runs once per focus period (guarded by hasFocus). It attaches the shell Deactivate
     * listener and the FocusIn filter; both are removed before being added so they are never
     * doubled.
     */
    void handleFocus(final int type) {
        switch (type) {
            case SWT.FocusIn: {
                if (hasFocus) {
                    return;
                }
                doTextSelection();
                hasFocus = true;
                Shell shell = getShell();
                shell.removeListener(SWT.Deactivate, listener);
                shell.addListener(SWT.Deactivate, listener);
                Display display = getDisplay();
                display.removeFilter(SWT.FocusIn, filter);
                display.addFilter(SWT.FocusIn, filter);
                Event e = new Event();
                notifyListeners(SWT.FocusIn, e);
                break;
            }
            case SWT.FocusOut: {
                // The text selection is cleared and the combo redrawn on every focus-out call,
                // even when the combo did not have focus.
                text.setSelection(0);
                redraw();
                if (!hasFocus) {
                    return;
                }
                Control focusControl = getDisplay().getFocusControl();
                // Focus that moved into this combo's own text or list is not a focus loss.
                if (focusControl == table || focusControl == text) {
                    return;
                }
                hasFocus = false;
                getShell().removeListener(SWT.Deactivate, listener);
                getDisplay().removeFilter(SWT.FocusIn, filter);
                Event e = new Event();
                notifyListeners(SWT.FocusOut, e);
                break;
            }
        }

        // The text width depends on hasFocus, so the text is laid out again after every focus
        // change.
        setTextBounds();
    }

    private void doTextSelection() {
        boolean editable = getEditable();
        if (editable) {
            if (doSelectAll) {
                text.selectAll();
            }
        } else {
            text.setSelection(0);
        }
    }

    /**
     * Scrolling the list itself is ignored. Scrolling any ancestor of the combo closes the list,
     * since the popup would no longer line up with it.
     */
    void handleScroll(Event event) {
        Scrollable scrollable = ((ScrollBar) event.widget).getParent();
        if (scrollable.equals(table)) {
            return;
        }

        if (isParentScrolling(scrollable)) {
            dropDown(false);
        }
    }

    /**
     * Searches the receiver's list starting at the first item (index 0) until
     * an item is found that is equal to the argument, and returns the index of
     * that item. If no item is found, returns -1.
     *
     * @param string the search string
     * @return the index of the item
     *
     * @exception IllegalArgumentException <ul>
     *            <li>ERROR_NULL_ARGUMENT - if the string is null</li>
     *            </ul>
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     *
     */
    public int indexOf(String string) {
        checkWidget();
        if (string == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        return ArrayUtilities.firstIndexOfEquals(getStringsFromTable(), string);
    }

    void initAccessible() {
        AccessibleAdapter accessibleAdapter = new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent e) {
                String name = null;
                String string = getAssociatedLabel();
                if (string != null) {
                    name = stripMnemonic(string);
                }
                e.result = name;
            }

            @Override
            public void getKeyboardShortcut(AccessibleEvent e) {
                String shortcut = null;
                String string = getAssociatedLabel();
                if (string != null) {
                    char mnemonic = _findMnemonic(string);
                    if (mnemonic != '\0') {
                        shortcut = "Alt+" + mnemonic;//$NON-NLS-1$
                    }
                }
                e.result = shortcut;
            }

            @Override
            public void getHelp(AccessibleEvent e) {
                e.result = getToolTipText();
            }
        };
        getAccessible().addAccessibleListener(accessibleAdapter);
        text.getAccessible().addAccessibleListener(accessibleAdapter);

        getAccessible().addAccessibleTextListener(new AccessibleTextAdapter() {
            @Override
            public void getCaretOffset(AccessibleTextEvent e) {
                e.offset = text.getCaretPosition();
            }

            @Override
            public void getSelectionRange(AccessibleTextEvent e) {
                Point sel = text.getSelection();
                e.offset = sel.x;
                e.length = sel.y - sel.x;
            }
        });

        getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
            @Override
            public void getChildAtPoint(AccessibleControlEvent e) {
                Point location = toControl(e.x, e.y);
                if (getBounds().contains(location)) {
                    e.childID = ACC.CHILDID_SELF;
                }
            }

            @Override
            public void getLocation(AccessibleControlEvent e) {
                Rectangle location = getBounds();
                Point pt = getParent().toDisplay(location.x, location.y);
                e.x = pt.x;
                e.y = pt.y;
                e.width = location.width;
                e.height = location.height;
            }

            @Override
            public void getChildCount(AccessibleControlEvent e) {
                e.detail = 0;
            }

            @Override
            public void getRole(AccessibleControlEvent e) {
                e.detail = ACC.ROLE_COMBOBOX;
            }

            @Override
            public void getState(AccessibleControlEvent e) {
                e.detail = ACC.STATE_NORMAL;
            }

            @Override
            public void getValue(AccessibleControlEvent e) {
                e.result = getText();
            }
        });

        text.getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
            @Override
            public void getRole(AccessibleControlEvent e) {
                e.detail = text.getEditable() ? ACC.ROLE_TEXT : ACC.ROLE_LABEL;
            }
        });
    }

    /**
     * This is false after disposal and before a popup has ever been created.
     */
    boolean isDropped() {

        if (isDisposed() || popup == null) {
            return false;
        }

        return popup.getVisible();
    }

    /**
     * Returns <code>true</code> if the receiver is focus control, otherwise
     * <code>false</code>
     * 
     * @return the focus control state
     * 
     */
    public boolean isFocusControl() {
        checkWidget();
        // Focus on the text, list or popup all count as focus on the combo.
        if ((text != null && text.isFocusControl()) || (table != null && table.isFocusControl()) || (popup != null && popup.isFocusControl())) {
            return true;
        }
        return super.isFocusControl();
    }

    /**
     * Only the combo's ancestors count, starting at its parent.
     */
    boolean isParentScrolling(Control parent) {
        Control ctrl = getParent();
        while (ctrl != null) {
            if (ctrl.equals(parent)) {
                return true;
            }
            ctrl = ctrl.getParent();
        }
        return false;
    }

    /**
     * The flush flag is not used. Any layout change closes an open list before the text is
     * positioned again.
     */
    void internalLayout(boolean flush) {
        if (isDropped()) {
            dropDown(false);
        }
        setTextBounds();
    }

    private void setTextBounds() {
        Rectangle clientArea = getClientArea();
        // The arrow area is reserved only while focused. Unfocused, the text covers it and paints
        // the arrow itself. For example, a 120 px client area with a 16 px arrow gives a 102 px
        // text when focused and 118 px otherwise.
        int width = clientArea.width - (hasFocus ? DOWN_ARROW.getBounds().width + V_INSET : V_INSET);
        int height = clientArea.height - V_INSET * 2;

        text.setBounds(1, V_INSET, width, height);
    }

    void handleTableEvent(Event event) {
        GC gc = event.gc;
        switch (event.type) {
            case SWT.KeyDown: {
                // Escape or Alt+Up/Down closes the list and returns focus to the text without
                // selecting anything.
                if (event.character == SWT.ESC || ((event.stateMask & SWT.ALT) != 0 && (event.keyCode == SWT.ARROW_DOWN || event.keyCode == SWT.ARROW_UP))) {
                    dropDown(false);
                    text.forceFocus();
                    // Closing by keyboard clears the focus-out record so the next arrow click
                    // opens the list again.
                    lastTableFocusOutControl = null;
                    return;
                }
                // Return commits the highlighted item, then the key is still forwarded to the
                // combo's KeyDown listeners below.
                if (event.character == SWT.CR) {
                    handleDefaultSelection(event);
                    text.forceFocus();
                }

                if (event.keyCode == SWT.ARROW_DOWN || event.keyCode == SWT.ARROW_UP) {
                    handleArrowKeys(event);
                } else {
                    if (isDisposed()) {
                        break;
                    }
                    Event newEvent = newEvent(event);
                    notifyListeners(SWT.KeyDown, newEvent);
                    event.doit = newEvent.doit;
                }
                break;
            }
            case SWT.KeyUp: {
                Event newEvent = newEvent(event);
                notifyListeners(SWT.KeyUp, newEvent);
                event.doit = newEvent.doit;
                break;
            }
            case SWT.MouseDown: {
                // A mouse press records button 1 for the Selection event that follows and sets the
                // separator step to 0, so select() no longer steps past a separator in the last
                // arrow key's direction.
                selectionStateMask = (event.button == 1) ? SWT.BUTTON1 : 0;
                seperatorSkip = 0;
                break;
            }
            case SWT.MouseUp: {
                selectionStateMask = 0;
                if (event.button != 1) {
                    return;
                }
                dropDown(false);
                break;
            }
            case SWT.MouseMove: {
                // The hover path saves shieldModify on entry and restores it on exit, whatever
                // selectionEvent does in between.
                boolean b = shieldModify;
                try {
                    TableItem selection = table.getItem(new Point(event.x, event.y));
                    TableItem[] selections = table.getSelection();
                    // Hovering over a different row only moves the highlight (selectionEvent with
                    // notify false). Separator rows are never highlighted this way.
                    if ((selections.length > 0 && selections[0] != selection) || selections.length == 0) {

                        if (selection != null && !SEPARATOR.equals(selection.getText())) {
                            TableItem[] items = table.getItems();
                            for (int i = 0; i < items.length; i++) {
                                if (items[i] == selection) {
                                    selectionEvent(event, i, false);
                                    break;
                                }
                            }
                        }
                    }
                } finally {
                    shieldModify = b;
                }
                break;
            }
            case SWT.Dispose: {
                // If the popup went away with a shell the combo no longer lives in, a fresh popup
                // is built under the current shell from the stored items.
                if (getShell() != popup().getParent()) {
                    popup = null;
                    table = null;
                    String[] strings = getStringsFromTable();
                    createPopup(strings);
                }
                break;
            }
            // The index comes from selectionIndex, which the MouseMove hover or the arrow keys
            // keep up to date, not from the table's own selection.
            case SWT.Selection: {
                boolean b = shieldModify;
                try {
                    shieldModify = true;

                    int selectionIndex = getSelectionIndex();
                    if (selectionIndex == -1) {
                        return;
                    }

                    // Ensure separator is not selected
                    TableItem item = table.getItem(selectionIndex);
                    if (SEPARATOR.equals(item.getText())) {
                        int nextIndex = selectionIndex + seperatorSkip;
                        if (nextIndex >= 0 && nextIndex < table.getItemCount()) {
                            event.stateMask = selectionStateMask;
                            selectionEvent(event, nextIndex, true);
                        }
                    } else {
                        event.stateMask = selectionStateMask;
                        selectionEvent(event, selectionIndex, true);
                    }
                } finally {
                    shieldModify = b;
                }
                break;
            }
            case SWT.FocusIn: {
                handleFocus(SWT.FocusIn);
                break;
            }
            case SWT.FocusOut: {
                // Records the control under the pointer when the list loses focus. If that is this
                // combo or its text, the click that took focus away is also the click that would
                // toggle the list. isTableFocusOut uses this record so that click does not reopen
                // the popup that is just closing.
                lastTableFocusOutControl = Display.getDefault().getCursorControl();
                if (lastTableFocusOutControl == text || lastTableFocusOutControl == this) {
                    // Focus goes back to the text asynchronously, after the current focus change
                    // has finished; the text may be disposed by then.
                    ExecDomain.SWT.schedule(() -> {
                        if (!text.isDisposed()) {
                            text.forceFocus();
                        }
                    }, Exec.ASYNC);
                }

                dropDown(false);
                break;
            }
            // Escape, Return and arrow traversals are blocked so the KeyDown handler deals with
            // those keys. Tab moves on from the text, and the list closes only if the traversal
            // happened.
            case SWT.Traverse: {
                switch (event.detail) {
                    case SWT.TRAVERSE_ESCAPE:
                    case SWT.TRAVERSE_RETURN:
                    case SWT.TRAVERSE_ARROW_PREVIOUS:
                    case SWT.TRAVERSE_ARROW_NEXT: {
                        event.doit = false;
                        break;
                    }
                    case SWT.TRAVERSE_TAB_PREVIOUS:
                    case SWT.TRAVERSE_TAB_NEXT: {
                        event.doit = text.traverse(event.detail);
                        event.detail = SWT.TRAVERSE_NONE;
                        if (event.doit) {
                            dropDown(false);
                        }
                        return;
                    }
                }
                Event newEvent = newEvent(event);
                notifyListeners(SWT.Traverse, newEvent);
                event.doit = newEvent.doit;
                event.detail = newEvent.detail;
                break;
            }
            // The row background is painted here, with the selection color for selected rows other
            // than separators. Clearing FOREGROUND, HOT and FOCUSED stops the native drawing so
            // PaintItem draws the text.
            case SWT.EraseItem: {

                Color background = getBackground();

                if (!SEPARATOR.equals(((TableItem) event.item).getText())) {
                    if ((event.detail & SWT.SELECTED) != 0) {
                        background = COLOR_SELECTION;
                    }
                }

                gc.setBackground(background);
                gc.fillRectangle(event.x, event.y, event.width, event.height);

                event.detail &= ~SWT.FOREGROUND;
                event.detail &= ~SWT.HOT;
                event.detail &= ~SWT.FOCUSED;

                gc.setForeground(text.getForeground());

                break;
            }
            // All rows report the same width, computed when the list drops down.
            case SWT.MeasureItem:
                event.width = tableItemWidth;
                break;
            case SWT.PaintItem: {

                // A row whose text is exactly SEPARATOR is drawn as a horizontal line across its
                // vertical middle instead of text.
                if (SEPARATOR.equals(((TableItem) event.item).getText())) {
                    gc.setBackground(getBackground());
                    gc.fillRectangle(0, event.y, event.width, event.height);
                    gc.setForeground(COLOR_BORDER);
                    int lineY = event.y + event.height / 2;
                    gc.drawLine(0, lineY, table.getSize().x, lineY);
                    break;
                }

                if ((event.detail & SWT.SELECTED) != 0) {
                    gc.setForeground(COLOR_SELECTION_TEXT);
                    gc.setBackground(COLOR_SELECTION);
                    gc.fillRectangle(0, event.y, event.width, event.height);
                }

                gc.drawText(((TableItem) event.item).getText(event.index), event.x, event.y + V_INSET, true);
                break;

            }
        }
    }

    /**
     * This copies the input fields a listener may read or change, so the results (doit, detail,
     * text, x, y) can be copied back to the original event.
     */
    private static Event newEvent(Event event) {
        Event e = new Event();

        e.time = event.time;

        e.display = event.display;
        e.widget = event.widget;

        e.stateMask = event.stateMask;
        e.doit = event.doit;
        e.detail = event.detail;

        e.doit = event.doit;
        e.character = event.character;
        e.keyCode = event.keyCode;
        e.keyLocation = event.keyLocation;
        e.x = event.x;
        e.y = event.y;
        e.button = event.button;
        e.count = event.count;
        e.text = event.text;
        e.start = event.start;
        e.end = event.end;

        return e;
    }

    /**
     * Without notify, only the list highlight and selectionIndex move, as in hover tracking. With
     * notify, the popup is hidden, the item's text goes into the field and Selection listeners
     * run.
     */
    private void selectionEvent(Event event, int index, boolean notify) {
        selectionIndex = index;
        if (!notify) {
            table.select(index);
            return;
        }

        hidePopup();
        setTextInternal(table.getItem(index).getText());
        doTextSelection();

        Event newEvent = newEvent(event);
        notifyListeners(SWT.Selection, newEvent);
        event.doit = newEvent.doit;
    }

    public void paste() {
        checkWidget();
        text.paste();
    }

    void handlePopupEvent(Event event) {
        switch (event.type) {
            case SWT.Close: {
                event.doit = false;
                dropDown(false);
                break;
            }
            case SWT.Paint: {

                Rectangle rect = popup().getBounds();

                // The border is drawn on the outline, which is shrunk by one because drawRectangle
                // covers width + 1 pixels.
                rect.width--;
                rect.height--;
                event.gc.setForeground(COLOR_BORDER);
                event.gc.drawRectangle(0, 0, rect.width, rect.height);
            }
                break;
        }
    }

    @Override
    public void redraw() {
        super.redraw();
        text.redraw();
        if (popup != null && !popup.isDisposed() && popup.isVisible()) {
            table().redraw();
        }
    }

    @Override
    public void redraw(int x, int y, int width, int height, boolean all) {
        // all is forced to true so child controls such as the text are repainted along with the
        // area.
        super.redraw(x, y, width, height, true);
    }

    /**
     * Removes the item from the widget's list at the given zero-relative index.
     *
     * @param index the index for the item
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     *
     */
    public void remove(int index) {
        checkWidget();
        comboItems.remove(index);
        updateTable();
    }

    /**
     * Removes the items from the widget's list at the given zero-relative
     * indices.
     *
     * @param start the start of the range
     * @param end the end of the range
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     *
     */
    public void remove(int start, int end) {
        checkWidget();
        // Removal runs from end down to start so earlier indices stay valid. Both ends are
        // inclusive. For example, start 2 and end 4 removes items 4, 3 and 2.
        for (int i = end; i >= start; i--) {
            comboItems.remove(i);
        }
        updateTable();
    }

    /**
     * Searches the widget's list for an item with the given string, and removes
     * it from the list.
     *
     * @param string the string
     *
     * @exception IllegalArgumentException <ul>
     *            <li>ERROR_NULL_ARGUMENT - if the string is null</li>
     *            </ul>
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     */
    public void remove(String string) {
        checkWidget();
        if (string == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }

        int foundIndex = -1;

        // The loop is bounded by the table's row count, which mirrors comboItems after
        // updateTable. If nothing matches, remove(-1) makes the list throw
        // IndexOutOfBoundsException.
        int itemCount = table().getItemCount();
        for (int i = 0; i < itemCount; i++) {
            if (comboItems.get(i).item.equals(string)) {
                foundIndex = i;
                break;
            }
        }

        remove(foundIndex);
    }

    /**
     * Removes all of the items from the widget's list and clears the text field.
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     *
     */
    public void removeAll() {
        checkWidget();
        text.setText(""); //$NON-NLS-1$
        comboItems.clear();
        updateTable();
    }

    /**
     * Removes the listener from the collection of listeners who will be
     * notifed when the user modifies the receiver's text, by sending it one of
     * the messages defined in the <code>ModifyListener</code> interface.
     * 
     * @param listener the listener which should no longer be notified
     *	  
     * @exception IllegalArgumentException <ul>
     * <li>ERROR_NULL_ARGUMENT - if the listener is null</li>
     * </ul>
     * @exception SWTException <ul>
     * <li>ERROR_WIDGET_DISPOSED - if the receiver has been disposed</li>
     * <li>ERROR_THREAD_INVALID_ACCESS - if called from the wrong thread</li>
     * </ul>
     * 
     * @see ModifyListener
     * @see #addModifyListener
     *
     */
    public void removeModifyListener(ModifyListener listener) {
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        removeListener(SWT.Modify, listener);
    }

    /**
     * Removes the listener from the collection of listeners who will be
     * notifed when the user changes the receiver's selection.
     *
     * @param listener the listener which should no longer be notified
     *
     * @exception IllegalArgumentException <ul>
     *            <li>ERROR_NULL_ARGUMENT - if the listener is null</li>
     *            </ul>
     *
     * @see SelectionListener
     * @see #addSelectionListener
     */
    public void removeSelectionListener(SelectionListener listener) {
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        removeListener(SWT.Selection, listener);
        removeListener(SWT.DefaultSelection, listener);
    }

    /**
     * Removes the listener from the collection of listeners who will be
     * notifed when the user modifies the receiver's text, by sending it one of
     * the messages defined in the <code>VerifyListener</code> interface.
     * 
     * @param listener the listener which should no longer be notified
     *	  
     * @exception IllegalArgumentException <ul>
     * <li>ERROR_NULL_ARGUMENT - if the listener is null</li>
     * </ul>
     * @exception SWTException <ul>
     * <li>ERROR_WIDGET_DISPOSED - if the receiver has been disposed</li>
     * <li>ERROR_THREAD_INVALID_ACCESS - if called from the wrong thread</li>
     * </ul>
     * 
     * @see VerifyListener
     * @see #addVerifyListener
     *
     */
    public void removeVerifyListener(VerifyListener listener) {
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        removeListener(SWT.Verify, listener);
    }

    /**
     * Selects the item at the given zero-relative index in the receiver's list.
     * If the item at the index was already selected, it remains selected.
     * Indices that are out of range are ignored. A separator item is skipped
     * in the direction of the last arrow key. The list is scrolled until the
     * selected item is visible.
     *
     * @param selectedIndex the index of the item to select
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     *
     */
    public void select(int selectedIndex) {
        checkWidget();
        // -1 clears the selection. Other out-of-range indices are ignored. A separator index is
        // shifted by seperatorSkip before anything is selected.
        if (selectedIndex == -1) {
            clearSelection();
            return;
        }

        int itemCount = table().getItemCount();

        if (selectedIndex < 0 || selectedIndex >= itemCount) {
            return;
        }

        String text = table.getItem(selectedIndex).getText();

        if (SEPARATOR.equals(text)) {
            selectedIndex += seperatorSkip;
            if (selectedIndex >= 0 && selectedIndex < itemCount) {
                text = table.getItem(selectedIndex).getText();
            }
        }

        // The text is rewritten only when the index changes, so reselecting the current item does
        // not raise another Modify.
        if (selectedIndex != getSelectionIndex()) {
            setTextInternal(text);
            doTextSelection();
        }

        if (selectedIndex != table.getSelectionIndex()) {
            table.select(selectedIndex);
            table.showSelection();
        }

        // This assignment has to come after setTextInternal. The text change fires Modify, and the
        // Modify handler resets selectionIndex to -1 unless shieldModify is set.
        this.selectionIndex = selectedIndex;
    }

    /**
     * Sets the background color of the receiver, its text field and its drop
     * down list.
     * 
     * @param color new background color for the control
     * 
     * @exception IllegalArgumentException <ul>
     * <li>ERROR_INVALID_ARGUMENT - if the argument has been disposed</li>
     * </ul>
     * @exception SWTException <ul>
     * <li>ERROR_WIDGET_DISPOSED - if the receiver has been disposed</li>
     * <li>ERROR_THREAD_INVALID_ACCESS - if not called from the thread that
     * created the receiver</li>
     * </ul>
     * 
     */
    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        background = color;
        if (text != null) {
            text.setBackground(color);
        }
        if (table != null) {
            table.setBackground(color);
        }
    }

    /**
     * Sets the editable state of the receiver's text field.
     * 
     * @param editable the new editable state
     * 
     * @exception SWTException <ul>
     * <li>ERROR_WIDGET_DISPOSED - if the receiver has been disposed</li>
     * <li>ERROR_THREAD_INVALID_ACCESS - if called from the wrong thread</li>
     * </ul>
     * 
     */
    public void setEditable(boolean editable) {
        checkWidget();
        text.setEditable(editable);
        hasVLine = editable;
    }

    /**
     * Enables the receiver if the argument is <code>true</code>, and disables
     * it otherwise. A disabled control is typically not selectable from the
     * user interface and draws with an inactive or "grayed" look.
     * 
     * @param enabled the new enabled state
     *
     * @see #isEnabled
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     *
     */
    public void setEnabled(boolean enabled) {
        // Changing the enabled state hides an open list directly, without going through dropDown.
        super.setEnabled(enabled);
        if (popup != null) {
            hidePopup();
        }
        if (text != null) {
            text.setEnabled(enabled);
        }
    }

    /**
     * Causes the receiver to have the <em>keyboard focus</em>, such that all
     * keyboard events will be delivered to it. Focus reassignment will respect
     * applicable platform constraints.
     *
     * @see Control#forceFocus
     */
    public boolean setFocus() {
        checkWidget();
        if (!isEnabled() || !getVisible()) {
            return false;
        }
        if (isFocusControl()) {
            return true;
        }
        return text.setFocus();
    }

    public void setFont(Font font) {
        super.setFont(font);
        text.setFont(font);
        // internalLayout also closes an open list, so the popup is never left sized for the old
        // font.
        internalLayout(true);
    }

    /**
     * Sets the foreground color of the receiver, its text field and its drop
     * down list.
     * 
     * @param color new foreground color for the control
     * 
     * @exception IllegalArgumentException <ul>
     * <li>ERROR_INVALID_ARGUMENT - if the argument has been disposed</li>
     * </ul>
     * @exception SWTException <ul>
     * <li>ERROR_WIDGET_DISPOSED - if the receiver has been disposed</li>
     * <li>ERROR_THREAD_INVALID_ACCESS - if not called from the thread that
     * created the receiver</li>
     * </ul>
     * 
     */
    @Override
    public void setForeground(Color color) {
        super.setForeground(color);
        foreground = color;
        if (text != null) {
            text.setForeground(color);
        }
        if (table != null) {
            table.setForeground(color);
        }
    }

    /**
     * Sets the text of an item with the given index in the widget's list.
     *
     * @param index the index of the item to return
     * @param string the new text for the item
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     */
    public void setItem(int index, String string) {
        setItem(index, null, string);
    }

    /**
     * Sets the text of an item with the given index in the widget's list.
     *
     * @param index the index of the item to return
     * @param string the new text for the item
     * @param image the new image for the item
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     */
    public void setItem(int index, Image image, String string) {
        // The item is replaced by removing it and inserting at the same index, so the table is
        // rebuilt twice.
        checkWidget();
        remove(index);
        add(string, image, index);
    }

    /**
     * Sets the receiver's items the the given array. If the receiver is
     * read-only, the text field is cleared.
     *
     * @param items the array of items
     */
    public void setItems(String[] items) {
        // Images of earlier items are dropped. A read-only combo also loses its text, since that
        // text no longer has to match an item.
        comboItems.clear();

        for (String item : items) {
            comboItems.add(new ComboItem(item, null));
        }

        updateTable();

        if (!text.getEditable()) {
            text.setText(""); //$NON-NLS-1$
        }
    }

    /**
     * The layout is managed by the receiver; the argument is ignored.
     */
    @Override
    public void setLayout(Layout layout) {
        // Child placement is done by setTextBounds, so any layout passed in is ignored.
        checkWidget();
        return;
    }

    /**
     * Shows or hides the receiver's drop down list.
     * 
     * @param visible true to make the drop down list be visible
     * 
     * @exception SWTException <ul>
     * <li>ERROR_WIDGET_DISPOSED - if the receiver has been disposed</li>
     * <li>ERROR_THREAD_INVALID_ACCESS - if called from the wrong thread</li>
     * </ul>
     *
     */
    public void setListVisible(boolean visible) {
        checkWidget();
        dropDown(visible);
    }

    /**
     * Sets the menu of the receiver's text field.
     * 
     * @param menu the menu
     */
    public void setMenu(Menu menu) {
        text.setMenu(menu);
    }

    /**
     * Selects a range of characters, or moves the insertion point, in the
     * widget's text field. <code>start</code> specifies the zero-relative
     * location of the start of the selection; <code>end</code> specifies the
     * zero-relative location immediately after the end of the selection.
     * Therefore, the end value is one greater than the last selected character.
     * If <code>start</code> is equal to <code>end</code>, the insertion point
     * is moved to the position specified.
     *
     * @param selection a point specifying the selection start and end
     *
     * @exception IllegalArgumentException <ul>
     *            <li>ERROR_NULL_ARGUMENT - if the selection is null</li>
     *            </ul>
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     */
    public void setSelection(Point selection) {
        checkWidget();
        if (selection == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        text.setSelection(selection.x, selection.y);
    }

    /**
     * Sets the contents of the receiver's text field to the given string.
     * <p>
     * If the string is found in the drop down list, that item becomes the
     * selected one; otherwise the selected index is set to -1.
     * </p>
     *
     * @param string the new text
     *
     * @exception IllegalArgumentException <ul>
     *            <li>ERROR_NULL_ARGUMENT - if the string is null</li>
     *            </ul>
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     */
    public void setText(String string) {
        checkWidget();
        if (string == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        int index = indexOf(string);

        setTextInternal(string);

        if (isDropped()) {
            if (index >= 0) {
                table.setSelection(index);
            } else {
                table.deselectAll();
            }
        } else {
            clearLayoutCache();
        }
        // This is set after setTextInternal for the same reason: the Modify event raised by the
        // text change clears selectionIndex to -1 first.
        selectionIndex = index;
    }

    private void setTextInternal(String string) {
        text.setText(string);
    }

    /**
     * Sets the maximum number of characters that the receiver's text field is
     * capable of holding to be the argument.
     *
     * @param limit new text limit
     *
     * @exception SWTException <ul>
     *            <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *            disposed</li>
     *            <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *            thread that created the receiver</li>
     *            </ul>
     * @exception IllegalArgumentException <ul>
     *            <li>ERROR_CANNOT_BE_ZERO - if the limit is zero</li>
     *            </ul>
     *
     */
    public void setTextLimit(int limit) {
        checkWidget();
        text.setTextLimit(limit);
        clearLayoutCache();
    }

    /**
     * Sets the widget tooltip.
     *
     * @param string the widget tooltip
     */
    public void setToolTipText(String string) {
        checkWidget();
        super.setToolTipText(string);
        text.setToolTipText(string);
    }

    @Override
    public void setVisible(final boolean visible) {
        // Hiding the combo hides its popup; showing it again does not reopen the list.
        super.setVisible(visible);

        if (isDisposed()) {
            return;
        }
        if (popup != null && !popup.isDisposed()) {
            if (!visible) {
                hidePopup();
            }
            return;
        }
    }

    /**
     * Sets the maximum number of items that are visible (or should be visible)
     * in the drop down list.
     *
     * @param count the maximum number of items showm in the list
     */
    public void setVisibleItemCount(int count) {
        checkWidget();
        // Negative counts are ignored. Zero is accepted and gives a list with no visible rows.
        if (count < 0) {
            return;
        }
        visibleItemCount = count;
    }

    /**
     * This removes the first single '&' and keeps "&&" as it is. For example, "&File" becomes
     * "File" and "A&&B" is unchanged.
     */
    private String stripMnemonic(String string) {
        int index = 0;
        int length = string.length();
        do {
            while (index < length && string.charAt(index) != '&') {
                index++;
            }
            if (++index >= length) {
                return string;
            }
            if (string.charAt(index) != '&') {
                return string.substring(0, index - 1) + string.substring(index, length);
            }
            index++;
        } while (index < length);
        return string;
    }

    private void handleTextEvent(Event event) {
        switch (event.type) {
            case SWT.KeyDown: {

                Event newEvent = newEvent(event);

                notifyListeners(SWT.KeyDown, newEvent);

                if (isDisposed()) {
                    break;
                }

                event.doit = newEvent.doit;

                // On platforms other than Windows, a KeyDown vetoed by a listener stops here. On
                // Windows the arrow and Return/Tab handling still runs.
                if (Version.getOS() != Version.OS.WINDOWS && !event.doit) {
                    break;
                }

                if (event.keyCode == SWT.ARROW_DOWN || event.keyCode == SWT.ARROW_UP) {
                    event.doit = false;
                    // Alt+Up/Down toggles the list; the key itself is consumed.
                    if ((event.stateMask & SWT.ALT) != 0) {
                        boolean dropped = isDropped();
                        doTextSelection();
                        if (!dropped) {
                            setFocus();
                        }
                        dropDown(!dropped);
                        break;
                    }

                    int selectionBefore = handleArrowKeys(event);

                    // Selection fires only when the arrow key actually moved to another index.
                    if (selectionBefore != getSelectionIndex()) {
                        Event selectionEvent = newEvent(event);
                        notifyListeners(SWT.Selection, selectionEvent);
                    }

                    if (isDisposed()) {
                        break;
                    }
                }

                if (event.doit) {

                    // A multi-line text (used on Linux) would insert Return and Tab itself. Here
                    // Return becomes a default selection and Tab becomes a traversal instead.
                    boolean isMultiLine = (text.getStyle() & SWT.MULTI) != 0;

                    switch (event.character) {
                        case SWT.CR:
                            if (isMultiLine) {
                                handleDefaultSelection(event);
                                event.doit = false;
                            }
                            break;
                        case SWT.TAB:
                            if (isMultiLine) {
                                event.doit = false;
                                text.traverse(SWT.TRAVERSE_TAB_NEXT);
                            }
                            break;
                    }
                }

                break;
            }
            case SWT.KeyUp: {

                Event newEvent = newEvent(event);

                notifyListeners(SWT.KeyUp, newEvent);

                event.doit = newEvent.doit;

                break;
            }
            case SWT.MouseDown: {

                Point comboCoordinates = getDisplay().map(text, this, event.x, event.y);

                // a click that toggles the list falls through to the MouseUp handling
                if (!handleDropdown(event.button, comboCoordinates.x)) {

                    Event newEvent = newEvent(event);

                    newEvent.x = comboCoordinates.x;
                    newEvent.y = comboCoordinates.y;

                    notifyListeners(SWT.MouseDown, newEvent);

                    if (isDisposed()) {
                        break;
                    }
                    event.doit = newEvent.doit;
                    if (!event.doit) {
                        break;
                    }
                    if (event.button != 1) {
                        return;
                    }
                    if (text.getEditable()) {
                        return;
                    }

                    boolean dropped = isDropped();

                    doTextSelection();
                    if (!dropped) {
                        setFocus();
                    }
                    dropDown(!dropped);

                    break;
                }
            }
            case SWT.MouseUp: {
                if (isDropped()) {
                    return;
                }

                Point comboCoordinates = getDisplay().map(text, this, event.x, event.y);

                Event newEvent = newEvent(event);

                newEvent.x = comboCoordinates.x;
                newEvent.y = comboCoordinates.y;

                notifyListeners(SWT.MouseUp, newEvent);

                if (isDisposed()) {
                    break;
                }
                event.doit = newEvent.doit;
                if (event.doit) {
                    if (event.button != 1) {
                        return;
                    }
                    doTextSelection();
                    // After the first button-1 release following focus-in, later clicks place the
                    // caret instead of selecting all text again.
                    doSelectAll = false;
                }
                break;
            }
            case SWT.MouseEnter:
            case SWT.MouseExit:
            case SWT.MouseHover:
            case SWT.MouseMove:
            case SWT.MouseDoubleClick:
            case SWT.DragDetect: {

                boolean oldHover = textHover;
                // Every event in this group except MouseExit counts as hovering. The combo is
                // redrawn only when the hover state flips.
                textHover = (event.type != SWT.MouseExit);

                Point comboCoordinates = getDisplay().map(text, this, event.x, event.y);

                if (!hasFocus) {
                    // While unfocused, the pointer shows an arrow over the arrow area or over
                    // read-only text, and an I-beam elsewhere.
                    text.setCursor(SWTUtilities.getCursor(isArrowArea(comboCoordinates.x) || !getEditable() ? SWT.CURSOR_ARROW : SWT.CURSOR_IBEAM));
                }

                event.x = comboCoordinates.x;
                event.y = comboCoordinates.y;

                notifyListeners(event.type, event);

                event.type = SWT.None;

                if (oldHover != textHover) {
                    redraw();
                }

                break;
            }
            // Unfocused, the text spans the arrow area, so the arrow is painted inside the text.
            // When focused, the combo's own Paint draws it beside the text.
            case SWT.Paint: {

                if (!hasFocus) {

                    Rectangle rect = DOWN_ARROW.getBounds();
                    Rectangle comboRect = getClientArea();
                    GC gc = event.gc;
                    gc.setBackground(text.getBackground());
                    gc.fillRectangle(comboRect.x + comboRect.width - rect.width, comboRect.y, rect.width, comboRect.height);
                    Rectangle textRect = text.getBounds();
                    int arrowX = textRect.x + textRect.width - rect.width;

                    boolean hover = (textHover || comboHover) && hasVLine;
                    drawArrow(gc, arrowX, textRect.y - V_INSET + ((textRect.height - rect.height) / 2), textRect.y + textRect.height, hover);
                }

                break;
            }
            case SWT.Verify: {

                Event newEvent = newEvent(event);

                notifyListeners(SWT.Verify, newEvent);

                event.text = newEvent.text;
                event.doit = newEvent.doit;

                break;
            }
            // Typed text no longer matches a list entry, so the list highlight and selectionIndex
            // are cleared. Programmatic updates from the table's Selection handler set
            // shieldModify so this reset and the forwarded Modify are skipped.
            case SWT.Modify: {
                if (shieldModify) {
                    break;
                }

                if (table != null) {
                    table.deselectAll();
                }
                selectionIndex = -1;
                Event newEvent = newEvent(event);
                notifyListeners(SWT.Modify, newEvent);
                break;
            }
            case SWT.DefaultSelection: {
                handleDefaultSelection(event);
                break;
            }
            // Focus arriving through the text selects all text once, on the next doTextSelection.
            case SWT.FocusIn: {
                doSelectAll = true;
                handleFocus(SWT.FocusIn);
                break;
            }
            case SWT.Traverse: {
                switch (event.detail) {
                    case SWT.TRAVERSE_ARROW_PREVIOUS:
                    case SWT.TRAVERSE_ARROW_NEXT:
                        event.doit = false;
                        break;
                    // Shift+Tab is traversed from the combo itself. Forward traversals go through
                    // the text (see traverse()).
                    case SWT.TRAVERSE_TAB_PREVIOUS:
                        event.doit = traverse(SWT.TRAVERSE_TAB_PREVIOUS);
                        event.detail = SWT.TRAVERSE_NONE;
                        return;
                }

                Event newEvent = newEvent(event);
                notifyListeners(SWT.Traverse, newEvent);
                event.doit = newEvent.doit;
                event.detail = newEvent.detail;

                break;
            }
            case SWT.MenuDetect: {

                Event newEvent = newEvent(event);
                if (event.detail == SWT.MENU_KEYBOARD) {

                    // For a keyboard menu request, the caret position is mapped to display
                    // coordinates, since the target is null.
                    Point textCoordinates = new Point(text.getCaretLocation().x, text.getCaretLocation().y);
                    Point comboCoordinates = getDisplay().map(text, null, textCoordinates);

                    newEvent.x = comboCoordinates.x;
                    newEvent.y = comboCoordinates.y;
                }

                notifyListeners(SWT.MenuDetect, newEvent);
                event.doit = newEvent.doit;
                event.x = newEvent.x;
                event.y = newEvent.y;

                break;
            }
        }
    }

    private int handleArrowKeys(Event event) {
        int id = getSelectionIndex();

        if ((event.stateMask & SWT.ALT) == 0 && (event.keyCode == SWT.ARROW_UP || event.keyCode == SWT.ARROW_DOWN)) {
            // The direction of the last arrow key is remembered so select() can step over a
            // separator in the same direction.
            seperatorSkip = (event.keyCode == SWT.ARROW_UP) ? -1 : 1;
            select(MathUtilities.clamp(0, getItemCount() - 1, id + seperatorSkip));
            event.doit = false;
        }
        return id;
    }

    private void handleDefaultSelection(Event event) {
        doTextSelection();
        notifyListeners(SWT.DefaultSelection, newEvent(event));
        dropDown(false);
    }

    /**
     * The hover line runs down the left edge of the arrow, from the top to lineLength.
     */
    private void drawArrow(GC gc, int x, int y, int lineLength, boolean hover) {
        gc.drawImage(DOWN_ARROW, x, y);

        if (hover) {
            gc.setForeground(COLOR_BORDER_HOVER);
            gc.drawLine(x, 0, x, lineLength);
        }
    }

    /**
     * Requests that the receiver's text field traverse for arrow and tab
     * forward traversals; other traversals are handled by the receiver.
     *
     * @param traversal the traversal event
     * @return the boolean value
     * 
     * @see Control#traverse
     *
     */
    @Override
    public boolean traverse(int traversal) {
        // Forward traversals start from the text. Backward and other traversals start from the
        // composite.
        switch (traversal) {
            case SWT.TRAVERSE_ARROW_NEXT:
            case SWT.TRAVERSE_TAB_NEXT:
                return text.traverse(traversal);
        }
        return super.traverse(traversal);
    }

    /**
     * This is the cache entry for one grid parent: the last computed size, plus up to 256 measured
     * string widths keyed by the string alone.
     */
    static final class GridParentCacheEntry {
        Point size;

        LRUMap<String, Integer> string2width = new LRUMap<>(256);

        int stringWidth(GC gc, String string) {
            Integer width = string2width.get(string);
            if (width == null) {
                width = gc.stringExtent(string).x;
                string2width.put(string, width);
            }
            return width;
        }
    }

    static final class ComboItem {
        String item;

        Image image;

        public ComboItem(String item, Image image) {
            this.item = item;
            this.image = image;
        }
    }

}
