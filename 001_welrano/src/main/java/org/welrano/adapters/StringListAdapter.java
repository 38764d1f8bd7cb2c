/*
 * Binds a list of strings to EditableList widgets. register pushes the adapter's current value
 * into the widget, stores the widget and its setter in a registry created on first use, and makes
 * this adapter the widget's row manager. When the widget is disposed, its row manager is cleared
 * and it is unregistered.
 */
package org.welrano.adapters;

import java.util.List;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.IAdapterSetter;
import org.welrano.ui.EditableList;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

public abstract class StringListAdapter extends ListAdapter<String> {
	private AbstractAdapter.Registry<EditableList, List<String>> editableList;

	public StringListAdapter() {
	}
	
	public void register(final EditableList list) {
		IAdapterSetter<EditableList, List<String>> setter = new IAdapterSetter<EditableList, List<String>>() {
			public void set(EditableList object, List<String> name) {
				list.setItems((String[])name.toArray(new String[name.size()]));
			}

		};
		setter.set(list, get());
		editableList().addItem(this, list, setter);
		list.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				list.setRowManager(null);
				unregister(list);
			}
		});
		list.setRowManager(this);
	}
	
	public void unregister(EditableList list) {
		editableList().removeItem(list);
	}
	
	/**
	 * The registry is created once and handed to extendRegistry at that moment. After that,
	 * register and unregister work on the same instance.
	 */
	private final AbstractAdapter.Registry<EditableList, List<String>> editableList() {
		if (editableList == null) {
			editableList = new AbstractAdapter.Registry<EditableList, List<String>>(new AbstractAdapter.Adapter<EditableList, List<String>>() {
			});
			extendRegistry(editableList);
		}
		return editableList;
	}
	
}
