/*
 * Shows a two-pane folder browser: a folder tree and a table of the current folder's contents in a
 * sash, below a header row with a tree toggle, a busy label, the path label, and up and refresh
 * buttons. It acts as one StructuredViewer facade over both inner viewers, and the IFSAdapter
 * serves both of them as content provider and as the source of names, sizes, types, dates and
 * images. Selecting a folder in the tree makes it the input, and inputChanged then updates the
 * path label and the table input. Selection queries, filters added from outside and column sorting
 * apply to the table. Refresh and reveal go to both viewers and then update the busy animation
 * from the adapter's busy state.
 */
package org.welrano.ui;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.filechooser.FileSystemView;

import org.welrano.io.FSFlagsCache;
import org.welrano.rcp.preferences.PluginPreferences;
import org.welrano.swt.ImageRegistry;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.util.TextUtilities;
import org.welrano.util.Version;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * A file explorer composite (similar to Windows Explorer) which can
 * be used to navigate a folder hierarchy.
 */
public class FileExplorer<T> extends StructuredViewer implements IBusyAnimationCallback, IMenuListener {

    /**
     * Preference key for the tree pane's visibility; it is read in the constructor and written by
     * setTreeVisible.
     */
    private static final String PB_TREE_TOGGLE = "FileExplorer.treeToggle";
    /**
     * Flag which is set if the tree explorer view should be shown
     */
    private boolean treeVisible = true;
    /**
     * Split pane holding the folder tree, created first, and the table after it; it is relaid out
     * when the tree is toggled.
     */
    private SashForm explorerSashForm;
    /**
     * The composite containing the path widget and the refresh, parent, and 
     * explorer pane toggle buttons.
     */
    private Composite headerPane;
    /**
     * Toggle icons: the hide image shows while the tree is visible, and the show image shows while
     * it is hidden.
     */
    private Image hideExplorerImg;
    private Image showExplorerImg;
    /**
     * Holds the constructor's style after masking; createSashForm passes only its SWT.SINGLE and
     * SWT.MULTI bits on to the table.
     */
    private int style = 0;
    /**
     * The widget showing the current path.
     */
    Label pathUI;
    /**
     * Drives the busy label and receives this object as its callback; it is started in
     * createPathComposite and stopped by updateBusy once the adapter reports idle.
     */
    private BusyAnimation busy = new BusyAnimation(this);
    private Label busyUI;
    private Composite container;
    /**
     * Every view reads from this adapter; initialize also casts it to IContentProvider, so it must
     * implement that interface.
     */
    IFSAdapter<T> fs;
    /**
     * The button to refresh the current table view.
     */
    final Managed<Button> refreshUI = new Managed<Button>();
    /**
     * The button which moves the table to the parent directory of the
     * currently displayed folder.
     */
    final Managed<Button> upUI = new Managed<Button>();
    /**
     * The button which toggles the visibility of the tree viewer.
     */
    final Managed<Button> treeToggleUI = new Managed<Button>();
    /**
     * The tree viewer for folders.
     */
    final Managed<TreeViewer> treeUI = new Managed<TreeViewer>();
    /**
     * The table viewer for the contents of the current folder.
     */
    final Managed<TableViewer> tableUI = new Managed<TableViewer>();
    /**
     * Shared by the table, as its sorter, and by every column header, as their selection listener,
     * so a header click changes the state the table compares with.
     */
    final ColumnSorter sorter = new ColumnSorter();

