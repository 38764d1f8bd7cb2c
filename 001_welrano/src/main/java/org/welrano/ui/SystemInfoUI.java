/*
 * Shows a live tree of system-info nodes and tracked objects in a four-column TreeViewer, with a
 * read-only text pane below it that shows the stack trace of a selected tracked object.
 * createControl builds the widgets, adds the viewer to a static list shared by all instances and
 * schedules a first refresh. setPollerEnabled starts a self-rescheduling display timer that moves
 * new roots from SystemInfoTree.SYS_INFO_ROOTS into REFRESH_ROOTS, refreshes the registered
 * viewers and, while playing, calls refresh, which increments the global SystemInfo.generation.
 * Row text comes from getColumnText, which unwraps weak references, and rows created in the
 * current generation or later are drawn bold. copyToClipboard walks the same tree to put an HTML
 * dump and a plain-text dump on the clipboard.
 */
package org.welrano.ui;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.welrano.io.HTMLPrintWriter;
import org.welrano.io.IOUtilities;
import org.welrano.rcp.Activator;
import org.welrano.swt.ImageRegistry;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.ConstSystemInfoLeaf;
import org.welrano.util.IMemoryTrackerObject;
import org.welrano.util.ISystemInfoProvider;
import org.welrano.util.SystemInfo;
import org.welrano.util.SystemInfoLeaf;
import org.welrano.util.SystemInfoNode;
import org.welrano.util.SystemInfoTree;
import org.welrano.util.TextUtilities;
import org.welrano.weakrefs.AutoDisposer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Registered as the selection listener of its own tree in createControl, so selectionChanged
 * receives that viewer's events.
 */
public class SystemInfoUI implements ISelectionChangedListener {

	/** fonts for writing */
	static Font BOLD_FONT;

	/** the main tree */
	TreeViewer treeUI;

	/** text field for showing stack trace */
	Text infoUI;

	/** the main ui */
	SashForm sashUI;

	/** label for showing the current generation */
	Label generationUI;

	/** play/pause button */
	Button playPauseUI;

	/** label for showing the time the last refresh took */
	Label refreshTimeUI;

	/** labels for the poll time combo */
	private static final String[] POLL_TIMES = { "0.5s", "1s", "2s", "4s", "8s" };

	/** array which corresponds to the amounts for the {@link #POLL_TIMES} labels */
	static final int[] POLL_TIMES_MS = { 500, 1000, 2000, 4000, 8000 };

	/** the time to wait between generations */
	int pollTime = POLL_TIMES_MS[0];

	/** the nodes to refresh */
	static String[][] REFRESH_ROOTS = new String[0][];

	/** Line separator */
	private static final String NL = System.getProperty("line.separator");

	/**
	 * When addControls is false, the control row is never built, so generationUI, refreshTimeUI
	 * and playPauseUI stay null and playing stays false; the poller then never calls refresh.
	 */
	public SystemInfoUI(boolean addControls) {
		this.addControls = addControls;
	}

	/** the viewers that we have */
	static TreeViewer[] viewers = new TreeViewer[0];

	/**
	 * Derives a bold variant from the first FontData of the tree's current font, using that tree's
	 * display; the early return keeps one shared font while it is still usable.
	 */
	private static void initFont(TreeViewer viewer) {
		if (BOLD_FONT != null && !BOLD_FONT.isDisposed()) {
			return;
		}
		BOLD_FONT = new Font(viewer.getTree().getDisplay(), //
				viewer.getTree().getFont().getFontData()[0].getName(), //
				viewer.getTree().getFont().getFontData()[0].getHeight(), //
				viewer.getTree().getFont().getFontData()[0].getStyle() | SWT.BOLD);
	}

	/**
	 * Flipped by the play/pause button; the poller calls refresh only while this is true.
	 */
	boolean playing;
	boolean addControls;

