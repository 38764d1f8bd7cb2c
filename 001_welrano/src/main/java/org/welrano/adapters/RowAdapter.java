/*
 * A base row adapter that keeps per-column names, default widths, types and flags in parallel
 * arrays indexed by column, and answers column queries from them. Subclasses supply getValue;
 * getString and getLeadValue build on it.
 */
package org.welrano.adapters;

import java.util.List;

import org.welrano.caf.Flags;
import org.welrano.caf.IRowAdapter;
import org.welrano.rcp.preferences.PluginPreferences;
import org.welrano.ui.Activator;
import org.eclipse.swt.graphics.Font;

public abstract class RowAdapter<RT> implements IRowAdapter<RT> {

	protected String[] names;
	protected int[] widths;
	protected Class<?>[] types;
	protected Flags[] flags;

	protected RowAdapter(String[] names, int[] widths, Class<?>[] types, Flags[] flags) {
		this(widths, types, flags);
		setColumnNames(names);
	}
	
	protected RowAdapter(int[] widths, Class<?>[] types, Flags[] flags) {
		this.widths = widths;
		this.types = types;
		this.flags = flags;
	}

	public String getColumnWidthKey(int i) {
		StringBuilder key = new StringBuilder();
		// Key per concrete class and column, e.g.
		// "col_width.org.welrano.adapters.RGBListRowAdapter.0".
		key.append("col_width.").append(this.getClass().getName()).append(".").append(i);
		return key.toString();
	}
	
	public void setColumnNames(String[] names) {
		this.names = names;
	}

	/**
	 * Counts columns by names, so the column names must be set before this is called.
	 */
	public int getNumColumns() {
		return names.length;
	}

	/**
	 * With adjustConfig set, a width stored in preferences under getColumnWidthKey replaces the
	 * default, but only when it is at least 4: a stored 2 falls back to widths[i].
	 */
	public int getWidth(int i, boolean adjustConfig) {
		if (adjustConfig) {
			int config = PluginPreferences.get(Activator.getDefault()).getInt(getColumnWidthKey(i));
			return (config < 4) ? widths[i] : config;
		} else {
			return widths[i];
		}
	}

	public String getName(int i) {
		return names[i];
	}

	public Object getLeadValue(List<RT> list, RT row, int col) {
		return getValue(list, row, col);
	}

	public Class<?> getType(int i) {
		return types[i];
	}

	public Flags getFlags(int i) {
		return flags[i];
	}

	public Font getFont(RT row, int col) {
		return null;
	}

	public String getTooltipText(RT row, int col) {
		return null;
	}
	
	public String getRefFile() {
		return null;
	}

	/**
	 * A null cell value gives null rather than the string "null".
	 */
	public String getString(List<RT> list, RT row, int col) {
		Object o = getValue(list, row, col);
		return o == null ? null : o.toString();
	}
}
