/*
 * Sets up JFace table and tree viewers and hides the differences between their SWT Table and Tree
 * widgets. The main configure method disposes any existing columns, sets header visibility,
 * optionally installs an add, duplicate and delete context menu backed by an IRowManager, and lets
 * each column descriptor configure itself by index. When a tree viewer sits inside a PShelf, a
 * PShelfRelayouter is attached so that expanding nodes resizes the shelf item. The other static
 * helpers dispatch on the concrete viewer or column type: reading and writing column widths,
 * header, lines and background settings, and a height estimate.
 */
package org.welrano.ui;

import java.util.Arrays;

import org.welrano.caf.Flags;
import org.welrano.swt.ImageRegistry;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.ui.pshelf.PShelf;
import org.welrano.ui.pshelf.PShelfItem;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.ClassUtilities;
import org.welrano.util.Version;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * configures a TableViewer or TreeViewer for
 * <li>tooltip</li>
 * <li>addition, duplication and deletion of rows via context menu</li>
 * <li>column configuration via column descriptors</li>
 * <li>reading and writing of column widths</li>
 * <li>Platform aware height computation</li>
 */
public class CBTableConfigurer {
	
	/**
	 * Lower bound returned by computeHeight on the generic path.
	 */
	public static final int DEFAULT_ROW_HEIGHT = 16;
	/**
	 * Extra pixels added to every height that computeHeight returns.
	 */
	public static final int DEFAULT_PADDING = 12;
	
	/**
	 * Key in the viewer's data under which setColumnWidthsDeferred stores the widths that its
	 * scheduled runnable applies later.
	 */
	private static final String NEW_WIDTHS = "newWidths";
	/**
	 * Control data key that holds the current PShelfRelayouter, so a repeated configure can detach
	 * the previous one.
	 */
	private static final String RELAYOUTER = "pshelfRelayouter";

	static final Image COLOR = ImageRegistry.getPluginImage(Activator.ID, "/icons/color.png");
	
	public static <RT> void configure(ColumnViewer viewer, CBTableColumn<?,?>... cols) {
		configure(viewer, (IRowManager<RT>)null, cols);
	}

	public static <RT> void configure(ColumnViewer viewer, IRowManager<RT> rm, CBTableColumn<?,?>... cols) {
		// A null row manager adds the NO_ROW_EDIT flag, so no row context menu is built.
		configure(viewer, rm==null? new Flags(new Flags.Flag[] {Flags.Flag.NO_ROW_EDIT}) : new Flags(), rm, Arrays.asList(cols));
	}

	public static <RT> void configure(ColumnViewer viewer, IRowManager<RT> rm, Iterable<CBTableColumn<?,?>> cols) {
		configure(viewer, rm==null? new Flags(new Flags.Flag[] {Flags.Flag.NO_ROW_EDIT}) : new Flags(), rm, cols);
	}

	public static <RT> void configure(ColumnViewer viewer, Flags flags, IRowManager<RT> rm, CBTableColumn<?,?>... cols) {
		configure(viewer, flags, rm, Arrays.asList(cols));
	}
	
