/*
 * Single-column row adapter for lists of strings. Each row is its own cell value, and a null row
 * is created as the empty string. Editing replaces the list entry equal to the edited row, in
 * string form.
 */
package org.welrano.adapters;

import java.util.List;

import org.welrano.caf.Flags;
import org.welrano.util.ClassUtilities;

public class StringListRowAdapter extends RowAdapter<String> {

	public StringListRowAdapter() {
		super(new int[]{150}, new Class[]{ClassUtilities.CLS_String}, new Flags[]{new Flags()});
	}

	@Override
	public String createRow(String row) {
		return (row==null?"":row);
	}

	@Override
	public Object getValue(List<String> lmv, String row, int col) {
		return row;
	}

	@Override
	public void set(List<String> lmv, String row, int col, Object value) {
		// indexOf finds the first equal entry, so with duplicate strings the earliest copy is the
		// one replaced.
		int index = lmv.indexOf(row);
		lmv.set(index, value.toString());
		
	}

}
