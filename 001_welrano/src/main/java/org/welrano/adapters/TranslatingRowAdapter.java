/*
 * Wraps a RowAdapter and passes its user-visible text through I18Ncaf, forwarding every other call
 * unchanged. Column names and tooltips are translated when they are not null. For a column whose
 * flags contain FIXED_LIST, three things change: values read from the delegate are translated, the
 * list of choices is replaced by a translated copy, and values written back go through I18Ncaf.ti
 * before reaching the delegate.
 */
package org.welrano.adapters;

import java.util.List;

import org.welrano.caf.Flags;
import org.welrano.caf.I18Ncaf;
import org.welrano.caf.IRowAdapter;
import org.eclipse.swt.graphics.Font;

public final class TranslatingRowAdapter<RT> implements IRowAdapter<RT> {

	private final RowAdapter<RT> delegate;

	public TranslatingRowAdapter(RowAdapter<RT> delegate) {
		this.delegate = delegate;
	}

	
	/**
	 * Only FIXED_LIST columns are touched here, so free-text values reach the table exactly as the
	 * delegate returns them.
	 */
	private Object translateListValue(int col, Object value) {
		if (value!=null && delegate.getFlags(col).contains(Flags.Flag.FIXED_LIST))
			return I18Ncaf.t(value);
		return value;
	}
	
	private String translate(String string) {
		return (string==null?null:I18Ncaf.t(string));
	}
	
	public String getName(int col) {
		return translate(delegate.getName(col));
	}

	public String getTooltipText(RT row, int col) {
		return translate(delegate.getTooltipText(row, col));
	}
	public Flags getFlags(int col) {
		Flags flags = delegate.getFlags(col);
		if (flags.contains(Flags.Flag.FIXED_LIST)) {
			String[] items = I18Ncaf.ta(flags.get(Flags.Flag.FIXED_LIST));
			// The translated items are written into a new Flags built from the delegate's flags,
			// not into the object the delegate returned.
			flags = new Flags(flags);
			flags.set(Flags.Flag.FIXED_LIST, items);
		}
		return flags;
	}
	public Object getLeadValue(List<RT> lmv, RT row, int col) {
		return translateListValue(col, delegate.getLeadValue(lmv, row, col));
	}


	public Object getValue(List<RT> lmv, RT row, int col) {
		return translateListValue(col, delegate.getValue(lmv, row, col));
	}


	public String getString(List<RT> lmv, RT row, int col) {
		return (String) translateListValue(col, delegate.getString(lmv, row, col));
	}

	public void set(List<RT> lmv, RT row, int col, Object value) {
		Flags flags = delegate.getFlags(col);
		if ( flags.contains(Flags.Flag.FIXED_LIST) ) {
			// Editing a fixed-list column hands in the displayed choice. It is mapped with
			// I18Ncaf.ti before storage, and the cast assumes such columns are edited with
			// strings.
			value = I18Ncaf.ti((String)value);
		}
		delegate.set(lmv, row, col, value);
	}


	public void setColumnNames(String[] columns) {
		delegate.setColumnNames(columns);
	}


	public int getNumColumns() {
		return delegate.getNumColumns();
	}


	public String getColumnWidthKey(int col) {
		return delegate.getColumnWidthKey(col);
	}


	public Font getFont(RT row, int col) {
		return delegate.getFont(row, col);
	}


	public RT createRow(RT row) {
		return delegate.createRow(row);
	}


	public int getWidth(int col, boolean header) {
		return delegate.getWidth(col, header);
	}


	public Class<?> getType(int col) {
		return delegate.getType(col);
	}


	public String getRefFile() {
		return delegate.getRefFile();
	}

	
}
