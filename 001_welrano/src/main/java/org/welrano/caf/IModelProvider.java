package org.welrano.caf;

/**
 * Gives the root model of an adapted object and the parents of its elements.
 */
public interface IModelProvider<M> {

	M getModel();

	Object getParent(Object element);
}
