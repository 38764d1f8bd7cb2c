/*
 * Builds a preference page that shows each preference resetter registered under the "resetPrefs"
 * extension point as a checkbox. Checkboxes are grouped by each resetter's translated "group"
 * property, and the checked ones are reset when the reset button is pressed. The checkbox list,
 * the tri-state check-all box and the reset flag are instance state shared by the listeners
 * created in createContents. After a reset, the page tries to re-run the protected initialize
 * method of each field-editor page in the surrounding dialog so they show the new values. Pressing
 * OK while the page is visible and no reset has been done shows an information dialog.
 */
package org.welrano.ui.preferences;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welrano.caf.I18Ncaf;
import org.welrano.rcp.ExtensionRegistry;
import org.welrano.ui.Activator;
import org.welrano.ui.DefaultSelectionListener;
import org.welrano.ui.I18N;
import org.welrano.ui.Managed;
import org.welrano.ui.SWTUtilities;
import org.welrano.ui.WorkbenchUtilities;
import org.welrano.util.ClassUtilities;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/** Reset preferences */
public class ResetPrefPage extends PreferencePage implements IWorkbenchPreferencePage
{
	/** Registered preference resetters */
	static ExtensionRegistry<IPreferenceResetter> RESETTERS;

	/** Check / uncheck all UI element */
	final Managed<Button> checkAllUI = new Managed<>();

	/** Reset UI element */
	final Managed<Button> resetUI = new Managed<>();

	/** Checkboxes */
	final List<Button> buttons = new ArrayList<>();

	/** Indicate if reset applied or not */
	final AtomicBoolean resetClicked = new AtomicBoolean();

	/**
	 * Creates the registry lazily; the static field is then reused by every later page instance.
	 */
	private static void initResetters()
	{
		if (RESETTERS == null)
			RESETTERS = new ExtensionRegistry<>(Activator.ID, "resetPrefs");
	}

	/** Reset preferences */
	public ResetPrefPage()
	{
		// Suppresses the standard Restore Defaults and Apply buttons, so resetting happens only
		// through the page's own button.
		noDefaultAndApplyButton();
		initResetters();
	}

	/**
	 * Create contents
	 * 
	 * @param parent
	 *            parent
	 * @return contents
	 */
	@Override
	protected Control createContents(Composite parent)
	{
		Composite contents = new Composite(parent, SWT.NONE);
		contents.setLayout(new GridLayout(2, true));

		// Create groups
		Map<String, IPreferenceResetter> registry = RESETTERS.getRegistry();
		// A TreeMap keeps the groups sorted by their translated names, so the group boxes are
		// created in that order.
		Map<String, List<String>> groups = new TreeMap<>();
		for (String resetterId : registry.keySet())
		{
			String group = I18Ncaf.t(RESETTERS.getProperty(resetterId, "group", ""));
			List<String> list = groups.computeIfAbsent(group, key -> new LinkedList<>());
			list.add(resetterId);
		}
		for (String group : groups.keySet())
		{
			Group gr = new Group(contents, SWT.NONE);
			gr.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));
			// Keys longer than two characters that start with a digit are shown with everything up
			// to the first '@' removed, so "10@General" is titled "General" while the prefix still
			// orders it. With no '@', indexOf gives -1, plus 1 is 0, and the whole key is shown.
			gr.setLayout(new FillLayout(SWT.VERTICAL));
			// remove uid@
			if (group.length() > 2 && Character.isDigit(group.charAt(0)))
				gr.setText(group.substring(group.indexOf('@') + 1));
			else
				gr.setText(group);

