package org.welrano.caf;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.welrano.rcp.Activator;
import org.welrano.rcp.Log;
import org.welrano.swt.SWTAccessors;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.ui.ComboWrapper;

/**
 * Binds one value of a model to any number of widgets. The model is the source of truth: get() reads
 * it, set() writes it through setModelTo, tells the set callbacks first (undo records the change
 * there), and then pushes the value to every registered item but the one it came from, and to every
 * IUpdater. null stands for an undefined value.
 */
public abstract class AbstractAdapter<T> implements Comparable<AbstractAdapter<T>> {

	protected static final Log log = Activator.getDefault().log;

	private static final List<ISetCallback> SET_CALLBACKS = new CopyOnWriteArrayList<>();

	/** The object that owns the adapted value. */
	public Object domainObject;

	private final List<Registry<?, T>> registries = new ArrayList<>();
	private final List<IUpdater> updaters = new ArrayList<>();
	private String focusText;

	public AbstractAdapter() {}

	/**
	 * Adds the callback (add true) or removes it (add false).
	 */
	public static void addSetCallback(ISetCallback callback, boolean add) {
		if (add)
			SET_CALLBACKS.add(callback);
		else
			SET_CALLBACKS.remove(callback);
	}

	protected abstract T getFromModel();

	/**
	 * Writes the model; by default the value is read-only.
	 */
	protected void setModelTo(T value) {}

	/**
	 * Called after the model was written.
	 */
	protected void propagateChange() {}

	@Override
	public abstract int compareTo(AbstractAdapter<T> other);

	public T get() {
		return getFromModel();
	}

	public void set(T value) {
		set(value, null);
	}

	/**
	 * @param source the widget or object the value comes from
	 */
	public void set(T value, Object source) {
		set(value, source, false);
	}

	/**
	 * Sets the value, also when it equals the current one; with async the widgets follow later on the
	 * SWT thread. The source, when it is a registered item, is not written back to.
	 */
	public void set(T value, Object source, boolean async) {
		for (ISetCallback callback : SET_CALLBACKS)
			callback.set(this, get(), value);
		apply(value, source, async);
		// the source shows its value already; the value is no longer undefined there
		if (value != null && source instanceof Control)
			ControlDecorations.removeNotUniqueDecoration((Control) source);
	}

	private void apply(T value, Object source, boolean async) {
		setModelTo(value);
		propagateChange();
		if (async)
			ExecDomain.SWT.schedule(() -> update(source), Exec.ASYNC);
		else
			update(source);
	}

	/**
	 * Applies the value if it fits the adapter, without telling the set callbacks (undo and redo
	 * replay values this way). A value of another type is ignored.
	 */
	@SuppressWarnings("unchecked")
	public void trySet(Object value) {
		try {
			apply((T) value, null, false);
		} catch (ClassCastException e) {
			// not a value of this adapter
		}
	}

	/**
	 * Pushes the current value to all registered items and IUpdaters.
	 */
	public void update() {
		update(null);
	}

	private void update(Object source) {
		T value = get();
		for (Registry<?, T> registry : new ArrayList<>(registries))
			registry.push(value, source);
		for (IUpdater updater : new ArrayList<>(updaters))
			updater.redraw(this);
	}

	@SafeVarargs
	protected final void extendRegistry(Registry<?, T>... registries) {
		for (Registry<?, T> r : registries)
			if (!this.registries.contains(r))
				this.registries.add(r);
	}

	/**
	 * Applies the text of the event's source. An adapter that reads its values from text declares a
	 * public set(String, Object); else the text is set as the value.
	 */
	@SuppressWarnings("unchecked")
	protected void handleInput(TypedEvent e) {
		Object source = e.getSource();
		String text = source instanceof Control ? SWTAccessors.getText((Control) source) : null;
		if (text == null)
			return;
		focusText = text;
		try {
			Method fromText = getClass().getMethod("set", String.class, Object.class);
			fromText.invoke(this, text, source);
		} catch (NoSuchMethodException ex) {
			set((T) text, source);
		} catch (ReflectiveOperationException ex) {
			log.severe("Input not applied: " + text, ex);
		}
	}

	public void focusGained(FocusEvent e) {
		focusText = e.getSource() instanceof Control ? SWTAccessors.getText((Control) e.getSource()) : null;
	}

	/**
	 * Commits the text when it changed since the focus was gained or since the last commit.
	 */
	public void focusLost(FocusEvent e) {
		String text = e.getSource() instanceof Control ? SWTAccessors.getText((Control) e.getSource()) : null;
		if (text != null && !text.equals(focusText))
			handleInput(e);
	}

	public void register(IUpdater updater) {
		if (!updaters.contains(updater))
			updaters.add(updater);
	}

	public void unregister(IUpdater updater) {
		updaters.remove(updater);
	}

