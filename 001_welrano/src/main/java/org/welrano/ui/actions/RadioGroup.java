/*
 * Keeps a group of actions mutually exclusive in their checked state and can persist the checked
 * action's id in a preference store under a given key. add checks a new action when its id matches
 * the loaded preference, or the default id while none is loaded; setPrefsStore loads the stored id
 * and rechecks the matching action. Both setChecked variants write the choice back, and
 * runCheckedAction runs the checked action or else the default.
 */
package org.welrano.ui.actions;

import org.welrano.util.ArrayUtilities;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.actions.ActionFactory;

public class RadioGroup {
	private IAction[] radioActions = new IAction[0];
	private IPreferenceStore prefsStore;
	private String prefsName;
	private String selActionId;
	private final String defaultAction;

	public RadioGroup(String defaultAction) {
		this.defaultAction = defaultAction;
	}

	public RadioGroup() {
		this(null);
	}

	public IAction add(IAction radioAction) {
		radioActions = (IAction[]) ArrayUtilities.addIfUnique(radioActions, radioAction);
		radioAction
				.setChecked(radioAction.getId() != null && radioAction.getId().equals(selActionId == null && defaultAction != null ? defaultAction : selActionId));
		return radioAction;
	}

	public void setChecked(IAction checkedAction) {
		for (IAction action : radioActions) {
			// Compares by identity; an action outside the group leaves every member unchecked yet
			// is still stored.
			action.setChecked(checkedAction == action);
		}
		store(checkedAction);
	}

	public void setChecked(String checkedActionId) {
		IAction checkedAction = null;
		for (IAction action : radioActions) {
			if (checkedActionId.equals(action.getId())) {
				action.setChecked(true);
				checkedAction = action;
			} else {
				action.setChecked(false);
			}
		}
		// The id is stored only when some action matched.
		if (checkedAction != null)
			store(checkedAction);
	}

	public void setPrefsStore(IPreferenceStore prefsStore, String prefsName) {
		this.prefsStore = prefsStore;
		this.prefsName = prefsName;
		try {
			// Any failure, such as a null store, is swallowed and leaves the group unchanged.
			selActionId = this.prefsStore.getString(this.prefsName);
			for (IAction action : radioActions) {
				// setChecked also writes the same id back to the store.
				if (selActionId.equals(action.getId())) 
					setChecked(action);
			}
		} catch (Throwable ignore) {
		}
	}

	private void store(IAction action) {
		try {
			// Persists only when a store has been set and the action has an id.
			if (prefsStore != null && action.getId() != null)
				prefsStore.setValue(prefsName, action.getId());
		} catch (Throwable ignore) {
		}
	}

	public void runCheckedAction() {
		for (IAction action : radioActions) {
			if (action.isChecked()) {
				action.run();
				return;
			}
		}
		// Falls back to the default id when no action is checked.
		for (IAction action : radioActions) {
			if (action.getId().equals(defaultAction)) {
				action.run();
				return;
			}
		}
	}
	
	public IAction[] getActions() {
		return radioActions;
	}
	
	public void removeAll() {
		// Workbench actions are disposed before the array is cleared.
		for (IAction action : radioActions) {
			if (action instanceof ActionFactory.IWorkbenchAction) {
				((ActionFactory.IWorkbenchAction)action).dispose();
			}
		}
		radioActions = new IAction[0];
	}
}