			for (String resetterId : groups.get(group))
			{
				Managed<Button> button = new Managed<>(new Button(gr, SWT.CHECK));
				button.get().setText(RESETTERS.getProperty(resetterId, "name", "?"));
				button.get().setSelection(true);
				// Storing the resetter in the button's data lets the reset listener reach it later
				// without a separate lookup.
				button.get().setData(registry.get(resetterId));
				button.addSelectionListener(new DefaultSelectionListener()
				{
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						// Recomputes the check-all box from every checkbox at click time. All
						// checked makes it checked, none checked clears it, and a mix shows it
						// checked and grayed as an indeterminate state.
						boolean checked = true;
						boolean unchecked = true;
						for (Button button : buttons)
						{
							if (button.getSelection())
								unchecked = false;
							else
								checked = false;
						}
						if (checked)
						{
							checkAllUI.get().setSelection(true);
							checkAllUI.get().setGrayed(false);
						}
						else if (unchecked)
						{
							checkAllUI.get().setSelection(false);
							checkAllUI.get().setGrayed(false);
						}
						else
						{
							checkAllUI.get().setSelection(true);
							checkAllUI.get().setGrayed(true);
						}
					}
				});
				buttons.add(button.get());
			}
		}

		// check UI
		checkAllUI.set(new Button(contents, SWT.CHECK));
		checkAllUI.get().setText(I18N.CHECK_UNCHECK_ALL.value());
		checkAllUI.get().setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT, false, true, 2, 1));
		checkAllUI.get().setSelection(true);
		checkAllUI.addSelectionListener(new DefaultSelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Clearing the grayed state first makes the box a plain two-state box again before
				// its selection is copied to every checkbox.
				checkAllUI.get().setGrayed(false);
				for (Button button : buttons)
					button.setSelection(checkAllUI.get().getSelection());
			}
		});

		// reset / apply UI
		resetUI.set(new Button(contents, SWT.NONE));
		resetUI.get().setText(I18N.RESET_AND_APPLY.value());
		resetUI.get().setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, true));
		resetUI.addSelectionListener(new DefaultSelectionListener()
		{
			@SuppressWarnings("unchecked")
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Checked resetters run in the order they were added, and pending display events
				// are processed after each one.
				for (Button button : buttons)
					if (button.getSelection())
					{
						((IPreferenceResetter) button.getData()).resetPreferences();
						SWTUtilities.processPendingEvents(button.getDisplay());
					}
				// Try refresh
				resetClicked.set(true);
				// The flag set just above keeps performOk from showing its reminder even if this
				// refresh fails.
				IPreferencePageContainer c = ResetPrefPage.this.getContainer();
				if (c instanceof PreferenceDialog)
				{
					try
					{
						// Walks the dialog's pages in pre-order, with 0 being the constant named
						// in the trailing note. It reflectively calls the protected initialize on
						// each field-editor page so its editors reload from the store. A node
						// whose page is null fails instanceof and is skipped, and any exception is
						// swallowed, leaving the remaining pages unrefreshed.
						List<IPreferenceNode> nodes = ((PreferenceDialog) c).getPreferenceManager().getElements(0); // PreferenceManager.PRE_ORDER
						for (Object node : nodes)
						{
							IPreferencePage node2 = ((IPreferenceNode) node).getPage();
							if (node2 instanceof FieldEditorPreferencePage)
								ClassUtilities.getMethod(FieldEditorPreferencePage.class, "initialize") // protected
										.invoke(node2);
						}
					}
					catch (Throwable t)
					{
						// ignore
					}
				}
			}
		});
		contents.addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				// Emptying the list on disposal drops the disposed checkboxes, so a later
				// createContents starts from a fresh list.
				buttons.clear();
			}
		});
		return contents;
	}

	@Override
	public void init(IWorkbench workbench)
	{
		// ignore
	}

	@Override
	public boolean performOk()
	{
		// The reminder appears only when the page is visible and reset was never pressed; OK then
		// proceeds normally in either case.
		if (getControl().isVisible() && !resetClicked.get())
			MessageDialog.openInformation(WorkbenchUtilities.getActiveShell(true), I18N.RESET_PREFERENCES.value(),
					I18N.IN_ORDER_TO_RESET_AND_APPLY_PREFERENCES_YOU_NEED_TO_CLICK_ON_resetUI_get_getText
							.value(resetUI.get().getText()));
		return super.performOk();
	}
}