	/**
	 * enables the viewer to handle tooltips, removes existing columns, adds
	 * row add, duplicate and removal context menu items and configures the
	 * columns according to the given column descriptors.
	 * 
	 * @param viewer
	 *            the table or tree viewer
	 * @param flags
	 *            table configuration flags
	 * @param rowManager
	 *            the row manager for adding rows, or null to suppress row
	 *            add/del
	 * @param columns
	 *            the column descriptors
	 */
	public static <RT> void configure(final ColumnViewer viewer, final Flags flags, IRowManager<RT> rowManager, Iterable<CBTableColumn<?,?>> columns) {
		// Columns are removed from last to first before the new descriptors are applied, so
		// configure can be called again on the same viewer.
		ColumnViewerToolTipSupport.enableFor(viewer);
		
		if (viewer instanceof TableViewer) {
			for (TableColumn table : ArrayUtilities.reversedCopyOf(((TableViewer)viewer).getTable().getColumns()))
				table.dispose();
		}
		else if (viewer instanceof TreeViewer) {
			for (TreeColumn tree : ArrayUtilities.reversedCopyOf(((TreeViewer)viewer).getTree().getColumns()))
				tree.dispose();
		}
		
		// With the header hidden, a CBColumnResizer is attached as a control listener on the
		// viewer's control.
		if (flags.contains(Flags.Flag.NO_HEADER)) {
			viewer.getControl().addControlListener(new CBColumnResizer(viewer));
			setHeaderVisible(viewer, false);
		}
		else {
			setHeaderVisible(viewer, true);
		}
		
		// The new menu replaces the control's menu first, and the old menu is disposed only after
		// that, so the control never points at a disposed menu.
		if (rowManager!=null && !flags.contains(Flags.Flag.NO_ROW_EDIT)) {
			Menu oldMenu = viewer.getControl().getMenu();
			Menu contextMenu = new Menu(viewer.getControl());
			MenuCreator.newItem(contextMenu, new RowAction<RT>(viewer, rowManager, Operation.ADD));
			MenuCreator.newItem(contextMenu, new RowAction<RT>(viewer, rowManager, Operation.DUPLICATE));
			MenuCreator.newItem(contextMenu, new RowAction<RT>(viewer, rowManager, Operation.DELETE));
			
			viewer.getControl().setMenu(contextMenu);
			if (oldMenu != null && !oldMenu.isDisposed())
				oldMenu.dispose();
		}
		
		// Each descriptor receives its position in iteration order, starting at 0.
		int i = 0;
		for (CBTableColumn<?,?> column : columns) {
			column.configure(viewer, i++);
		}
		
		// A previously stored relayouter is detached from both the tree and dispose events before
		// a new one is attached, so repeated configure calls do not stack listeners that each
		// relayout on every expand.
		if (viewer instanceof TreeViewer && PShelf.getPShelf(viewer.getControl())!=null) {
			Object old = viewer.getControl().getData(RELAYOUTER);
			if (old instanceof PShelfRelayouter) {
				((TreeViewer)viewer).getTree().removeTreeListener((PShelfRelayouter)old);
				viewer.getControl().removeDisposeListener((PShelfRelayouter)old);
			}
			PShelfRelayouter layouter = new PShelfRelayouter(viewer.getControl());
			((TreeViewer)viewer).getTree().addTreeListener(layouter);
			viewer.getControl().addDisposeListener(layouter);
			viewer.getControl().setData(RELAYOUTER, layouter);
		}
	}
	
	
	/**
	 * Builds a short-lived relayouter only to trigger one recalculation. Nothing happens for null
	 * or when the control is not inside a PShelf.
	 */
	public static void findAndAdjustPShelf(Composite c) {
		if (c==null) 
			return;
		if (PShelf.getPShelf(c)!=null)
			new PShelfRelayouter(c).itemChanged();
	}
	
	public static void findAndAdjustPShelf(ColumnViewer v) {
		if (v==null)
			return;
		if (PShelf.getPShelf(v.getControl())!=null)
			new PShelfRelayouter(v.getControl()).itemChanged();
	}


	/**
	 * Each of these column helpers applies the change to the underlying TableColumn or TreeColumn.
	 * Any other ViewerColumn type is silently ignored.
	 */
	public static void setImage(ViewerColumn editor, Image image) {
		if (editor instanceof TableViewerColumn) 
			((TableViewerColumn)editor).getColumn().setImage(image);
		else if (editor instanceof TreeViewerColumn) 
			((TreeViewerColumn)editor).getColumn().setImage(image);
	}

	public static void setText(ViewerColumn editor, String text) {
		if (editor instanceof TableViewerColumn) 
			((TableViewerColumn)editor).getColumn().setText(text);
		else if (editor instanceof TreeViewerColumn) 
			((TreeViewerColumn)editor).getColumn().setText(text);
	}

	public static void setWidth(ViewerColumn editor, int width) {
		if (editor instanceof TableViewerColumn) 
			((TableViewerColumn)editor).getColumn().setWidth(width);
		else if (editor instanceof TreeViewerColumn) 
			((TreeViewerColumn)editor).getColumn().setWidth(width);
	}

