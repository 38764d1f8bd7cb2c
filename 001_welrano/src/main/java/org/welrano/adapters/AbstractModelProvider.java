/*
 * Wraps one model object that is fixed at construction and answers tree-style queries with
 * defaults: no children, no parent and no image.
 */
package org.welrano.adapters;

import org.welrano.caf.IModelProvider;
import org.welrano.util.ClassUtilities;
import org.eclipse.jface.resource.ImageDescriptor;

public class AbstractModelProvider<M> implements IModelProvider<M> {

	private M model;

	protected AbstractModelProvider(M model) {
		this.model = model;
	}

	/**
	 * @see org.welrano.caf.IModelProvider#getModel()
	 */
	@Override
	public M getModel() {
		return model;
	}

	public Object[] getChildren(Object element) {
		return ClassUtilities.EMPTY_ObjectA;
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	public ImageDescriptor getImageDescriptor(Object element) {
		return null;
	}

	public String getLabel(Object element) {
		// The label is this provider's own toString, not the model's, whatever element is passed.
		return toString();
	}

}
