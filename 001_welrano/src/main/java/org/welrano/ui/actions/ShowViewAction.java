/*
 * Opens a workbench view by id in the active page of its window, usable both as a plain action and
 * as a window action delegate. Each constructor registers the instance in a static map under both
 * its label and its view id, so getAction and getViewLabels see every constructed action, and a
 * later action with the same key replaces the earlier one. Unless labelIsFullName is set, the text
 * is the localized show-label form, and a failed view descriptor lookup disables the action.
 */
package org.welrano.ui.actions;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.welrano.rcp.IDUtilities;
import org.welrano.rcp.Log;
import org.welrano.ui.Activator;
import org.welrano.ui.I18N;
import org.welrano.ui.WorkbenchUtilities;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Shows a view using an action
 *
 */
public class ShowViewAction extends Action implements ActionFactory.IWorkbenchAction, IWorkbenchWindowActionDelegate {

	/**
	 * Keys mix labels and view ids, so getViewLabels returns both kinds.
	 */
	private static final Map<String, ShowViewAction> VIEW_ACTIONS = new HashMap<String, ShowViewAction>();
	final static Log log = Activator.getDefault().log;
	static String ID = IDUtilities.id(ShowViewAction.class);
	private IWorkbenchWindow window;
	private String viewID;
	protected String label;
	IViewPart lastView;

	public ShowViewAction(IWorkbenchWindow window, String viewID, String label) {
		this(window, viewID, label, false);
	}

	public ShowViewAction(IWorkbenchWindow window, String viewID, String label, boolean labelIsFullName) {
		super(labelIsFullName ? label : I18N.SHOW_.value(label));
		this.window = window;
		this.viewID = viewID;
		this.label = label;
		// The action id is the class id, a dot and the label.
		setId(ID + "." + label);
		try {
			// no image is taken from the descriptor of this view
			if (!"com.procedural.cityengine.views.view.cE3D".equals(viewID))
				setImageDescriptor(WorkbenchUtilities.getViewDescriptor(viewID).getImageDescriptor());
			// The tooltip is set only when the descriptor lookup succeeds; on failure the catch
			// disables the action.
			setToolTipText(I18N.SHOWS_THE_label_VIEW.value(label));
		} catch (Exception e) {
			setEnabled(false);
			log.warning(e);
		}
		VIEW_ACTIONS.put(label, this);
		VIEW_ACTIONS.put(viewID, this);
	}

	public static Collection<String> getViewLabels() {
		return VIEW_ACTIONS.keySet();
	}

	public static ShowViewAction getAction(String label) {
		return VIEW_ACTIONS.get(label);
	}

	public void dispose() {
	}

	/**
	 * Runs an action, opening a view.
	 */
	public void run() {
		// SafeRunner hands any exception from showView to handleException, which logs it instead
		// of letting it propagate.
		SafeRunner.run(new ISafeRunnable() {
			@Override
			public void handleException(Throwable t) {
				log.severe("Could nor open" + getLabel(), t);
			}

			@Override
			public void run() throws Exception {
				// Records the opened view; a later failed run leaves the earlier value.
				lastView = getWindow().getActivePage().showView(getViewID());
			}
		});
	}

	// ******************************************
	// ******************************************

	public IWorkbenchWindow getWindow() {
		return window;
	}

	public String getViewID() {
		return viewID;
	}

	public String getLabel() {
		return label;
	}

	public IViewPart getLastOpenedView() {
		return lastView;
	}

	/**
	 * replaces the window given at creation
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	public void run(IAction action) {
		// The delegate entry point ignores the proxy action and opens the view.
		run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
