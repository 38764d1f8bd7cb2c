/*
 * A single-column row adapter for a list of RGB values, where each row is itself the cell value.
 */
package org.welrano.adapters;

import java.util.List;

import org.welrano.caf.Flags;
import org.eclipse.swt.graphics.RGB;

public class RGBListRowAdapter extends RowAdapter<RGB> {

	public RGBListRowAdapter() {
		super(new int[] {40}, new Class[] {RGB.class}, new Flags[] {new Flags()});
	}

	@Override
	public RGB createRow(RGB value) {
		// Rows are copies, so editing a row leaves the source colour alone; a null value starts
		// the row as white.
		if (value == null) {
			return new RGB(255,255,255);
		} else {
			return new RGB(value.red,value.green, value.blue);
		}
	}

	@Override
	public Object getValue(List<RGB> list, RGB row, int col) {
		return row;
	}

	@Override
	public void set(List<RGB> list, RGB row, int col, Object value) {
		// Replaces the first element that equals row, as found by indexOf.
		list.set(list.indexOf(row),(RGB) value);		
	}

}
