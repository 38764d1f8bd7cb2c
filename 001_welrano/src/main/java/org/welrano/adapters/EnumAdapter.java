/*
 * Binds an enum value to combo widgets. The constructor fetches the enum's values() array by
 * reflection, and a selection uses the combo's selection index directly as an index into that
 * array, so combo items must be listed in the same order. Registered combos show the translated
 * constant via I18Ncaf.t, and a dispose listener takes each out of its registry; the registry's
 * removed hook detaches this adapter as a selection listener. Hashing, equality and ordering
 * follow the current enum value. createMultiProxy gives an adapter that keeps its value under a
 * proxy key.
 */
package org.welrano.adapters;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.I18Ncaf;
import org.welrano.caf.IAccessProxy;
import org.welrano.ui.CBCombo;
import org.welrano.ui.ComboWrapper;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;

public abstract class EnumAdapter<E extends Enum<E>> extends AbstractAdapter<E> implements SelectionListener {

	AbstractAdapter.Registry<ComboWrapper, E> comboList = new AbstractAdapter.Registry<ComboWrapper, E>(//
			new AbstractAdapter.Adapter<ComboWrapper, E>() {

				@Override
				public void set(E enumEntry, ComboWrapper wrapper) {
					wrapper.setText(I18Ncaf.t(enumEntry));
				}

				@Override
				public void removed(ComboWrapper wrapper) {
					wrapper.removeSelectionListener(EnumAdapter.this);
				}
			});

	AbstractAdapter.Registry<CBCombo, E> imageComboList = new AbstractAdapter.Registry<CBCombo, E>(//
			new AbstractAdapter.Adapter<CBCombo, E>() {

				@Override
				public void set(E enumEntry, CBCombo wrapper) {
					wrapper.setText(I18Ncaf.t(enumEntry));
				}

				@Override
				public void removed(CBCombo wrapper) {
					wrapper.removeSelectionListener(EnumAdapter.this);
				}
			});

	private E[] values;

	private String[] strings;

	@SuppressWarnings("unchecked")
	protected EnumAdapter(Class<E> clazz) {
		try {
			// values() is static, so invoke needs no target; if the call fails the error is logged
			// and values stays null.
			values = (E[]) clazz.getMethod("values").invoke(null);
		} catch (Exception e) {
			log.severe("Error whiel accesing " + clazz.getName() + " values.", e);
		}

		extendRegistry(comboList, imageComboList);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Routing plain selection here makes it act the same as default selection.
		widgetDefaultSelected(e);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		if (e.getSource() instanceof Combo) {
			set(values[((Combo) e.getSource()).getSelectionIndex()], e.getSource());
		} else if (e.getSource() instanceof CBCombo) {
			set(values[((CBCombo) e.getSource()).getSelectionIndex()], e.getSource());
		}
	}

	public void register(final ComboWrapper item) {

		// Shows the current value before listening, so the combo starts in sync.
		item.setText(I18Ncaf.t(get()));

		item.addSelectionListener(this);

		comboList.addItem(this, item);

		item.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				comboList.removeItem(item);
			}
		});
	}

	public void register(final CBCombo item) {

		item.setText(I18Ncaf.t(get()));

		item.addSelectionListener(this);

		imageComboList.addItem(this, item);

		item.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				imageComboList.removeItem(item);
			}
		});
	}

	@Override
	public int hashCode() {
		return get().hashCode();
	}

	@Override
	public int compareTo(AbstractAdapter<E> o) {
		// Enum.compareTo orders by declaration order, so adapters rank by their constants'
		// positions.
		return get().compareTo(o.get());
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj) {
		try {
			// An object of any other class fails the cast, and the exception is turned into false.
			return obj != null && this.compareTo(((EnumAdapter<E>) obj)) == 0;
		} catch (Exception e) {
			return false;
		}
	}

	public String[] stringValues() {
		// Built on the first call and cached; later calls return the same array.
		if (strings == null) {
			strings = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				strings[i] = values[i].toString();
				I18Ncaf.t(values[i]);
			}
		}
		return strings;
	}

	@SuppressWarnings("unchecked")
	public AbstractAdapter<E> createMultiProxy(final String key, final IAccessProxy proxy) {
		// The enum class is taken from the first constant, so values must hold at least one entry.
		return new EnumAdapter<E>((Class<E>) values[0].getClass()) {

			@Override
			protected E getFromModel() {
				return (E) proxy.getValue(key);
			}

			@Override
			protected void setModelTo(E value) {
				proxy.setValue(key, value);
			}

		};
	}

	@SuppressWarnings("unchecked")
	@Override
	public void trySet(Object value) {
		// A string is matched against each constant's name() and then its toString(), and the
		// first match is set; anything else goes to the cast below, with any failure in set
		// ignored.
		if (value instanceof java.lang.String) {
			for (E entry : values) {
				if (entry.name().equals(value) || entry.toString().equals(value)) {
					set(entry);
					return;
				}
			}
		}
		try {
			set((E) value);
		} catch (Throwable e) {
			// Ignore any setter problem ;-)
		}
	}

}
