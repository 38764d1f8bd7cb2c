/*
 * Event listener receiving the set of objects added and the set removed.
 */
package org.welrano.ui;

import java.util.EventListener;
import java.util.Set;

public interface ISTObjectsChangedListener
    extends EventListener {

  void stObjectsChanged(Set<Object> added, Set<Object> removed);

}
