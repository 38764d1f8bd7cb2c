/*
 * Describes table rows that are double arrays with one column per element: every column gets width
 * 80, type double and the same flags. filterNaNs and setReadOnly only take effect if called before
 * setColumnNames, which reads them.
 */
package org.welrano.adapters;

import java.util.Arrays;
import java.util.List;

import org.welrano.caf.Flags;
import org.welrano.util.NumberUtilities;

public class DoubleArrayRowAdapter extends RowAdapter<double[]> {

	private boolean filterNaNs;
	private boolean readOnly;

	public DoubleArrayRowAdapter() {
		super(null, null, null);
	}

	public void filterNaNs(boolean filterNaNs) {
		this.filterNaNs = filterNaNs;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public void setColumnNames(String[] columnNames) {
		super.setColumnNames(columnNames);

		// One Flags instance is built and shared by every column.
		Flags flags = new Flags(Flags.Flag.FLOAT);
		if (filterNaNs) {
			flags.set(Flags.Flag.NULL_AS_QESTIONMARK);
		}

		if (readOnly) {
			flags.set(Flags.Flag.GUI_READONLY);
		}

		widths = new int[getNumColumns()];
		Arrays.fill(widths, 80);
		types = new Class<?>[getNumColumns()];
		Arrays.fill(types, double.class);
		this.flags = new Flags[getNumColumns()];
		Arrays.fill(this.flags, flags);
	}

	@Override
	public double[] createRow(double[] prototype) {
		// A null prototype gives a row of zeros sized to the column count; otherwise the prototype
		// is cloned, leaving it unchanged.
		return prototype == null ? new double[getNumColumns()] : prototype.clone();
	}

	@Override
	public Object getValue(List<double[]> rows, double[] row, int index) {
		if (filterNaNs) {
			// With filtering, NaN cells are returned as null, matching the NULL_AS_QESTIONMARK
			// flag set for the columns.
			return Double.isNaN(row[index]) ? null : NumberUtilities.valueOf(row[index]);
		}
		return NumberUtilities.valueOf(row[index]);
	}

	@Override
	public void set(List<double[]> rows, double[] row, int index, Object value) {
		Number d = (Number) value;
		row[index] = d.doubleValue();

	}

}
