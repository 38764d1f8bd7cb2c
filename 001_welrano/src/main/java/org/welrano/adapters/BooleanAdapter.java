/*
 * Keeps SWT buttons, menu items, Combos, CBCombos and JFace actions in step with one Boolean
 * value, where null stands for undefined. Each kind of widget has its own Registry, whose Adapter
 * writes a value into that widget and detaches this listener when the widget is removed. User
 * input comes back through widgetSelected or propertyChange, which call set with the source
 * widget. Subclasses supply getFromModel and setModelTo, and createMultiProxy shows both routed
 * through an IAccessProxy key.
 */
package org.welrano.adapters;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.I18Ncaf;
import org.welrano.caf.IAccessProxy;
import org.welrano.ui.CBCombo;
import org.welrano.ui.CBTableColumn;
import org.welrano.util.ClassUtilities;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Boolean AbstractAdapter that may represent a undefined value by null.
 */
public abstract class BooleanAdapter extends AbstractAdapter<Boolean> implements SelectionListener, IPropertyChangeListener {

	/**
	 * Button values go through setState. On removal, this adapter's selection listener comes off
	 * the button, so a removed button no longer writes back.
	 */
	final Registry<Button, Boolean> buttonList = new Registry<Button, Boolean>(new Adapter<Button, Boolean>() {

		@Override
		public void set(final Boolean value, final Button c) {
			setState(c, value);
		}

		@Override
		public void removed(final Button c) {
			c.removeSelectionListener(BooleanAdapter.this);
		}
	});
	final Registry<IAction, Boolean> actionList = new Registry<IAction, Boolean>(new Adapter<IAction, Boolean>() {

		@Override
		public void set(final Boolean value, final IAction c) {
			// Only Boolean.TRUE checks the action; false and null both show as unchecked, so an
			// action cannot show the undefined state.
			c.setChecked(Boolean.TRUE.equals(value));
		}

		@Override
		public void removed(final IAction c) {
			c.removePropertyChangeListener(BooleanAdapter.this);
		}
	});

	final Registry<MenuItem, Boolean> menuItemList = new Registry<MenuItem, Boolean>(new Adapter<MenuItem, Boolean>() {

		@Override
		public void set(final Boolean value, final MenuItem c) {
			// As with actions, a null value shows as an unselected menu item.
			c.setSelection(Boolean.TRUE.equals(value));
		}

		@Override
		public void removed(final MenuItem c) {
			c.removeSelectionListener(BooleanAdapter.this);
		}
	});

	final Registry<org.eclipse.swt.widgets.Combo, Boolean> comboItemList = new Registry<Combo, Boolean>(
			new AbstractAdapter.Adapter<Combo, Boolean>() {

				@Override
				public void set(final Boolean value, final Combo c) {
					setComboValue(value, c);
				}

				@Override
				public void removed(final Combo c) {
					c.removeSelectionListener(BooleanAdapter.this);
				}
			});

	final Registry<CBCombo, Boolean> cbComboItemList = new Registry<CBCombo, Boolean>(
			new AbstractAdapter.Adapter<CBCombo, Boolean>() {

				@Override
				public void set(final Boolean value, final CBCombo c) {
					setComboValue(value, c);
				}

				@Override
				public void removed(final CBCombo c) {
					c.removeSelectionListener(BooleanAdapter.this);
				}
			});

	/**
	 * Shows null as a "?" entry. Any existing "?" is removed first, then the entry for the value
	 * is added if it is missing, and it is selected. For example, null removes "?", re-adds it at
	 * the front and selects it; true removes "?" and selects the true label that register already
	 * added.
	 */
	private static final void setComboValue(final Boolean value, final Composite comp) {

		boolean valuable = false;

		// The loop does not stop at the first match; it only records whether a "?" item is
		// present.
		for (final String s : getItems(comp)) {
			if (s.equals("?")) {
				valuable = true;
			}
		}

		if (valuable) {
			remove(comp, "?");
		}

		String comboString = "?";
		if (value != null) {
			// A non-null value is mapped to its display text through the same BOOLEAN_LABELS table
			// that widgetSelected reads back.
			comboString = CBTableColumn.BOOLEAN_LABELS.get(value);
		}
		boolean exists = false;
		for (final String s : getItems(comp)) {
			if (s.equals(comboString)) {
				exists = true;
			}
		}
		if (!exists) {
			addItemInCombo(comp, comboString);
		}
		setText(comp, comboString);
	}

