/*
 * Binds an arbitrary object value to combos wrapped in ComboWrapper, each paired with an
 * IFixedListProvider that supplies its fixed list of choices. Two identity maps lead from the raw
 * control in a selection event to its wrapper, and from the wrapper to its list provider; register
 * fills both and the dispose listener clears both. A model value selects its matching list entry
 * or else appears as free text, while user input becomes the selected list item or, with nothing
 * selected, the typed text. createMultiProxy builds an adapter that reads and writes a keyed value
 * through an IAccessProxy.
 */
package org.welrano.adapters;

import java.util.IdentityHashMap;
import java.util.Map;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.IAccessProxy;
import org.welrano.caf.IAdapterSetter;
import org.welrano.caf.IFixedListProvider;
import org.welrano.ui.ComboWrapper;
import org.welrano.util.ArrayUtilities;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;

public abstract class ObjectAdapter extends AbstractAdapter<Object> implements SelectionListener {

	/**
	 * Selects the value's index in the provider's list.
	 */
	static class SetCombo implements IAdapterSetter<Combo, Object> {
		private IFixedListProvider listProvider;
		
		public SetCombo(IFixedListProvider listProvider) {
			this.listProvider = listProvider;
		}
		
		public void set(Combo combo, Object value) {
			combo.select(ArrayUtilities.firstIndexOf(listProvider.getItems(), value));
		}
	}
	
	// ------------------------------------------------------------------------

	private Registry<ComboWrapper, Object> comboList;

	/**
	 * Keys are compared by identity, so wrappers or controls that are equal() but distinct get
	 * separate entries.
	 */
	private Map<ComboWrapper, IFixedListProvider> listProviders = new IdentityHashMap();
	private Map<Control, ComboWrapper> comboWrappers = new IdentityHashMap();

	// ------------------------------------------------------------------------

	public int compareTo(AbstractAdapter<Object> o) {
		// Every pair of ObjectAdapters compares as equal.
		return 0;
	}

	// ------------------------------------------------------------------------

	public AbstractAdapter<Object> createMultiProxy(final String key, final IAccessProxy proxy) {
		return new ObjectAdapter() {
			@Override
			protected Object getFromModel() {
				return proxy.getValue(key);
			}

			protected void setModelTo(Object object) {
				proxy.setValue(key, object);
			}
		};
	}

	// ------------------------------------------------------------------------

	public void register(final ComboWrapper combo, IFixedListProvider listProvider) {
		// Both maps are filled before the selection listener is added, so a selection event can
		// already find the wrapper and its list.
		comboWrappers.put(combo.getControl(), combo);
		listProviders.put(combo, listProvider);

		combo.addSelectionListener(this);

		comboList().addItem(this, combo);

		combo.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				comboList().removeItem(combo);
				listProviders.remove(combo);
				comboWrappers.remove(combo.getControl());
			}
		});
	}

	// ------------------------------------------------------------------------
	// SelectionListener
	// ------------------------------------------------------------------------

	public void widgetSelected(SelectionEvent e) {
		// The event carries the control, not the wrapper; events from unregistered controls are
		// ignored.
		ComboWrapper combo = comboWrappers.get(e.widget);
		if (combo != null) {
			int selIdx = combo.getSelectionIndex();

			set(selIdx < 0 ? combo.getText() : listProviders.get(combo).getItems()[selIdx], combo);
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}

	// ------------------------------------------------------------------------

	final Registry<ComboWrapper, Object> comboList() {
		if (comboList == null) {
			comboList = new Registry<ComboWrapper, Object>(new Adapter<ComboWrapper, Object>() {
				protected void set(Object object, ComboWrapper item) {
					setComboValue(item, object);
				}

				protected void set(Object object, String text, ComboWrapper item) {
					setComboValue(item, object);
				}

				protected void removed(ComboWrapper item) {
					item.removeSelectionListener(ObjectAdapter.this);
				}
			});
			extendRegistry(comboList);
		}
		return comboList;
	}

	void setComboValue(ComboWrapper combo, Object object) {
		// With the list {A, B, C}, B selects index 1, while X is not found and is written as the
		// text "X"; null is written as an empty string unless it appears in the list.
		int idx = ArrayUtilities.firstIndexOf(listProviders.get(combo).getItems(), object);
		if (idx >= 0) {
			combo.select(idx);
		} else {
			combo.setText(object == null ? "" : object.toString());
		}
	}

}
