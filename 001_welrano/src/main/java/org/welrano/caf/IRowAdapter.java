package org.welrano.caf;

import java.util.List;

import org.eclipse.swt.graphics.Font;

/**
 * Presents the rows of a list as table rows with typed columns. Implementations have a public
 * no-argument constructor.
 */
public interface IRowAdapter<RT> {

	Object getValue(List<RT> rows, RT row, int col);

	void set(List<RT> rows, RT row, int col, Object value);

	/**
	 * A new row, like the template if one is given.
	 */
	RT createRow(RT template);

	void setColumnNames(String[] names);

	int getNumColumns();

	/**
	 * The column's flags; callers may change them.
	 */
	Flags getFlags(int col);

	int getWidth(int col, boolean adjustConfig);

	Class<?> getType(int col);

	String getName(int col);

	String getString(List<RT> rows, RT row, int col);

	Font getFont(RT row, int col);

	/**
	 * The cell's tool tip, or null for the column's.
	 */
	String getTooltipText(RT row, int col);

	/**
	 * The preference key of the column's width.
	 */
	String getColumnWidthKey(int col);
}
