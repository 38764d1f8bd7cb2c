package org.welrano.ui;

/**
 * Callback for TableEditors that add, dup or remove rows.
 * Used for global editors that are 'reaching down' into the editors add/dup/remove the rows.
 *
 * @param <RT> type that is used for one row of the Table
 */
public interface IRowManager<RT> {
  
  /**
   * Returns a row value and takes a stacking offset. dupRow and editRow address rows by index.
   */
  public RT addRow(RT contentAfterAdding, int stackingOffset);
  
  public RT dupRow(int index);
  
  public void removeRow(int index);

  public int indexOf(Object element);
  
  public String getRowLabel();
  
  public RT editRow(int index); // For special cases: allows editing the name of the index entry.
}