	/**
	 * Enables every registered item: controls, menu items, actions, combos and IEnableables.
	 */
	public void setEnabled(boolean enabled) {
		for (Object item : items()) {
			if (item instanceof Control)
				((Control) item).setEnabled(enabled);
			else if (item instanceof MenuItem)
				((MenuItem) item).setEnabled(enabled);
			else if (item instanceof IAction)
				((IAction) item).setEnabled(enabled);
			else if (item instanceof ComboWrapper)
				((ComboWrapper) item).setEnabled(enabled);
			else if (item instanceof IEnableable)
				((IEnableable) item).setEnabled(enabled);
		}
	}

	/**
	 * Shows every registered control, combo and IVisiblable.
	 */
	public void setVisible(boolean visible) {
		for (Object item : items()) {
			if (item instanceof Control)
				((Control) item).setVisible(visible);
			else if (item instanceof ComboWrapper)
				((ComboWrapper) item).getControl().setVisible(visible);
			else if (item instanceof IVisiblable)
				((IVisiblable) item).setVisible(visible);
		}
	}

	private List<Object> items() {
		List<Object> items = new ArrayList<>();
		for (Registry<?, T> registry : registries)
			for (Object item : registry.getItems())
				if (!(item instanceof Widget && ((Widget) item).isDisposed() || item instanceof ComboWrapper && ((ComboWrapper) item).isDisposed()))
					items.add(item);
		return items;
	}

	/**
	 * Shows the value; null shows "" with the NOT_UNIQUE decoration.
	 */
	protected static void setText(Text text, Object value) {
		String s = value == null ? "" : value.toString();
		if (!text.getText().equals(s))
			text.setText(s);
		decorate(text, value);
	}

	protected static void setText(Combo combo, String value) {
		String s = value == null ? "" : value;
		if (!combo.getText().equals(s))
			combo.setText(s);
		decorate(combo, value);
	}

	protected static void setText(Text text, String update, String value) {
		setText(text, value);
	}

	private static void decorate(Control control, Object value) {
		if (value == null)
			ControlDecorations.setWarningDecoration(control, ControlDecorations.NOT_UNIQUE);
		else
			ControlDecorations.removeNotUniqueDecoration(control);
	}

	/**
	 * Shows the state; null shows a grayed check, and an unselected button of another style.
	 */
	protected static void setState(Button button, Boolean value) {
		boolean undefined = value == null;
		boolean check = (button.getStyle() & SWT.CHECK) != 0;
		if (check && button.getGrayed() != undefined)
			button.setGrayed(undefined);
		boolean selection = undefined ? check : value;
		if (button.getSelection() != selection)
			button.setSelection(selection);
	}

	/**
	 * Shows the value; null leaves the spinner as it is.
	 */
	protected static void setSelection(Spinner spinner, Integer value) {
		if (value != null && spinner.getSelection() != value)
			spinner.setSelection(value);
	}

	/**
	 * The widgets (or other items) that show one adapter's value, in registration order.
	 */
	public static class Registry<W, T> {

		private final Adapter<W, T> adapter;
		private final List<W> items = new ArrayList<>();
		private final List<IAdapterSetter<W, T>> setters = new ArrayList<>();

		public Registry(Adapter<W, T> adapter) {
			this.adapter = adapter;
		}

		public void addItem(AbstractAdapter<T> owner, W item) {
			addItem(owner, item, null);
		}

		/**
		 * Adds the item once and shows it the owner's current value; the setter, when given, writes
		 * values into it instead of the Adapter.
		 */
		public void addItem(AbstractAdapter<T> owner, W item, IAdapterSetter<W, T> setter) {
			int index = items.indexOf(item);
			if (index >= 0) {
				setters.set(index, setter);
			} else {
				index = items.size();
				items.add(item);
				setters.add(setter);
			}
			show(index, owner.get());
		}

		public void removeItem(W item) {
			int index = items.indexOf(item);
			if (index >= 0) {
				items.remove(index);
				setters.remove(index);
				adapter.removed(item);
			}
		}

		public List<W> getItems() {
			return items;
		}

		void push(T value, Object source) {
			for (int i = 0; i < items.size(); i++) {
				W item = items.get(i);
				if (item != source && !(item instanceof Widget && ((Widget) item).isDisposed()))
					show(i, value);
			}
		}

		private void show(int index, T value) {
			IAdapterSetter<W, T> setter = setters.get(index);
			if (setter != null)
				setter.set(items.get(index), value);
			else
				adapter.set(value, items.get(index));
		}
	}

	/**
	 * Writes values into the items of one Registry.
	 */
	public abstract static class Adapter<W, T> {

		/**
		 * Shows the value in the item.
		 */
		protected void set(T value, W item) {}

		/**
		 * The item left the registry.
		 */
		protected void removed(W item) {}
	}
}
