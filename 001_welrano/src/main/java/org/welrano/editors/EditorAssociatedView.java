package org.welrano.editors;

import org.welrano.ui.WorkbenchUtilities;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;

/**
 * A base class for {@code ViewPart}s that are associated with
 * {@code EditorPart}s.
 */
public abstract class EditorAssociatedView extends ViewPart implements
		IPartListener2 {
	private String[] editorIds;
	private IWorkbenchPart lastPart;
	private IEditorInput lastEditorInput;

	/**
	 * Constructor.
	 * 
	 * @param editorIds
	 *            array of the associated {@link EditorPart}s ids
	 */
	protected EditorAssociatedView(String... editorIds) {
		this.editorIds = editorIds;
	}

	/**
	 * 
	 * @return the last {@link IWorkbenchPart} that was active
	 */
	public IWorkbenchPart getLastPart() {
		return lastPart;
	}

	@Override
	public final void createPartControl(Composite parent) {
		// The listener is registered before the controls are built, so later part events reach the
		// view; the loop then binds the view to the first compatible editor in the order
		// getAllEditors returns them.
		getViewSite().getPage().addPartListener(this);
		createPartControlInternal(parent);
		for (IEditorReference ref : WorkbenchUtilities.getAllEditors()) {
			if (isCompatible(ref)) {
				// getPart(false) does not restore the editor, so this may pass null and leave the
				// view without a part.
				inputChangedInternal(ref.getPart(false));
				break;
			}
		}
	}

	/**
	 * Creates the view's SWT widget tree
	 * 
	 * @param parent
	 * @see #createPartControl(Composite)
	 */
	protected abstract void createPartControlInternal(Composite parent);

	@Override
	public final void dispose() {
		// Subclass cleanup runs while the page listener is still registered; the listener is
		// removed before super.dispose().
		disposeInternal();
		getViewSite().getPage().removePartListener(this);
		super.dispose();
	}

	/**
	 * Disposes the SWT widget tree
	 * 
	 * @see #dispose()
	 */
	protected void disposeInternal() {
		// do nothing, subclasses may override this method
	}

	/**
	 * Express interest for the given active {@link IWorkbenchPart}
	 * 
	 * @param part
	 */
	protected abstract void setActivePart(IWorkbenchPart part);

	/**
	 * Return true if the {@link EditorPart} selection provider must be shared.
	 * Default implementation is {@code true}.
	 * 
	 * @return true if the {@link EditorPart} selection provider must be shared.
	 */
	protected boolean shareEditorSelectionProvider() {
		return true;
	}

	/**
	 * Records the part the view follows and pushes it to the subclass. It returns early only when
	 * the same editor part arrives with the same input object, compared by reference, so repeated
	 * events cost nothing.
	 */
	private void inputChangedInternal(IWorkbenchPart part) {
		if (part == lastPart && part instanceof IEditorPart) {
			if (((IEditorPart) part).getEditorInput() == lastEditorInput) {
				return;
			}
			lastEditorInput = ((IEditorPart) part).getEditorInput();
		}

		lastPart = part;

		// At this point lastPart equals part, so the editor's selection provider becomes the
		// view's. A null part clears the view's provider.
		if (shareEditorSelectionProvider()) {
			if (part == null) {
				getSite().setSelectionProvider(null);
			} else if (lastPart != null) {
				getSite().setSelectionProvider(
						lastPart.getSite().getSelectionProvider());
			}
		}
		// Also called with null after the followed editor closes, so implementations must accept
		// null.
		setActivePart(lastPart);
	}

	/**
	 * If the active editor is already the followed part, it is kept. Otherwise it scans the
	 * compatible editors and returns the active editor when its input equals one of theirs.
	 * Failing that, it returns the last compatible editor in list order, or null when there is
	 * none or that editor is not restored.
	 */
	private IWorkbenchPart findPart() {
		IEditorReference latest = null;
		IEditorPart active = WorkbenchUtilities.getActiveEditor();
		if (active != null && active == lastPart) {
			return active;
		}
		for (IEditorReference ref : WorkbenchUtilities.getAllEditors()) {
			if (isCompatible(ref)) {
				latest = ref;
				try {
					if (active != null
							&& active.getEditorInput().equals(
									ref.getEditorInput())) {
						return active;
					}
				} catch (Exception e) {
					// this counts as not equal
				}
			}
		}
		return latest == null ? null : latest.getPart(false);
	}

	@Override
	public void partActivated(IWorkbenchPartReference partRef) {
		// Events for other parts, such as views or unrelated editors, trigger a new search so the
		// view keeps following a compatible editor.
		if (isCompatible(partRef))
			inputChangedInternal(partRef.getPart(false));
		else
			inputChangedInternal(findPart());
	}

	@Override
	public void partBroughtToTop(IWorkbenchPartReference partRef) {
		if (isCompatible(partRef))
			inputChangedInternal(partRef.getPart(false));
		else
			inputChangedInternal(findPart());
	}

	@Override
	public void partClosed(IWorkbenchPartReference partRef) {
		// Only closing the editor currently followed unbinds the view; closing other compatible
		// editors leaves it unchanged.
		if (isCompatible(partRef)) {
			if (partRef.getPart(true) == lastPart)
				inputChangedInternal(null);
		}
	}

	@Override
	public void partDeactivated(IWorkbenchPartReference partRef) {
		// do nothing
	}

	@Override
	public void partHidden(IWorkbenchPartReference partRef) {
		// do nothing
	}

	@Override
	public void partInputChanged(IWorkbenchPartReference partRef) {
		if (isCompatible(partRef))
			inputChangedInternal(partRef.getPart(false));
		else
			inputChangedInternal(findPart());
	}

	@Override
	public void partOpened(IWorkbenchPartReference partRef) {
		if (isCompatible(partRef))
			inputChangedInternal(partRef.getPart(false));
		else
			inputChangedInternal(findPart());
	}

	@Override
	public void partVisible(IWorkbenchPartReference partRef) {
		if (isCompatible(partRef))
			inputChangedInternal(partRef.getPart(false));
		else
			inputChangedInternal(findPart());
	}

	/**
	 * Ids must match exactly. A null reference, or a view built with no ids, never matches.
	 */
	private boolean isCompatible(IWorkbenchPartReference ref) {
		if (ref != null) {
			for (String id : editorIds) {
				if (id.equals(ref.getId())) {
					return true;
				}
			}
		}
		return false;
	}
}