	/**
	* Creates the contents in the given parent.
	*/
	public void createControl(Composite parent) {
		// Layout goes on the parent itself, so the control row and the sash stack in one grid
		// column, with the control row first because it is created before the sash.
		Composite container = parent;
		container.setLayout(new GridLayout(1, false));

		if (addControls) {
			addControls(parent);
		}

		sashUI = new SashForm(container, SWT.VERTICAL);
		sashUI.setLayoutData(new GridData(GridData.FILL_BOTH));

		treeUI = new TreeViewer(sashUI, SWT.H_SCROLL | SWT.V_SCROLL);
		initFont(treeUI);
		treeUI.setContentProvider(new BaseWorkbenchContentProvider());
		treeUI.setLabelProvider(new LabelProvider());
		// Hash lookup has to be turned on before setInput, which is why it comes before the input
		// is set below.
		treeUI.setUseHashlookup(true);
		treeUI.getTree().setHeaderVisible(true);
		TreeColumn nodeColumn = new TreeColumn(treeUI.getTree(), SWT.LEFT);
		nodeColumn.setText("Node");
		nodeColumn.setWidth(400);
		TreeColumn infoColumn = new TreeColumn(treeUI.getTree(), SWT.LEFT);
		infoColumn.setText("Info");
		infoColumn.setWidth(300);
		TreeColumn sizeColumn = new TreeColumn(treeUI.getTree(), SWT.RIGHT);
		sizeColumn.setText("Size");
		sizeColumn.setWidth(100);
		TreeColumn creationColumn = new TreeColumn(treeUI.getTree(), SWT.RIGHT);
		creationColumn.setText("Creation");
		creationColumn.setWidth(50);
		treeUI.setInput(SystemInfoTree.getRoot());
		treeUI.getTree().setLinesVisible(true);

		infoUI = new Text(sashUI, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		// Gives the tree nine tenths of the height and the stack-trace pane one tenth.
		sashUI.setWeights(new int[] { 9, 1 });

		treeUI.addSelectionChangedListener(this);
		// Appending here lets the poller refresh this viewer as well.
		viewers = ArrayUtilities.append(viewers, treeUI);

		// Runs the first refresh after the current UI event; the tree may be disposed by then,
		// hence the check.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (!treeUI.getTree().isDisposed()) {
					refresh();
				}
			}
		});
	}

	private void addControls(Composite parent) {
		//Create controls
		Composite controlRowComp = new Composite(parent, SWT.NONE);
		RowLayout controlRowLayout = new RowLayout();
		controlRowLayout.center = true;
		controlRowComp.setLayout(controlRowLayout);
		// generation: ###
		generationUI = new Label(controlRowComp, SWT.BORDER | SWT.RIGHT);
		generationUI.setLayoutData(new RowData(100, -1));

		//Refresh button
		Button refreshUI = new Button(controlRowComp, SWT.NONE);
		refreshUI.setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/refresh.png"));
		refreshUI.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				AutoDisposer.runGC();
				refresh();
			}
		});

		//Play/pause button
		playPauseUI = new Button(controlRowComp, SWT.NONE);
		playPauseUI.setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/play.gif"));
		playPauseUI.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				// The image shows what the next click will do: play while paused, pause while
				// playing. The flag is flipped afterwards.
				if (playing) {
					playPauseUI.setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/play.gif"));
				} else {
					playPauseUI.setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/pause.gif"));
				}
				playing = !playing;
			}
		});

		//Refresh rate selector
		final Combo refreshRateUI = new Combo(controlRowComp, SWT.READ_ONLY);
		refreshRateUI.setItems(POLL_TIMES);
		refreshRateUI.select(0);
		refreshRateUI.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				// The new interval takes effect at the poller's next timerExec call, because the
				// pending timer was already scheduled with the old value.
				pollTime = POLL_TIMES_MS[refreshRateUI.getSelectionIndex()];
			}
		});

		//Refresh time
		refreshTimeUI = new Label(controlRowComp, SWT.RIGHT);
		refreshTimeUI.setLayoutData(new RowData(200, -1));

		GridData gd_controlRowComp = new GridData(GridData.FILL_HORIZONTAL);
		controlRowComp.setLayoutData(gd_controlRowComp);
	}

	/** called by {@link #treeUI} */
	public void selectionChanged(SelectionChangedEvent event) {
		ISelection sel = event.getSelection();
		// Cleared first, so any selection that is not a live tracker object with a stack trace
		// leaves the pane empty.
		infoUI.setText("");
		if (sel instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) sel).getFirstElement();
			if (element instanceof WeakReference<?>) {
				// A cleared reference yields null, which fails the instanceof check, so nothing is
				// shown for it.
				Object value = ((WeakReference<?>) element).get();
				if (value instanceof IMemoryTrackerObject) {
					IMemoryTrackerObject mto = (IMemoryTrackerObject) value;
					if (mto.hasStackTrace()) {
						StringWriter sw = new StringWriter();
						mto.printStackTrace(new PrintWriter(sw));
						infoUI.setText(sw.toString());
						IOUtilities.closeWithoutException(sw);
					}
				}
			} else if (element != null) {
				//Open or close tree
				if (treeUI.getExpandedState(element)) {
					treeUI.collapseToLevel(element, TreeViewer.ALL_LEVELS);
				} else {
					treeUI.expandToLevel(element, 1);
				}
			}
		}
	}

	/** 
	 * @return the creation time for the given object
	 * (returns -1 if no time was set) 
	 */
	static int getCreationTime(Object element) {
		// Returns -1 for cleared references and for other types. Since getFont tests creation time
		// < generation, such rows are not bold while the generation is 0 or more.
		if (element instanceof WeakReference) {
			element = ((WeakReference<?>) element).get();
		}
		if (element != null) {
			if (element instanceof IMemoryTrackerObject) {
				return ((IMemoryTrackerObject) element).getCreationTime();
			} else if (element instanceof ISystemInfoProvider) {
				return ((ISystemInfoProvider) element).getCreationTime();
			}
		}
		return -1;
	}

	/** gets the column text for the given element */
	static String getColumnText(Object element, int columnIndex) {
		if (element instanceof WeakReference) {
			element = ((WeakReference<?>) element).get();
		}
		if (element != null) {
			switch (columnIndex) {
			case 0:
				if (element instanceof IMemoryTrackerObject) {
					return ((IMemoryTrackerObject) element).getMemoryTrackerName();
				}
				return element.toString();
			case 1:
				if (element instanceof SystemInfoLeaf) {
					return ((SystemInfoLeaf) element).getValueString(SystemInfo.generation);
				} else if (element instanceof SystemInfoNode) {
					// A node with 12 children in the current generation shows "(12)".
					return "(" + ((SystemInfoNode) element).getTotalChildCount(SystemInfo.generation) + ")";
				} else if (element instanceof IMemoryTrackerObject) {
					return ((IMemoryTrackerObject) element).getMemoryTrackerInfo();
				}
				break;
			case 2:
				if (element instanceof IMemoryTrackerObject) {
					long size = ((IMemoryTrackerObject) element).getMemoryTrackerSize();
					// A tracked object reporting size 0 gets a blank cell rather than a formatted
					// zero.
					if (size == 0) {
						return "";
					} else {
						return TextUtilities.toMemSize(size);
					}
				} else if (element instanceof SystemInfoNode) {
					int size = ((SystemInfoNode) element).getTotalSize(SystemInfo.generation);
					// Nodes whose total size is 0 or negative fall through to the blank result.
					if (size > 0) {
						return TextUtilities.toMemSize(size);
					}
				}
				break;
			case 3:
				if (element instanceof IMemoryTrackerObject) {
					return Integer.toString(((IMemoryTrackerObject) element).getCreationTime());
				} else if (element instanceof ISystemInfoProvider) {
					return Integer.toString(((ISystemInfoProvider) element).getCreationTime());
				}
				break;
			default:
				break;
			}
			return "";
		} else {
			return "(*Disposed*)";
		}

	}

	static class LabelProvider extends WorkbenchLabelProvider implements ITableLabelProvider {
		public String getColumnText(Object element, int columnIndex) {
			return SystemInfoUI.getColumnText(element, columnIndex);
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public Font getFont(Object element) {
			// Bold when the element was created in the current generation or later; for example,
			// with generation 5 an element created at 5 is bold and one created at 4 is not.
			return (getCreationTime(element) < SystemInfo.generation) ? null : BOLD_FONT;
		}
	}

	/** 
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		treeUI.getTree().setFocus();
	}

	void refresh() {
		long t1 = System.nanoTime();
		try {
			// Redraw is suspended while items are updated, and the finally block restores it even
			// when an update throws.
			treeUI.getTree().setRedraw(false);
			ArrayList<Object> l = new ArrayList<Object>();
			getUpdateNodes(SystemInfoTree.getRoot(), l);
			// update only relabels the collected leaves; the per-root refresh calls below are what
			// pick up added or removed children under the registered roots.
			treeUI.update(l.toArray(), null);

			for (String[] paths : REFRESH_ROOTS) {
				SystemInfoNode node = SystemInfoTree.getRoot();
				for (String path : paths) {
					node = node.getChild(path, false);
				}
				treeUI.refresh(node);
			}
		} finally {
			treeUI.getTree().setRedraw(true);
		}
		// The increment comes after relabelling, so elements created from now on compare as new
		// against the next generation.
		SystemInfo.generation++;
		if (generationUI != null) {
			generationUI.setText(Integer.toString(SystemInfo.generation));
		}
		if (refreshTimeUI != null) {
			// Elapsed nanoseconds divided by 1e9 give seconds; for example, 2500000 ns prints
			// 0.0025 s.
			refreshTimeUI.setText("refresh time: " + ((System.nanoTime() - t1) / 1000000000.0) + " s");
		}
	}

	/** the poller */
	private Runnable poller = new Runnable() {
		public void run() {
			// Drains the shared queue so that every root announced since the last tick is
			// refreshed from then on.
			while (!SystemInfoTree.SYS_INFO_ROOTS.isEmpty()) {
				REFRESH_ROOTS = ArrayUtilities.append(REFRESH_ROOTS,
						TextUtilities.split(SystemInfoTree.SYS_INFO_ROOTS.remove().substring(1), '/'));
			}
			// Iterates a copy because ArrayUtilities.remove assigns a new array to viewers during
			// the loop.
			for (TreeViewer viewer : viewers.clone()) {
				if (viewer.getTree().isDisposed()) {
					viewers = ArrayUtilities.remove(viewers, viewer);
				} else {
					viewer.refresh();
				}
			}
			// A full refresh needs the poller enabled, a live and visible tree, and play mode;
			// otherwise only the generation label is updated.
			if (pollerEnabled && treeUI != null && !treeUI.getTree().isDisposed() && treeUI.getTree().isVisible() && playing) {
				refresh();
			} else if (generationUI != null && !generationUI.isDisposed()) {
				generationUI.setText(Integer.toString(SystemInfo.generation));
			}
			// Reschedules itself with the current pollTime, so once started the chain runs for as
			// long as the display keeps running it.
			Display.getDefault().timerExec(pollTime, this);
		}
	};

	boolean pollerEnabled;
	/**
	 * Set on the first enabling call and never cleared, so at most one timer chain is started per
	 * instance.
	 */
	boolean pollerRunning;

	/**
	 * Recursively collects every leaf below the node into l, descending into child nodes and
	 * skipping ConstSystemInfoLeaf instances; it returns the same list it was given.
	 */
	private ArrayList<Object> getUpdateNodes(SystemInfoNode node, ArrayList<Object> l) {
		for (Object child : node.getChildren(node)) {
			if (child instanceof SystemInfoNode) {
				getUpdateNodes((SystemInfoNode) child, l);
			} else if (child instanceof SystemInfoLeaf && !(child instanceof ConstSystemInfoLeaf)) {
				l.add(child);
			}
		}
		return l;
	}

	public void setPollerEnabled(boolean activePart) {
		// The first true call starts the poller synchronously; passing false later does not stop
		// the timer, it only stops the refresh calls.
		if (activePart && !pollerRunning) {
			pollerRunning = true;
			poller.run();
		}
		pollerEnabled = activePart;
	}

	/**
	 * Builds an HTML version and a tab-separated text version side by side. The Transfer array
	 * order matches the data array order, any Throwable is printed and leaves the clipboard
	 * untouched, and the Clipboard is always disposed.
	 */
	public void copyToClipboard() {
		Clipboard cb = null;
		try {
			cb = new Clipboard(Display.getDefault());
			StringWriter out = new StringWriter();
			final String title = new Date() + " System Info Dump";

			StringBuilder sb = new StringBuilder();
			HTMLPrintWriter pw = new HTMLPrintWriter(title, out);
			//html header
			pw.element("/h2", title);
			sb.append("### ").append(title).append(NL);

			//system info
			pw.tag("/table", new String[][] { { "border", "1" } });
			pw.tag("/tr");
			pw.element("/th", "Node");
			pw.element("/th", "Info");
			pw.element("/th", "Size");
			pw.end("/tr");
			dump(SystemInfoTree.getRoot(), 0, pw, sb);
			pw.end("/table");

			//system properties
			pw.element("/h2", "System properties");
			sb.append("### System properties").append(NL);
			pw.tag("/table", new String[][] { { "border", "1" } });
			pw.tag("/tr");
			pw.element("/th", "Key");
			pw.element("/th", "value");
			pw.end("/tr");
			for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
				pw.tag("/tr");
				pw.element("/td", TextUtilities.toString(entry.getKey()));
				pw.element("/td", TextUtilities.toString(entry.getValue()));
				pw.end("/tr");
				sb.append(TextUtilities.toString(entry.getKey())).append('\t');
				sb.append(TextUtilities.toString(entry.getValue())).append(NL);
			}
			pw.close();

			cb.setContents(new Object[] { out.toString(), sb.toString() }, //
					new Transfer[] { HTMLTransfer.getInstance(), TextTransfer.getInstance() });
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (cb != null) {
				cb.dispose();
			}
		}
	}

	/** dumps the given provider to the given writer */
	private void dump(ISystemInfoProvider provider, int n, HTMLPrintWriter pw, StringBuilder sb) //
			throws IOException {
		// Indents two non-breaking spaces per depth level, because HTML collapses ordinary spaces;
		// depth 2 gives four. The text version uses two ordinary spaces per level.
		String nbsp = TextUtilities.repeat('\u00A0', n * 2);
		pw.tag("/tr", new String[][] { { "border", "1" } });
		pw.element("/td", nbsp + getColumnText(provider, 0));
		pw.element("/td", getColumnText(provider, 1));
		pw.element("/td", getColumnText(provider, 2));
		pw.end("/tr");

		sb.append(TextUtilities.repeat("  ", n));
		sb.append(getColumnText(provider, 0)).append('\t');
		sb.append(getColumnText(provider, 1)).append('\t');
		sb.append(getColumnText(provider, 2)).append(NL);

		if (provider instanceof SystemInfoNode) {
			SystemInfoNode node = (SystemInfoNode) provider;
			// Children may be providers or References; a reference is followed only when its
			// target is still a provider, so cleared entries are left out of the dump.
			for (Object childObj : node.getChildren(provider)) {
				if (childObj instanceof ISystemInfoProvider) {
					dump((ISystemInfoProvider) childObj, n + 1, pw, sb);
				} else if (childObj instanceof Reference) {
					Object ref = ((Reference<?>) childObj).get();
					if (ref instanceof ISystemInfoProvider) {
						dump((ISystemInfoProvider) ref, n + 1, pw, sb);
					}
				}
			}
		}
	}
}
