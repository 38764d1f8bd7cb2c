/*
 * Declares adding a change with its model, key and update items, and a separate commit step.
 */
package org.welrano.adapters;

import java.util.Collection;

public interface IChangeUnit<M> {

	boolean addChange(ChangeCore.Change change, M model, Object key, Collection<?> updateItems);

	void commitChanges();

}