	private static void remove(final Composite comp, final String str) {
		// Composites other than Combo or CBCombo are left untouched by these helpers.
		if (comp instanceof org.eclipse.swt.widgets.Combo) {
			((org.eclipse.swt.widgets.Combo) comp).remove(str);
		} else if (comp instanceof CBCombo) {
			((CBCombo) comp).remove(str);
		}
	}

	private static final void setText(final Composite comp, final String comboString) {
		if (comp instanceof org.eclipse.swt.widgets.Combo) {
			((org.eclipse.swt.widgets.Combo) comp).setText(comboString);
		} else if (comp instanceof CBCombo) {
			((CBCombo) comp).setText(comboString);
		}
	}

	private static final void addItemInCombo(final Composite comp, final String str) {
		// The new entry goes first, in translated form, followed by the existing items, and the
		// whole item list is replaced in one call.
		final ArrayList<String> list = new ArrayList<String>();
		list.add(I18Ncaf.t(str));
		for (final String s : getItems(comp)) {
			list.add(s);
		}

		if (comp instanceof org.eclipse.swt.widgets.Combo) {
			((org.eclipse.swt.widgets.Combo) comp).setItems(list.toArray(new String[list.size()]));
		} else if (comp instanceof CBCombo) {
			((CBCombo) comp).setItems(list.toArray(new String[list.size()]));
		}

	}

	private static final String[] getItems(final Composite comp) {
		if (comp instanceof org.eclipse.swt.widgets.Combo) {
			return ((org.eclipse.swt.widgets.Combo) comp).getItems();
		} else if (comp instanceof CBCombo) {
			return ((CBCombo) comp).getItems();
		}
		// Other composites count as having no items, so the scans in setComboValue find nothing.
		return ClassUtilities.EMPTY_StringA;
	}

	protected BooleanAdapter() {
		super();
		// Hands all five registries to the base class so that it knows about every widget kind
		// this adapter can drive.
		extendRegistry(buttonList, actionList, menuItemList, comboItemList, cbComboItemList);
	}

	/**
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		set(((IAction) event.getSource()).isChecked(), event.getSource());
	}

	/**
	 * The action starts checked only when the current value is TRUE. Actions get no dispose hook
	 * here, so the owner must call unregister(IAction) itself.
	 */
	public void register(final IAction action) {
		action.setChecked(Boolean.TRUE.equals(get()));
		action.addPropertyChangeListener(this);
		actionList.addItem(this, action);
	}

	public void unregister(final IAction action) {
		actionList.removeItem(action);
	}

