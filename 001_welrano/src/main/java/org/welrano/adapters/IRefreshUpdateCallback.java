/*
 * Two callbacks, refresh and update, each given objects, a column and an int key.
 */
package org.welrano.adapters;

public interface IRefreshUpdateCallback {

	void refresh(Object[] aobjs, int col, int key);

	void update(Object[] aobjs, int col, int key);

}
