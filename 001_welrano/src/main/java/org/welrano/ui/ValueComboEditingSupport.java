/*
 * Adds no behavior of its own to TableEditSupport.
 */
package org.welrano.ui;

import org.eclipse.jface.viewers.ColumnViewer;

public class ValueComboEditingSupport<RT, CT> extends TableEditSupport<RT, CT> {
  public ValueComboEditingSupport(ColumnViewer viewer, int idx, CBTableColumn<RT, CT> column) {
    super(viewer, idx, column);
  }


}