	/**
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetDefaultSelected(final SelectionEvent e) {
		// A default selection, such as Enter in a combo, is treated like a plain selection.
		widgetSelected(e);
	}

	/**
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(final SelectionEvent e) {
		// Buttons and menu items report their selection directly. Combo text is mapped back
		// through BOOLEAN_LABELS, and text that matches no label, such as "?", calls no set and
		// leaves the value unchanged.
		if (e.getSource() instanceof Button) {
			set(((Button) e.getSource()).getSelection(), e.getSource());
		} else if (e.getSource() instanceof MenuItem) {
			set(((MenuItem) e.getSource()).getSelection(), e.getSource());
		} else if (e.getSource() instanceof org.eclipse.swt.widgets.Combo) {
			// For example, if the text equals the label stored for false, set(false, combo) runs
			// and the loop stops.
			for (final Map.Entry<Boolean, String> entry : CBTableColumn.BOOLEAN_LABELS.entrySet()) {
				if (entry.getValue().equals(((org.eclipse.swt.widgets.Combo) e.getSource()).getText())) {
					set(entry.getKey(), e.getSource());
					break;
				}
			}
		} else if (e.getSource() instanceof CBCombo) {
			for (final Map.Entry<Boolean, String> entry : CBTableColumn.BOOLEAN_LABELS.entrySet()) {
				if (entry.getValue().equals(((CBCombo) e.getSource()).getText())) {
					set(entry.getKey(), e.getSource());
					break;
				}
			}
		}
	}

	/**
	 * The button is brought to the current value before the listener is attached. Disposing the
	 * button unregisters it automatically.
	 */
	public void register(final Button item) {
		setState(item, get());
		item.addSelectionListener(this);
		buttonList.addItem(this, item);
		item.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(final DisposeEvent e) {
				unregister(item);
			}
		});
	}

	public void unregister(final Button item) {
		buttonList.removeItem(item);
	}

	public void register(final MenuItem item) {
		// The menu item is checked only for TRUE, in the same way as actions.
		item.setSelection(Boolean.TRUE.equals(get()));
		item.addSelectionListener(this);
		menuItemList.addItem(this, item);
		item.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(final DisposeEvent e) {
				unregister(item);
			}
		});
	}

	public void unregister(final MenuItem item) {
		menuItemList.removeItem(item);
	}

	public void register(final org.eclipse.swt.widgets.Combo combo) {
		// Only the true and false labels are added here. The "?" item appears only when
		// setComboValue pushes a null value, and no current value is selected at registration.
		combo.add(CBTableColumn.BOOLEAN_LABELS.get(true));
		combo.add(CBTableColumn.BOOLEAN_LABELS.get(false));
		combo.addSelectionListener(this);
		comboItemList.addItem(this, combo);
		combo.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(final DisposeEvent e) {
				unregister(combo);
			}
		});
	}

	public void unregister(final org.eclipse.swt.widgets.Combo combo) {
		comboItemList.removeItem(combo);
	}

	/**
	 * Mirrors the plain Combo registration for the CBCombo type.
	 */
	public void register(final CBCombo combo) {
		combo.add(CBTableColumn.BOOLEAN_LABELS.get(true));
		combo.add(CBTableColumn.BOOLEAN_LABELS.get(false));
		combo.addSelectionListener(this);
		cbComboItemList.addItem(this, combo);
		combo.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(final DisposeEvent e) {
				unregister(combo);
			}
		});
	}

	public void unregister(final CBCombo combo) {
		cbComboItemList.removeItem(combo);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash comes from the current value, and a null value hashes to 0.
		return Objects.hashCode(get());
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object object) {
		try {
			// A non-BooleanAdapter argument fails the cast, and a null value on either side makes
			// compareTo throw. Both cases land in the catch and return false.
			if (object != null && compareTo((BooleanAdapter) object) == 0) {
				return true;
			}
			return false;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * @see org.welrano.caf.AbstractAdapter#compareTo(org.welrano.caf.AbstractAdapter)
	 */
	@Override
	public int compareTo(final AbstractAdapter<Boolean> arg0) {
		// Uses Boolean's natural order, false before true. A null on either side throws
		// NullPointerException.
		return get().compareTo(arg0.get());
	}

	public AbstractAdapter<Boolean> createMultiProxy(final String key, final IAccessProxy proxy) {
		return new BooleanAdapter() {

			@Override
			protected Boolean getFromModel() {
				// Any value from the proxy that is not a Boolean, including null, is read as
				// undefined (null) rather than failing.
				final Object b = proxy.getValue(key);
				if (b instanceof Boolean) {
					return (Boolean) b;
				}
				return null;
			}

			@Override
			protected void setModelTo(final Boolean b) {
				proxy.setValue(key, b);
			}
		};
	}

}
