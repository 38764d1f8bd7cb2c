/*
 * Runs a resizable open-or-save file dialog over an element type T and serves as the content
 * provider for its own FileExplorer. createDialogArea takes the start folder and name from
 * getInitialSelection, builds the explorer, a file-name field and a type combo, and routes
 * explorer events into setSelection, which keeps selectedFolder and the name field in step. Child
 * lists are cached per parent, File parents are listed on a background job, and fetchCount counts
 * the jobs still running. close copies the typed name and the explorer selection into fields, so
 * getSingleResult, getMultiResult and getFileNames can still build results once the widgets are
 * gone.
 */
package org.welrano.ui;

import java.io.File;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.filechooser.FileSystemView;

import org.welrano.io.FSFlagsCache;
import org.welrano.util.TextUtilities;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.actions.BaseSelectionListenerAction;
import org.eclipse.ui.dialogs.SearchPattern;

/**
 * Subclasses supply the file-system operations this class calls but does not define, such as
 * newFile, exists, isFile and getFiles, as well as the context actions, the result set and the
 * refresh hook.
 */
public abstract class AbstractFileDialog<T> extends ResizableDialog implements
		IFSAdapter<T> {
	protected final Managed<Combo> typeUI = new Managed<Combo>();
	protected final Managed<Text> fileUI = new Managed<Text>();
	/**
	 * SWT style bits: SWT.SAVE switches to save mode, and only SWT.SINGLE or SWT.MULTI is passed
	 * on to the explorer.
	 */
	int style;
	private String fileName;
	private String initalTitle;
	private String typeLabel;
	private String[] descriptions = new String[] { I18N.ALL_FILES.value() };
	/**
	 * Glob patterns matched against file names; filterIndex 0 selects the first entry, and
	 * filterIndex -1 accepts any of them.
	 */
	String[] extensions = new String[] { "*.*" };
	public final Managed<FileExplorer<T>> explorerUI = new Managed<FileExplorer<T>>();
	T selectedFolder;
	private ICompositeExtension extension;
	/**
	 * Index into extensions, or -1 for the combined entry that hasMultiList puts first in the
	 * combo, in which case the combo index is filterIndex + 1.
	 */
	int filterIndex;
	private String filterPath;
	private boolean overwrite;
	// perf cache for files
	Map<Object, T[]> parent2children = new WeakHashMap<Object, T[]>();
	/**
	 * An empty array of the element type, made reflectively in the constructor because a generic
	 * array cannot be created directly; it stands for children that are not loaded yet.
	 */
	private T[] DUMMY;
	/**
	 * Background child fetches not yet completed; isBusy reports true while this is above zero.
	 */
	AtomicInteger fetchCount = new AtomicInteger();
	Class<T> elementType;
	private IAction[] ctxMenuActions = new IAction[0];

	protected AbstractFileDialog(Shell parent, Class<T> elementType, int style) {
		this(parent, elementType, style, null);
	}

	public AbstractFileDialog(Shell parent, Class<T> elementType, int style,
			ICompositeExtension ext) {
		super(parent);
		this.elementType = elementType;
		DUMMY = (T[]) Array.newInstance(elementType, 0);

		setShellStyle(SWT.RESIZE | getShellStyle());
		this.style = style;
		this.extension = ext;
		if ((style & SWT.SAVE) != 0) {
			typeLabel = I18N.SAVE_AS_TYPE.value();
			initalTitle = I18N.SAVE_AS.value();
		} else {
			typeLabel = I18N.OPEN_TYPE.value();
			initalTitle = I18N.OPEN.value();
		}
	}

	protected Control createDialogArea(final Composite parent) {
		// A directory becomes the start folder; for a file, its parent becomes the folder and its
		// name fills the field unless a name was set before opening.
		T initSelection = getInitialSelection();
		if (isDirectory(initSelection)) {
			selectedFolder = initSelection;
		} else {
			selectedFolder = getParentDirectory(initSelection);
			if (fileName == null) {
				fileName = getName(initSelection);
			}
		}
		final Composite top = (Composite) super.createDialogArea(parent);
		explorerUI.set(new FileExplorer<T>(top, style & (SWT.SINGLE | SWT.MULTI),
				this));
		explorerUI.get().getControl()
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite c = new Composite(top, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		c.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label label = new Label(c, SWT.NONE);
		label.setText(I18N.FILE_NAME.value());
		fileUI.set(new Text(c, SWT.BORDER));
		fileUI.get().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));
		if (fileName != null) {
			fileUI.get().setText(fileName);
		}
		// The name is typed only in save mode; in open mode it comes from the explorer selection
		// through setSelection.
		fileUI.get().setEditable((style & SWT.SAVE) != 0);

		label = new Label(c, SWT.NONE);
		label.setText(typeLabel);
		typeUI.set(new Combo(c, SWT.READ_ONLY));
		typeUI.get()
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		setFilterNames(descriptions);
		typeUI.get().select(0);
		// With the combined first entry, combo position 0 maps to filterIndex -1, meaning all
		// extensions.
		filterIndex = hasMultiList() ? -1 : 0;
		typeUI.addSelectionListener(new DefaultSelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Subtracts one when the combined entry is present, so combo 1 selects
				// extensions[0].
				setFilterIndex(typeUI.get().getSelectionIndex()
						+ (hasMultiList() ? -1 : 0));
			}
		});
		getShell().setMinimumSize(getDefaultSize());
		getShell().setText(
				initalTitle
						+ (allowDirectories ? I18N._OR_FOLDER.value() : ""));
		explorerUI.get().setSelection(new StructuredSelection(initSelection));

		explorerUI.addOpenListener(new IOpenListener() {

			public void open(OpenEvent event) {
				Object o = ((IStructuredSelection) event.getSelection())
						.getFirstElement();
				// Opening a file accepts it and closes the dialog, and close then records the
				// name.
				if (o != null && isFile((T) o)) {
					setSelection((T) o);
					close();
				}
			}
		});

		explorerUI.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				Object o = ((IStructuredSelection) event.getSelection())
						.getFirstElement();
				if (o != null) {
					setSelection((T) o);
				}
			}
		});

		explorerUI.get().addFilter(new ViewerFilter() {
			private SearchPattern pattern = new SearchPattern(
					SearchPattern.RULE_PATTERN_MATCH
							| SearchPattern.RULE_CAMELCASE_MATCH);

			private int lastIdx = -1;

			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				T t = (T) element;
				if (!isFile(t)) {
					// Folders always pass the filter except the recycle bin, which is hidden in
					// any letter case because the name is lowercased first.
					return !getName(t).toLowerCase().equals("$recycle.bin");
				}
				int pathIndex = getFilterIndex();
				if (pathIndex == -1) { // all files
					// the pattern is overwritten below, so force a reset on the next single filter
					lastIdx = -1;
					// The pattern is rebuilt for every extension and every element, so with many
					// extensions each refresh compiles many patterns.
					for (int i = 0; i < extensions.length; i++) {
						String pattern0 = extensions[i];
						// should cache, to improve refresh performance
						if (!pattern0.endsWith(" ") && !pattern0.endsWith("*")) {
							// Appending '<' makes SearchPattern require the name to end there, so
							// "*.txt" accepts "a.txt" but not "a.txt.bak"; patterns ending in '*'
							// or a space are left open.
							pattern0 = pattern0 + "<";
						}
						pattern.setPattern(pattern0);
						if (pattern.matches(getName(t))) {
							return true;
						}
					}
					return false;

				} else if (pathIndex != lastIdx) {
					// The compiled pattern is kept between elements and rebuilt only when the
					// chosen filter changes.
					lastIdx = pathIndex;
					String pattern0 = extensions[pathIndex];
					if (!pattern0.endsWith(" ") && !pattern0.endsWith("*")) {
						pattern0 = pattern0 + "<";
					}
					pattern.setPattern(pattern0);
				}
				return pattern.matches(getName(t));
			}
		});

		if (extension != null) {
			extension.createContents(top);
		}
		explorerUI.get().getTableViewer().getTable().setFocus();
		// Actions are created only after the widgets exist; fillContextMenu adds nothing before
		// this.
		ctxMenuActions = createActions();
		return top;
	}

	protected abstract IAction[] createActions();

	private T getInitialSelection() {
		// A name containing a separator is taken as a path: an existing file splits into name and
		// folder, an existing directory becomes the folder with an empty name, and a path that
		// does not exist is left unchanged.
		if (fileName != null
				&& (fileName.contains(File.separator) || fileName
						.contains("/"))) {
			T file = newFile(fileName);
			if (exists(file)) {
				if (isFile(file)) {
					fileName = getName(file);
					selectedFolder = getParentDirectory(file);
				} else if (isDirectory(file)) {
					fileName = "";
					selectedFolder = file;
				}
			}
		}
		// Without a valid folder getDefaultSelection decides; otherwise the folder itself is
		// returned when no name is set, or else the child named fileName.
		if (selectedFolder != null && isDirectory(selectedFolder)) {
			return fileName == null ? selectedFolder : newFile(selectedFolder, fileName);
		} else {
			return getDefaultSelection();
		}
	}

	public String openAndGetResult() {
		open();
		T file = getSingleResult();
		// Null when the dialog was cancelled or nothing was chosen.
		return file == null ? null : getAbsolutePath(file);
	}

	public boolean close() {
		// Reads the widgets before super.close disposes them, since results are computed after the
		// dialog is gone.
		fileName = fileUI.get().getText();
		explorerSelection = explorerUI.get().getSelection();
		return super.close();
	}

	protected Control createContents(Composite parent) {
		Control ret = super.createContents(parent);
		if ((style & SWT.SAVE) != 0) {
			getButton(IDialogConstants.OK_ID).setText(I18N.SAVE.value());
		} else {
			getButton(IDialogConstants.OK_ID).setText(I18N.OPEN.value());
			// In open mode OK starts disabled unless folders may be chosen; setSelection enables
			// it once a file is picked.
			getButton(IDialogConstants.OK_ID).setEnabled(allowDirectories);
		}
		return ret;
	}

	public void setText(String string) {
		// Before the shell exists the title is stored, and createDialogArea applies it.
		if (getShell() == null) {
			this.initalTitle = string;
		} else {
			getShell().setText(string);
		}
	}

	public void setFileName(String string) {
		// Before the field exists the name is stored, and createDialogArea puts it into the field.
		if (fileUI.isDisposed()) {
			this.fileName = string;
		} else {
			fileUI.get().setText(string);
		}
	}

	public void setFilterExtensions(String[] allowedFileName) {

		// No extension (null or none) keeps every file.
		if (allowedFileName != null && allowedFileName.length > 0) {
			extensions = new String[allowedFileName.length];
			for (int i = 0; i < allowedFileName.length; i++) {
				String pattern = allowedFileName[i];
				// "txt" becomes "*.txt", "a.txt" becomes "*a.txt", and "*.log" stays as it is.
				if (pattern.indexOf('.') < 0) {
					pattern = "*." + pattern;
				} else if (pattern.indexOf('*') < 0) {
					pattern = "*" + pattern;
				}
				extensions[i] = pattern;
			}
			// The converted patterns also become the combo labels.
			setFilterNames(extensions);
		}
	}

	public void setFilterNames(String[] names) {
		this.descriptions = names;
		if (!typeUI.isDisposed()) {
			// A combined entry built from all extensions goes first, which is the offset
			// setFilterIndex and the combo listener account for.
			if (hasMultiList()) {
				typeUI.get().add(
						TextUtilities.toString("", ", ", "", this.extensions, 0));
			}
			for (String name : names) {
				typeUI.get().add(name);
			}
		}
	}

	public String getFilterExtension(int index) {
		// Out-of-range indexes, including -1, give null, which getSingleResult reads as no
		// extension to append.
		return index < 0 || index >= extensions.length ? null : extensions[index];
	}

	boolean hasMultiList() {
		// Only open mode with two or more extensions gets the combined entry.
		return (style & SWT.SAVE) == 0 && extensions.length > 1;
	}

	public int getFilterIndex() {
		return filterIndex;
	}

	public void setFilterIndex(int filterIndex) {
		this.filterIndex = filterIndex;
		typeUI.get().select(
				hasMultiList() ? this.filterIndex + 1 : this.filterIndex);
		// Refreshing reruns the viewer filter with the new index; setFilterIndexNoSelect updates
		// the same state but leaves the explorer as it is.
		explorerUI.get().refresh();
	}

	public void setFilterIndexNoSelect(int filterIndex) {
		this.filterIndex = filterIndex;
		typeUI.get().select(
				hasMultiList() ? this.filterIndex + 1 : this.filterIndex);
	}

	private ISelection explorerSelection;

	public Collection<T> getMultiResult() {
		Collection<T> col = newSet();
		// Prefers the selection saved by close, because the explorer widget may already be
		// disposed; the single result is then added, and because newSet returns a Set a duplicate
		// collapses.
		for (Object element : SelectionUtilities.elements(explorerSelection == null ? explorerUI.get()
				.getSelection() : explorerSelection)) {
			col.add((T) element);
		}
		T singleResult = getSingleResult();
		if (singleResult != null) {
			col.add(singleResult);
		}
		return col;
	}

	protected abstract Set<T> newSet();

	public T getSingleResult() {
		String extension = getFilterExtension(getFilterIndex());
		if (extension != null) {
			// With filter "*.txt", name "notes" becomes "notes.txt" and "notes.txt" stays
			// unchanged; with "*.*" the remaining "*" makes the name's own extension be used, so
			// nothing is appended; fileName itself is updated.
			if (extension.startsWith("*.")) {
				extension = extension.substring(2);
			}
			if (fileName != null && fileName.length() > 0) {
				if (extension.indexOf('*') >= 0) {
					extension = TextUtilities.getFileExtensionWithoutDot(fileName);
				}
				if (extension.length() > 0 && !fileName.endsWith("." + extension)) {
					fileName += "." + extension;
				}
			}
		}
		T result = null;
		// An empty name with folders allowed returns the current folder; a cancelled dialog always
		// gives null.
		if (fileName != null && fileName.length() == 0 && allowDirectories) {
			result = getReturnCode() == IDialogConstants.CANCEL_ID ? null
					: selectedFolder;
		} else {
			result = getReturnCode() == IDialogConstants.CANCEL_ID ? null
					: (fileName != null && fileName.length() > 0) ? newFile(selectedFolder,
							fileName) : null;
		}
		// In save mode with overwrite set, an existing file triggers a question, and any answer
		// other than Yes, button 0, gives null.
		if (result != null && exists(result) && overwrite
				&& ((style & SWT.SAVE) != 0)
				&& new MessageDialog(getShell(), initalTitle, null,
						I18N.getName_result_EXISTS_OVERWRITE.value(getName(result)),
						MessageDialog.QUESTION, new String[] {
								IDialogConstants.YES_LABEL,
								IDialogConstants.NO_LABEL }, 0) {
					protected int getShellStyle() {
						// The question is application modal, so the user must answer it before
						// going on.
						return SWT.TITLE | SWT.CLOSE | SWT.BORDER
								| SWT.APPLICATION_MODAL | getDefaultOrientation();
					}
				}.open() != 0) {
			return null;
		}
		return result;
	}

	public String[] getFileNames() {
		T result = getSingleResult();
		if (result == null) {
			return new String[] {};
		}
		String path = getAbsolutePath(result);
		// Strips the filter path prefix, so filterPath "/home/u/" and path "/home/u/a.txt" give
		// "a.txt".
		if (filterPath != null && path.startsWith(filterPath)) {
			return new String[] { path.substring(filterPath.length()) };
		}
		return new String[] { path };
	}

	void setSelection(T result) {
		if (result == null) {
			return;
		}
		// OK is enabled for a folder only when folders may be chosen or in save mode; picking a
		// file always enables it.
		boolean ok = allowDirectories || (style & SWT.SAVE) != 0;
		if (isDirectory(result)) {
			selectedFolder = result;
			if ((style & SWT.SAVE) == 0) {
				setFileName("");
			}
		} else if (isFile(result)) {
			selectedFolder = getParentDirectory(result);
			setFileName(getName(result));
			ok = true;
		}
		// The button is null until createContents has run.
		if (getButton(IDialogConstants.OK_ID) != null) {
			getButton(IDialogConstants.OK_ID).setEnabled(ok);
		}

	}

	public void setFilterPath(String string) {
		filterPath = string;
		// Setting the filter path also moves the selection to that path.
		setSelection(newFile(filterPath));
	}

	protected Point getDefaultSize() {
		return new Point(400, 500);
	}

	// ************* begin FSAdapter impl ***************/

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	/**
	 * Calling getChildren here starts a fetch, so a File folder reports no children until its
	 * fetch completes.
	 */
	public boolean hasChildren(Object element) {
		return isDirectory((T) element) && getChildren(element).length > 0;
	}

	public Object getParent(Object element) {
		return getParentDirectory((T) element);
	}

	public Object[] getChildren(final Object parentElement) {
		// On a cache hit the explorer's busy state is refreshed and the cached array returned.
		Object[] children = parent2children.get(parentElement);
		if (children != null) {
			explorerUI.get().updateBusy();
			return children;
		}

		if (parentElement instanceof FileSystemView) {
			// A FileSystemView input lists the file system roots.
			children = FSFlagsCache.getFileSystemView().getRoots();

		} else {
			// For a File parent, the empty DUMMY is cached and returned at once while getFiles
			// runs in the background; on completion the real list replaces the entry and that
			// parent is refreshed, so the explorer asks again and gets it.
			children = DUMMY;
			if (parentElement instanceof File) {
				fetchCount.incrementAndGet();
				SWTAsyncExecution<T[]> fetch = new SWTAsyncExecution<T[]>() {
					public T[] asyncExecution() throws Exception {
						return getFiles((T) parentElement);
					}

					public void swtCompletion(T[] result) {
						fetchCount.decrementAndGet();
						parent2children.put(parentElement, result);
						// The dialog may have closed before the fetch ended.
						if (!explorerUI.isDisposed()){
							explorerUI.get().refresh(parentElement);
						}
					}
				};
				SWTAsyncExecution.execute(fetch);
			} else {
				// Other element types are listed synchronously; on an exception the empty array
				// stays.
				try {
					children = getFiles((T) parentElement);
				} catch (Exception e) {
				}
			}

		}
		// Caching the placeholder means repeated calls start no second fetch for the same parent
		// until refresh removes the entry.
		parent2children.put(parentElement, (T[]) children);
		if (explorerUI.get() != null) {
			explorerUI.get().updateBusy();
		}
		return children;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	// ************* end FSAdapter impl ***************/

	public final void refresh(T element) {

		// Drops the cached lists of the element and every cached descendant, so the next
		// getChildren fetches again, before refreshInternal runs.
		Object[] children = parent2children.remove(element);
		if (children != null) {
			for (Object child : children) {
				refresh((T) child);
			}
		}
		refreshInternal(element);
	}

	protected abstract void refreshInternal(T element);

	public boolean isBusy() {
		return fetchCount.get() != 0;
	}

	public Class<T> getElementType() {
		return elementType;
	}

	public final void fillContextMenu(IMenuManager manager,
			IStructuredSelection selection) {
		if (!showCtxMenu(selection)) {
			return;
		}
		for (IAction action : ctxMenuActions) {
			// Selection-aware actions are updated with the current selection before being added,
			// so their enablement matches it.
			if (action instanceof BaseSelectionListenerAction) {
				((BaseSelectionListenerAction) action)
						.selectionChanged(selection);
			}
			manager.add(action);
		}
	}

	protected abstract boolean showCtxMenu(IStructuredSelection selection);

	/**
	 * Lets an empty name return the folder, enables OK for folders in open mode and adds the
	 * folder suffix to the title; createDialogArea and createContents read it, so it is set before
	 * open.
	 */
	private boolean allowDirectories;

	public void setAllowDirectories(boolean allowDirectories) {
		this.allowDirectories = allowDirectories;
	}

}