	public static int getWidth(ViewerColumn editor) {
		if (editor instanceof TableViewerColumn) 
			return ((TableViewerColumn)editor).getColumn().getWidth();
		else if (editor instanceof TreeViewerColumn) 
			return ((TreeViewerColumn)editor).getColumn().getWidth();
		// Neither a table column nor a tree column, so the result is 0.
		return 0;
	}
	
	public static int getItemHeight(ViewerColumn editor) {
		if (editor instanceof TableViewerColumn) 
			return ((TableViewerColumn)editor).getColumn().getParent().getItemHeight();
		else if (editor instanceof TreeViewerColumn) 
			return ((TreeViewerColumn)editor).getColumn().getParent().getItemHeight();
		return 0;
	}

	public static void setMoveable(ViewerColumn editor, boolean b) {
		if (editor instanceof TableViewerColumn) 
			((TableViewerColumn)editor).getColumn().setMoveable(b);
		else if (editor instanceof TreeViewerColumn) 
			((TreeViewerColumn)editor).getColumn().setMoveable(b);
	}

	public static void setResizable(ViewerColumn editor, boolean b) {
		if (editor instanceof TableViewerColumn) 
			((TableViewerColumn)editor).getColumn().setResizable(b);
		else if (editor instanceof TreeViewerColumn) 
			((TreeViewerColumn)editor).getColumn().setResizable(b);
	}

	public static void addSelectionListener(ViewerColumn editor, SelectionListener l) {
		if (editor instanceof TableViewerColumn) 
			((TableViewerColumn)editor).getColumn().addSelectionListener(l);
		else if (editor instanceof TreeViewerColumn) 
			((TreeViewerColumn)editor).getColumn().addSelectionListener(l);
	}

	public static void removeSelectionListener(ViewerColumn editor, SelectionListener l) {
		if (editor instanceof TableViewerColumn) 
			((TableViewerColumn)editor).getColumn().removeSelectionListener(l);
		else if (editor instanceof TreeViewerColumn) 
			((TreeViewerColumn)editor).getColumn().removeSelectionListener(l);
	}

	public static void addDisposeListener(ViewerColumn editor, DisposeListener l) {
		if (editor instanceof TableViewerColumn) 
			((TableViewerColumn)editor).getColumn().addDisposeListener(l);
		else if (editor instanceof TreeViewerColumn) 
			((TreeViewerColumn)editor).getColumn().addDisposeListener(l);
	}

	public static void removeDisposeListener(ViewerColumn editor, DisposeListener l) {
		if (editor instanceof TableViewerColumn) 
			((TableViewerColumn)editor).getColumn().removeDisposeListener(l);
		else if (editor instanceof TreeViewerColumn) 
			((TreeViewerColumn)editor).getColumn().removeDisposeListener(l);
	}

	/**
	 * These viewer helpers act on the Table or Tree widget. Viewers of any other kind are left
	 * unchanged, and getColumnCount reports 0 for them.
	 */
	public static void setHeaderVisible(ColumnViewer viewer, boolean b) {
		if (viewer instanceof TableViewer) 
			((TableViewer)viewer).getTable().setHeaderVisible(b);
		else if (viewer instanceof TreeViewer) 
			((TreeViewer)viewer).getTree().setHeaderVisible(b);
	}

	public static void setBackground(ColumnViewer viewer, Color c) {
		if (viewer instanceof TableViewer) 
			((TableViewer)viewer).getTable().setBackground(c);
		else if (viewer instanceof TreeViewer) 
			((TreeViewer)viewer).getTree().setBackground(c);
	}
	public static void setLinesVisible(ColumnViewer viewer, boolean visible) {
		if (viewer instanceof TableViewer) 
			((TableViewer)viewer).getTable().setLinesVisible(visible);
		else if (viewer instanceof TreeViewer) 
			((TreeViewer)viewer).getTree().setLinesVisible(visible);
	}
	
