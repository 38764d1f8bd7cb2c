/*
 * A single callback with no arguments, reporting that a value was modified.
 */
package org.welrano.ui;

public interface ICellEditorModifyListener {

    public void valueModified();

}
