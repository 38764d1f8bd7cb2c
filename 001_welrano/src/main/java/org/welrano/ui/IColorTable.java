/*
 * Reads and writes an SWT foreground color addressed by integer row index.
 */
package org.welrano.ui;

import org.eclipse.swt.graphics.Color;

public interface IColorTable {

  public abstract void setForeground(Color fg, int row);
  public abstract Color getForeground(int row);
  
}