	public static int getColumnCount(ColumnViewer viewer) {
		if (viewer instanceof TableViewer) 
			return ((TableViewer)viewer).getTable().getColumnCount();
		else if (viewer instanceof TreeViewer) 
			return ((TreeViewer)viewer).getTree().getColumnCount();
		return 0;
	}
	
	/**
	 * The widths are stored on the viewer, and the runnable reads them back only when it runs. If
	 * several calls arrive before it executes, the last stored array is the one applied.
	 */
	static void setColumnWidthsDeferred(final ColumnViewer viewer, int[] widths) {
		viewer.setData(NEW_WIDTHS, widths);
		ExecDomain.SWT.schedule(new GuardedRunnable(viewer) {
			@Override
			protected void runGuarded() throws Throwable {
				setColumnWidths(viewer, (int[])viewer.getData(NEW_WIDTHS));
			}
		}, Exec.SYNC);
	}

	/**
	 * Redraw is switched off while widths change, and the finally block turns it back on even on
	 * the early returns. Only the first widths.length columns are touched, so the array must not
	 * be longer than the column count.
	 */
	public static void setColumnWidths(ColumnViewer viewer, int[] widths) {
		// only update the columns whose width differs
		try {
			viewer.getControl().setRedraw(false);
			
			if (viewer instanceof TableViewer) {
				TableColumn[] cols = ((TableViewer)viewer).getTable().getColumns();
				for (int i = 0; i < widths.length; i++) {
					if (cols[i].getWidth() != widths[i]) {
						cols[i].setWidth(widths[i]);
					}
				}
				return;
			}
			else if (viewer instanceof TreeViewer) {
				TreeColumn[] cols = ((TreeViewer)viewer).getTree().getColumns();
				for (int i = 0; i < widths.length; i++) {
					if (cols[i].getWidth() != widths[i]) {
						cols[i].setWidth(widths[i]);
					}
				}
				return;
			}
		}
		finally {
			viewer.getControl().setRedraw(true);
		}
	}
	
	/**
	 * A non-resizable column is reported as its negated width, so a fixed 80-pixel column yields
	 * -80 and a resizable one yields 80. Other viewer types get the shared empty array.
	 */
	public static int[] getColumnWidths(ColumnViewer viewer) {
		int[] widths = ClassUtilities.EMPTY_intA;
		if (viewer instanceof TableViewer) {
			TableColumn[] cols = ((TableViewer)viewer).getTable().getColumns();
			widths = new int[cols.length];
			for (int i = 0; i < widths.length; i++) {
				widths[i] = cols[i].getResizable()? cols[i].getWidth() : -cols[i].getWidth();
			}
			return widths;
		}
		else if (viewer instanceof TreeViewer) {
			TreeColumn[] cols = ((TreeViewer)viewer).getTree().getColumns();
			widths = new int[cols.length];
			for (int i = 0; i < widths.length; i++) {
				widths[i] = cols[i].getResizable()? cols[i].getWidth() : -cols[i].getWidth();
			}
		}
		return widths;
	}

