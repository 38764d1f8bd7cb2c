/*
 * Event listener told of a switch from an old to a new object, each paired with one of four modes.
 */
package org.welrano.ui;

import java.util.EventListener;

public interface IEditObjectsChangedListener
    extends EventListener {
  
  public enum EditObjectMode {
    NONE, INSPECT, LOCALEDITS, VCGA
  }

  void editObjectChanged(Object oldObject, EditObjectMode oldObjectMode, Object newObject, EditObjectMode newObjectMode);
  
}