    /**
     * Shared by both viewers: on an open event it toggles the element's expansion in the tree,
     * moves the explorer to it through setSelection, and then forwards the event to this viewer's
     * own open listeners.
     */
    final IOpenListener openListener = new IOpenListener() {

        @SuppressWarnings("unchecked")
        public void open(OpenEvent event) {
            /*TreeViewer expansion*/
            Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
            // Elements opened in the table get the same tree toggle; collapsing goes down all
            // levels, while expanding opens only one.
            if (treeUI.get().getExpandedState(element)) {
                treeUI.get().collapseToLevel(element, TreeViewer.ALL_LEVELS);
            } else {
                treeUI.get().expandToLevel(element, 1);
            }/*Eo. TreeViewer expansion*/
            // Passing the selection through setSelection makes a folder the new input, or a file's
            // parent.
            setSelection(event.getSelection());
            fireOpen(event);
        }
    };
    final ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() {

        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            // Only a tree selection navigates; a table selection is just forwarded, so selecting a
            // folder in the table does not leave the current folder.
            if (event.getSource() instanceof TreeViewer) {
                IStructuredSelection ssel = (IStructuredSelection) event.getSelection();
                if (!ssel.isEmpty()) {
                    setInput(ssel.getFirstElement());
                }
            }
            // Listeners of this viewer hear about selection changes in both inner viewers.
            fireSelectionChanged(event);
        }
    };
    /**
     * Relays post-selection events from an inner viewer to this viewer's listeners unchanged.
     */
    final ISelectionChangedListener postSelectionChangedListener = new ISelectionChangedListener() {

        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            firePostSelectionChanged(event);
        }
    };

    /**
     * Constructs a new FileExplorer.
     * @param parent the parent composite
     * @param style the SWT style bits for the container; SWT.SINGLE and
     * SWT.MULTI are also applied to the table.
     * @param fs the file system adapter
     */
    public FileExplorer(Composite parent, int style, IFSAdapter<T> fs) {
        // Only the masked bits are kept for later use; the container itself receives the full
        // style.
        this.style = style & 0x800006;
        this.fs = fs;
        this.container = new Composite(parent, style);
        // The saved tree visibility is read before initialize, which applies it through
        // setTreeVisible.
        treeVisible = PluginPreferences.get(Activator.getDefault()).getBoolean(PB_TREE_TOGGLE);
        initialize();
    }

    /**
     * The header is built before the sash so the one-column grid stacks them top to bottom. The
     * content provider is set before the tree gets its input, because a JFace viewer rejects
     * setInput without one.
     */
    private void initialize() {
        // Both icons must be loaded here before setTreeVisible picks one of them.
        hideExplorerImg = ImageRegistry.getPluginImage(Activator.ID, "/icons/hideexplorer.gif", 16, 16);
        showExplorerImg = ImageRegistry.getPluginImage(Activator.ID, "/icons/showexplorer.gif", 16, 16);
        createPathComposite();
        createSashForm();
        container.setLayout(new GridLayout(1, true));
        setTreeVisible(treeVisible);
        setContentProvider((IContentProvider) fs);
        // The tree starts at the adapter's root; the table has no input until setInput or a
        // selection picks a folder.
        treeUI.get().setInput(fs.getRoot());
        initContextMenu();
    }

    /**
     * Sets the provider on this facade and on both inner viewers, so all three ask the same
     * adapter for children.
     */
    @Override
    public void setContentProvider(IContentProvider provider) {
        super.setContentProvider(provider);
        treeUI.get().setContentProvider(provider);
        tableUI.get().setContentProvider(provider);
    }

    private void createSashForm() {
        explorerSashForm = new SashForm(container, SWT.NONE);
        treeUI.set(new TreeViewer(explorerSashForm, SWT.SINGLE | SWT.BORDER));

        // VIRTUAL lets the table create rows on demand; its single or multi selection mode comes
        // from the constructor's style.
        tableUI.set(new TableViewer(explorerSashForm, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.BORDER | (style & (SWT.SINGLE | SWT.MULTI))));
        tableUI.get().setComparator(new ViewerComparator());
        tableUI.get().setLabelProvider(new TableLabelProvider());
        
        tableUI.addOpenListener(openListener);
        tableUI.addSelectionChangedListener(selectionChangedListener);

        // Hides entries whose name starts with a dot from the table, for example ".git".
        tableUI.get().addFilter(new ViewerFilter() {

            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                return !fs.getName((T) element).startsWith(".");
            }
        });

        // setSorter replaces the plain comparator set above, so from here on the table is ordered
        // by the ColumnSorter.
        tableUI.get().setSorter(sorter);

        setTableColumns();

        // The tree reuses the table's label provider, and its getText and getImage give the
        // display name and the adapter's image.
        treeUI.get().setLabelProvider(tableUI.get().getLabelProvider());
        // Keeps only folders in the tree: files and dot-named entries are dropped.
        treeUI.get().addFilter(new ViewerFilter() {

            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if (fs.isFile((T) element) || fs.getName((T) element).startsWith(".")) {
                    return false;
                } else {
                    return true;
                }
            }
        });
        treeUI.get().setComparator(new ViewerComparator());

        treeUI.addOpenListener(openListener);
        treeUI.addSelectionChangedListener(selectionChangedListener);

        // Also hides a folder named $RECYCLE.BIN in any letter case, because the name is
        // lower-cased before it is compared.
        treeUI.get().addFilter(new ViewerFilter() {

            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                return !fs.getName((T) element).toLowerCase().equals("$recycle.bin");
            }
        });

        explorerSashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        explorerSashForm.setOrientation(SWT.HORIZONTAL);
        SWTUtilities.configure(explorerSashForm, 38, 62);
    }

    /**
     * Header row with five grid columns in this order: tree toggle, busy label, path label, up
     * button, refresh button.
     */
    private void createPathComposite() {
        headerPane = new Composite(container, SWT.NONE);
        headerPane.setLayout(new GridLayout(5, false));
        headerPane.setLayoutData(new GridData(SWT.FILL, -1, true, false));

        treeToggleUI.set(new Button(headerPane, SWT.TOGGLE));
        treeToggleUI.get().setSelection(true);
        // This one GridData object is shared by the toggle, up and refresh buttons, so all three
        // get the same size hints.
        GridData d = new GridData(-1, -1);
        if (Version.getOS().equals(Version.OS.MACOSX)) {
            // On macOS the width is 1.5 times the toggle's preferred height; for example, 20 px
            // tall gives 30 px wide.
            d.widthHint = (int) (treeToggleUI.get().computeSize(-1, -1).y * 1.5);
        }
        treeToggleUI.get().setLayoutData(d);
        treeToggleUI.get().setToolTipText(I18N.TOGGLE_TREE_VIEW.value());
        treeToggleUI.addSelectionListener(new DefaultSelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                // The header and the sash are both relaid out so the new icon and the pane widths
                // take effect.
                setTreeVisible(treeToggleUI.get().getSelection());
                headerPane.layout();
                explorerSashForm.layout();
            }
        });

        busyUI = new Label(headerPane, 0);
        busyUI.setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/clear.png"));

        // The busy animation starts as soon as the header exists and runs until updateBusy finds
        // the adapter idle.
        busy.beginTask();

        createPathLabel();

        upUI.set(new Button(headerPane, SWT.NONE));
        if (Version.getOS().equals(Version.OS.MACOSX)) {
            // On macOS the icon is drawn by a paint listener instead of being set as the button
            // image.
            SWTUtilities.addButtonPaintListener(upUI.get(), ImageRegistry.getPluginImage(Activator.ID, "/icons/folder_up.png"), null, null);
        } else {
            upUI.get().setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/folder_up.png"));
        }
        upUI.get().setLayoutData(d);
        upUI.get().setToolTipText(I18N.UP.value());
        upUI.addSelectionListener(new DefaultSelectionListener() {

            @SuppressWarnings("unchecked")
            public void widgetSelected(SelectionEvent e) {
                // Navigates up from the table's current folder; nothing happens when there is no
                // input or the adapter returns no parent.
                Object element = tableUI.get().getInput();
                if (element != null) {
                    Object parent = fs.getParentDirectory((T) element);
                    if (parent != null) {
                        // Going through setSelection makes the parent the input and selects it in
                        // the tree as well.
                        setSelection(new StructuredSelection(parent));
                        tableUI.get().getTable().setFocus();
                    }
                }
            }
        });

        refreshUI.set(new Button(headerPane, SWT.NONE));
        if (Version.getOS().equals(Version.OS.MACOSX)) {
            SWTUtilities.addButtonPaintListener(refreshUI.get(), ImageRegistry.getPluginImage(Activator.ID, "/icons/refresh.gif"), null, null);
        } else {
            refreshUI.get().setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/refresh.gif"));
        }
        refreshUI.get().setLayoutData(d);
        refreshUI.get().setToolTipText(I18N.REFRESH.value());
        refreshUI.addSelectionListener(new DefaultSelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                try {
                    // Every folder selected in the tree is refreshed in the adapter, and then the
                    // table's current folder is refreshed.
                    for (Object item : SelectionUtilities.elements(treeUI.get().getSelection())) {
                        fs.refresh((T) item);
                    }
                    // The current folder is refreshed too.
                    fs.refresh(getCurrentDir());
                } catch (Throwable t) {
                }
                // Anything the adapter throws above is ignored, so both viewers are still redrawn
                // from its data.
                treeUI.get().refresh();
                tableUI.get().refresh();
                tableUI.get().getTable().setFocus();
            }
        });
    }

    public boolean isTreeVisible() {
        return treeVisible;
    }

    /**
     * Stores the flag, syncs the toggle button and its icon, shows or hides the tree control and
     * saves the choice to preferences. Callers changing it at runtime also need a relayout, as the
     * toggle listener does.
     */
    public void setTreeVisible(boolean visible) {
        treeVisible = visible;
        treeToggleUI.get().setSelection(visible);
        updateExplorerTreeImage();
        treeUI.get().getTree().setVisible(visible);
        PluginPreferences.get(Activator.getDefault()).setValue(PB_TREE_TOGGLE, visible);
    }

    /**
     * Picks the icon for the current state: hide while the tree is visible, show while it is
     * hidden.
     */
    private void updateExplorerTreeImage() {
        if (Version.getOS().equals(Version.OS.MACOSX)) {
            SWTUtilities.addButtonPaintListener(treeToggleUI.get(), (treeVisible) ? hideExplorerImg : showExplorerImg, null, null);
        } else {
            treeToggleUI.get().setImage((treeVisible) ? hideExplorerImg : showExplorerImg);
        }
    }

    public TableViewer getTableViewer() {
        return tableUI.get();
    }

    public TreeViewer getTreeViewer() {
        return treeUI.get();
    }

    private void createPathLabel() {
        pathUI = new Label(headerPane, SWT.BORDER);
        pathUI.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    /**
     * Called by the base viewer on setInput; a null input falls back to the adapter's default
     * selection, which then becomes both the path text and the table input.
     */
    protected void inputChanged(Object newInputObj, Object oldInputObj) {
        T newInput = (T) ((newInputObj == null) ? fs.getDefaultSelection() : newInputObj);
        pathUI.setText(buildPath(newInput));
        tableUI.get().setInput(newInput);
    }

    /**
     * Joins display names from the root down, with a separator before each. For example, folder b
     * inside a, where a has no parent, gives "" + sep + "a" + sep + "b", which is "/a/b" with "/".
     */
    private String buildPath(T element) {
        if (element == null) {
            return "";
        }

        return buildPath(fs.getParentDirectory(element)) + fs.getSeparator() + fs.getDisplayName(element);
    }

    /**
     * Creates four columns, indexed 0 to 3 as the sorter and label provider expect: name, size,
     * type and modified date. Each header click goes to the sorter.
     */
    private void setTableColumns() {
        TableColumn column = new TableColumn(tableUI.get().getTable(), SWT.LEFT);
        column.setText(I18N.NAME.value());
        column.setWidth(200);
        column.addSelectionListener(sorter);

        column = new TableColumn(tableUI.get().getTable(), SWT.RIGHT);
        column.setText(I18N.SIZE.value());
        column.setWidth(100);
        column.addSelectionListener(sorter);

        column = new TableColumn(tableUI.get().getTable(), SWT.LEFT);
        column.setText(I18N.TYPE.value());
        column.setWidth(100);
        column.addSelectionListener(sorter);

        column = new TableColumn(tableUI.get().getTable(), SWT.RIGHT);
        column.setText(I18N.DATE_MODIFIED.value());
        column.setWidth(120);
        column.addSelectionListener(sorter);

        tableUI.get().getTable().setHeaderVisible(true);
        tableUI.get().getTable().setLinesVisible(true);
    }

    /**
     * A folder can be browsed if the adapter calls it a directory; for java.io.File elements, a
     * special file that File reports as a directory also counts, because && binds tighter than ||.
     */
    private boolean isBrowsable(T element) {
        if (element instanceof File) {
            if (fs.isDirectory(element) || FSFlagsCache.isSpecialFile((File) element) && ((File) element).isDirectory()) {
                return true;
            }
            return false;
        }
        return fs.isDirectory(element);
    }

    /**
     * A folder becomes the input and the tree selection; a file, or any other element with a
     * parent, opens that parent instead. In every case the table then selects the element itself.
     * The selection must be a StructuredSelection, or the cast throws.
     */
    public void setSelection(ISelection selection, boolean reveal) {
        Object element = ((StructuredSelection) selection).getFirstElement();
        if (isBrowsable((T) element)) {
            treeUI.get().setSelection(new StructuredSelection(element));
            setInput(element);
        } else if (fs.isFile((T) element)) {
            treeUI.get().setSelection(new StructuredSelection(((IFSAdapter) fs).getParent(element)));
            setInput(((IFSAdapter) fs).getParent(element));
        } else if (((IFSAdapter) fs).getParent(element) != null) {
            treeUI.get().setSelection(new StructuredSelection(((IFSAdapter) fs).getParent(element)));
            setInput(((IFSAdapter) fs).getParent(element));
        }
        tableUI.get().setSelection(new StructuredSelection(element));
    }

    /**
     * The facade's selection is always the table's, never the tree's.
     */
    public IStructuredSelection getSelection() {
        return (IStructuredSelection) tableUI.get().getSelection();
    }

    /**
     * This composite owns no items itself, since the inner viewers map elements to widgets, so
     * item lookups here return null and widget selection goes unused.
     */
    protected Widget doFindInputItem(Object element) {
        return null;
    }

    protected Widget doFindItem(Object element) {
        return null;
    }

    /**
     * Only the busy indicator is updated here.
     */
    protected void doUpdateItem(Widget widget, Object element, boolean fullMap) {
        updateBusy();
    }

    protected void setSelectionToWidget(List select, boolean reveal) {
    }

    protected List<?> getSelectionFromWidget() {
        return null;
    }

    /**
     * Refreshes the element in both viewers, then the busy indicator.
     */
    protected void internalRefresh(Object element) {
        treeUI.get().refresh(element);
        tableUI.get().refresh(element);
        updateBusy();
    }

    /**
     * Filters added from outside reach the table only; the tree keeps just its own folder filters.
     */
    @Override
    public void addFilter(ViewerFilter filter) {
        super.addFilter(filter);
        tableUI.get().addFilter(filter);
    }

    @Override
    public void removeFilter(ViewerFilter filter) {
        super.removeFilter(filter);
        tableUI.get().removeFilter(filter);
    }

    /**
     * After the base refresh, checks whether the current folder or any selected element has
     * vanished. If so, the selection moves to the nearest existing ancestor before both viewers
     * reload.
     */
    @Override
    public void refresh() {
        super.refresh();

        // A set is used so the current folder is checked only once even when it is also selected.
        Set<T> missing = new HashSet<T>();
        missing.add(getCurrentDir());
        for (Object item : SelectionUtilities.elements(getSelection())) {
            missing.add((T) item);
        }

        for (Iterator<T> i = missing.iterator(); i.hasNext();) {
            if (fs.exists(i.next())) {
                i.remove();
            }
        }
        if (!missing.isEmpty()) {
            adjustSelection(missing);
        }
        tableUI.get().refresh();
        treeUI.get().refresh();
        updateBusy();
    }

    /**
     * Climbs one level per call: each missing element whose parent exists gets that parent
     * selected, and parents that are also gone are retried in the next call. For example, with
     * /a/b/c and /a/b gone but /a existing, the first call puts /a/b into nexts and the second
     * selects /a.
     */
    @SuppressWarnings("unchecked")
    private void adjustSelection(Set<T> missing) {
        Set<T> nexts = new HashSet<T>();
        boolean selected = false;
        for (Object item : missing) {
            if (fs.exists(fs.getParentDirectory((T) item))) {
                setSelection(new StructuredSelection(fs.getParentDirectory((T) item)));
                selected = true;
            } else {
                nexts.add(fs.getParentDirectory((T) item));
            }
        }
        // The recursion continues while some parents are still missing, even if another item
        // already got a selection, so a higher ancestor chosen later can replace it.
        if (!nexts.isEmpty()) {
            adjustSelection(nexts);
        } else if (!selected) {
            setSelection(new StructuredSelection(fs.getDefaultSelection()));
        }
    }

    /**
     * Scrolls both viewers to the element, then updates the busy indicator.
     */
    public void reveal(Object element) {
        tableUI.get().reveal(element);
        treeUI.get().reveal(element);
        updateBusy();
    }

    /**
     * The composite built in the constructor is what callers lay out as this viewer's control.
     */
    public Control getControl() {
        return container;
    }

    /**
     * The table is refreshed only when the element is its input, compared by identity; the tree
     * always refreshes the element.
     */
    @Override
    public void refresh(Object element) {
        super.refresh(element);
        if (element == getTableViewer().getInput()) {
            getTableViewer().refresh(element);
        }
        getTreeViewer().refresh(element);
        updateBusy();
    }

    /**
     * Image the busy label shows when no animation is running.
     */
    @Override
    public Image getNormalImage() {
        return ImageRegistry.getPluginImage(Activator.ID, "/icons/clear.png");
    }

    /**
     * Animation callback: once the label is disposed, the animation is ended instead of drawing on
     * it.
     */
    @Override
    public void setImage(Image image) {
        if (busyUI != null) {
            if (!busyUI.isDisposed()) {
                busyUI.setImage(image);
            } else {
                busy.done();
            }
        }
    }

    /**
     * When the adapter is idle, the animation stops and the current folder's tree node is expanded
     * later, asynchronously, on the SWT thread.
     */
    public void updateBusy() {
        if (fs.isBusy()) {
            busy.beginTask();
        } else {
            busy.done();
            ExecDomain.SWT.schedule(new GuardedRunnable(getTreeViewer()) {

                @Override
                public void runGuarded() {
                    getTreeViewer().expandToLevel(getTableViewer().getInput(), 0);
                }
            }, Exec.ASYNC);
        }
    }

    /**
     * Both menus are emptied before each showing and refilled by menuAboutToShow; their ids end in
     * ".tree" and ".table", which is how that method tells them apart.
     */
    protected void initContextMenu() {
        MenuManager treeMenuManager = new MenuManager(I18N.FOLDERS.value(), getClass().getName() + ".tree");
        treeMenuManager.setRemoveAllWhenShown(true);
        treeMenuManager.addMenuListener(this);

        treeUI.get().getTree().setMenu(treeMenuManager.createContextMenu(treeUI.get().getTree()));

        MenuManager tableMenuManager = new MenuManager(I18N.FILES.value(), getClass().getName() + this.getClass().getName() + ".table");
        tableMenuManager.setRemoveAllWhenShown(true);
        tableMenuManager.addMenuListener(this);

        tableUI.get().getTable().setMenu(tableMenuManager.createContextMenu(tableUI.get().getTable()));
    }

    /**
     * Asks the adapter to fill the menu from the selection of whichever viewer owns that menu.
     */
    public void menuAboutToShow(IMenuManager menuManager) {
        if (menuManager.getId().endsWith(".tree")) {
            fs.fillContextMenu(menuManager, (IStructuredSelection) treeUI.get().getSelection());
        } else {
            fs.fillContextMenu(menuManager, (IStructuredSelection) tableUI.get().getSelection());
        }
    }

    /**
     * Returns the current folder of the table.
     * @return the folder shown in the table
     */
    public T getCurrentDir() {
        // Stays null until a first input is set, because the table gets its input only through
        // inputChanged.
        return (T) tableUI.get().getInput();
    }

    /**
     * Labels table rows by column index; the tree uses only getText and getImage.
     */
    public class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

        public Image getColumnImage(Object element, int columnIndex) {
            // Only the name column shows an icon.
            return columnIndex == 0 ? fs.getImage((T) element) : null;
        }

        public String getColumnText(Object element, int columnIndex) {
            String text;
            T e = (T) element;
            switch (columnIndex) {
                case 0:
                    text = fs.getDisplayName(e);
                    break;

                case 1:
                    // Sizes round up to whole kilobytes: 1 byte gives 1 KB, 1024 gives 1 KB and
                    // 1025 gives 2 KB. Folders show empty text.
                    text = fs.isFile(e) ? (fs.length(e) + 1023) / 1024 + " KB" : "";
                    break;

                case 2:
                    text = fs.getTypeDescription(e);
                    break;

                case 3:
                    // The modified time is taken as epoch milliseconds and formatted by
                    // TextUtilities.
                    text = TextUtilities.toCompactDateString2(new Date(fs.lastModified(e)));
                    break;

                default:
                    // Any index beyond the four columns gives null text.
                    text = null;
                    break;
            }
            return text;
        }

        public String getText(Object element) {
            return fs.getDisplayName((T) element);
        }

        public Image getImage(Object element) {
            return fs.getImage((T) element);
        }
    }

    /**
     * Workbench adapter for a Swing FileSystemView: its children are the view's roots, and it
     * supplies no parent, label or icon.
     */
    public static class FileSystemViewAdapter implements IWorkbenchAdapter {

        public Object[] getChildren(Object o) {
            return ((FileSystemView) o).getRoots();
        }

        public Object getParent(Object o) {
            return null;
        }

        public String getLabel(Object o) {
            return null;
        }

        public ImageDescriptor getImageDescriptor(Object object) {
            return null;
        }
    }

    /**
     * Workbench adapter that forwards to the file-system adapter; labels lose a trailing ".lnk",
     * matched case-sensitively, so "Docs.lnk" becomes "Docs".
     */
    public class FileAdapter implements IWorkbenchAdapter {

        @SuppressWarnings("unchecked")
        public Object[] getChildren(Object object) {
            return fs.getChildren((T) object);
        }

        @SuppressWarnings("unchecked")
        public Object getParent(Object object) {
            return fs.getParent((T) object);
        }

        @SuppressWarnings("unchecked")
        public String getLabel(Object element) {
            String name = fs.getDisplayName((T) element);
            if (name.endsWith(".lnk")) {
                name = name.substring(0, name.length() - ".lnk".length());
            }
            return name;
        }

        public ImageDescriptor getImageDescriptor(Object object) {
            return fs.getImageDescriptor((T) object);
        }
    }

    /**
     * Table sort state, made up of a column index and a direction and changed by header clicks;
     * folders always come before files in either direction.
     */
    class ColumnSorter extends ViewerSorter implements SelectionListener {

        /**
         * Starts at 0, the name column, with ascending order.
         */
        private int column;
        private boolean ascending = true;

        @SuppressWarnings("unchecked")
        public int compare(Viewer viewer, Object object1, Object object2) {
            T file1 = (T) object1;
            T file2 = (T) object2;

            // Comparisons are multiplied by -1 for descending order.
            int dir = (ascending) ? 1 : -1;

            // Folders go first, and these checks skip dir, so the rule holds in both directions.
            if (fs.isDirectory(file1) && !fs.isDirectory(file2)) {
                return -1;
            }
            if (!fs.isDirectory(file1) && fs.isDirectory(file2)) {
                return 1;
            }

            switch (column) {
                case 1: {
                    // size
                    long a = fs.length(file1);
                    long b = fs.length(file2);
                    return dir * ((a > b) ? 1 : (a < b) ? -1 : 0);
                }
                case 2: {
                    // type
                    String a = fs.getTypeDescription(file1);
                    String b = fs.getTypeDescription(file2);
                    // The type comparison is case-sensitive.
                    return dir * a.compareTo(b);
                }
                case 3: {
                    // date
                    long a = fs.lastModified(file1);
                    long b = fs.lastModified(file2);
                    return dir * ((a > b) ? 1 : (a < b) ? -1 : 0);
                }
                default: {
                    // Name
                    String a = fs.getAbsolutePath(file1);
                    String b = fs.getAbsolutePath(file2);
                    // Name order compares full absolute paths ignoring case, which within one
                    // folder orders by name.
                    return dir * a.compareToIgnoreCase(b);
                }
            }
        }

        /**
         * Clicking the sorted column again flips the direction, and a new column starts
         * descending. For example, a first click on Size sets column 1 descending, and a second
         * click makes it ascending.
         */
        public void setColumn(int column) {
            if (column == this.column) {
                // Same column as last sort; toggle the direction
                ascending = !ascending;
            } else {
                this.column = column;
                ascending = false;
            }
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Finds the clicked column's index by identity, then updates the table's visible
            // indicator: DOWN on a new column and flipped on the same one, which keeps it matching
            // ascending (UP) or descending (DOWN).
            if (e.getSource() instanceof TableColumn) {
                TableColumn source = (TableColumn) e.getSource();
                Table t = source.getParent();
                int i = 0;
                for (TableColumn c : t.getColumns()) {
                    if (c == source) {
                        break;
                    }
                    i++;
                }
                setColumn(i);
                int dir = t.getSortDirection();
                if (t.getSortColumn() == source) {
                    dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
                } else {
                    dir = SWT.DOWN;
                }
                t.setSortDirection(dir);
                t.setSortColumn(source);
                // The refresh re-sorts the rows with the new state.
                tableUI.get().refresh();
            }
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
            // Default selection on a header is handled like a normal click.
            widgetSelected(e);
        }
    }
}