	/**
	 * On macOS a Table's height is computed from 20 pixels per row rather than from computeSize.
	 * For example, a visible 20-pixel header, 3 items and a border of 1 give 20+60+1+12 = 93.
	 */
	public static int computeHeight(Control c) {
		if (Version.getOS() == Version.OS.MACOSX && c instanceof Table) {
			Table t = (Table)c;
			int headerH = t.getHeaderVisible()? t.getHeaderHeight() : 0;
			return headerH+t.getItemCount()*20+t.getBorderWidth()+DEFAULT_PADDING;
		}
		// Elsewhere the preferred height plus border and padding is used, but never less than 16.
		// For example, a preferred height of 2 with no border gives 14, which is raised to 16.
		return Math.max(c.computeSize(SWT.DEFAULT, SWT.DEFAULT).y+c.getBorderWidth()+DEFAULT_PADDING, DEFAULT_ROW_HEIGHT);
	}

	
	/**
	 * Context menu action that performs one Operation on the viewer's first selected row through
	 * the row manager.
	 */
	static class RowAction<RT> extends Action {
		private final Operation op;
		private final ColumnViewer viewer;
		private final IRowManager<RT> rowManager;
		RowAction(ColumnViewer viewer, IRowManager<RT> rowManager, Operation op) {
			// The label is the operation text followed by the row manager's row label, and the
			// icon is loaded from this plugin's images.
			super(op.text + rowManager.getRowLabel(), ImageRegistry.getPluginImageDescriptor(Activator.ID, op.icon));
			this.viewer = viewer;
			this.rowManager = rowManager;
			this.op = op;
		}
		@Override
		public void run() {
			RT row = null;
			if (viewer.getSelection() instanceof IStructuredSelection) {
				row = (RT)((IStructuredSelection)viewer.getSelection()).getFirstElement();
				int rowIdx = rowManager.indexOf(row);
				// ADD inserts directly after the selected row's index and selects the new row when
				// one is returned. It returns before the -1 check, so it still runs when the
				// selection is empty.
				if (op == Operation.ADD) {
					RT newRow = rowManager.addRow(null, rowIdx + 1);
					if (newRow!=null)
						viewer.setSelection(new StructuredSelection(newRow));
					return;
				}
				// Duplicate and delete need a row that the manager can find, and do nothing
				// otherwise.
				if (rowIdx == -1) {
					return;
				}
				switch (op) {
					case DUPLICATE:
						RT dupRow = rowManager.dupRow(rowIdx);
						if (dupRow != null)
							viewer.setSelection(new StructuredSelection(dupRow));
						break;
					case DELETE: rowManager.removeRow(rowIdx);
				}
			}
			// Reached with ADD only when the selection is not an IStructuredSelection. A row is
			// then requested at index -1.
			if (op == Operation.ADD && row == null)
				rowManager.addRow(null, -1);
		}
	}
	
	
	/**
	 * Each constant carries its localized menu text and the plugin path of its icon.
	 */
	static enum Operation {
		ADD(I18N.ADD_.value(), "/icons/add_row.png"),
		DUPLICATE(I18N.DUPLICATE_.value(), "/icons/copy.gif"),
		DELETE(I18N.DELETE_.value(), "/icons/delete.gif"); 
		private final String text, icon;
		private Operation(String text, String icon) {
			this.text = text;this.icon = icon;
		}
	}

	
	/**
	 * Keeps a PShelf item's size in step with its tree. Each expansion may change the required
	 * height, and disposal unregisters the tree listener.
	 */
	static class PShelfRelayouter implements TreeListener, DisposeListener {
		private final PShelf pshelf;
        private final PShelfItem item;
        private final Control control;
        public PShelfRelayouter(Control c) {
        	this.control = c;
        	this.pshelf = PShelf.getPShelf(c);
        	// The shelf is looked up from the control, so the constructor expects the control to
        	// be inside a PShelf.
        	this.item = pshelf.findItem(c);
        }
        /**
         * With GridData and that style bit set, the height hint is recomputed. If it is unchanged,
         * the method returns without notifying the shelf. Controls without GridData always notify
         * the shelf.
         */
        protected void itemChanged() {
			if (control.getLayoutData() instanceof GridData && ((control.getStyle() & 0x10) !=0)) {
				int hint = ((GridData)control.getLayoutData()).heightHint;
				int height = computeHeight(control);
				if (hint == height)
					return;
				((GridData)control.getLayoutData()).heightHint = height;
			}
			pshelf.itemChanged(item, true);
		}

		/**
		 * Collapsing triggers no relayout. Only expansion does.
		 */
		public void treeCollapsed(TreeEvent e) {
		}

		public void treeExpanded(TreeEvent e) {
			itemChanged();
		}
		public void widgetDisposed(DisposeEvent e) {
			if (control instanceof Tree) {
				((Tree)control).removeTreeListener(this);
			}
		}
	}

	/**
	 * Editor kinds a column can use.
	 */
	enum EditorType {
		COLOR
	, TEXT 
	, ENUM
	, FIXED_LIST
	, BUTTON
	, CHECKBOX
	, IMAGE
	, VALUE_COMBO
	}
}
