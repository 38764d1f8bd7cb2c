/*
 * Describes table rows that are float arrays with one column per element: each column gets width
 * 80, type float and one shared Flags instance. filterNaNs must be called before setColumnNames to
 * take effect.
 */
package org.welrano.adapters;

import java.util.Arrays;
import java.util.List;

import org.welrano.caf.Flags;
import org.welrano.util.NumberUtilities;

public class FloatArrayRowAdapter extends RowAdapter<float[]> {

	private boolean filterNaNs;

	public FloatArrayRowAdapter() {
		super(null, null, null);
	}

	public void filterNaNs(boolean filterNaNs) {
		this.filterNaNs = filterNaNs;
	}
	
    @Override
    public void setColumnNames(String[] columnNames) {
        super.setColumnNames(columnNames);

        Flags f = new Flags(Flags.Flag.FLOAT);
        if (filterNaNs) {
            f.set(Flags.Flag.NULL_AS_QESTIONMARK);
        }
        
        widths = new int[getNumColumns()];
        Arrays.fill(widths, 80);
        types = new Class<?>[getNumColumns()];
        Arrays.fill(types, float.class);
        this.flags = new Flags[getNumColumns()];
        Arrays.fill(this.flags, f);
    }

    @Override
    public float[] createRow(float[] prototype) {
        // A null prototype gives a zero row sized to the column count; otherwise the prototype is
        // cloned and left unchanged.
        return (float[]) (prototype == null ? new float[getNumColumns()] : prototype.clone());
    }

    @Override
    public Object getValue(List<float[]> rows, float[] row, int index) {
    	if (filterNaNs) {
    		// With filtering, NaN cells become null, which pairs with the NULL_AS_QESTIONMARK flag
    		// on the columns.
    		return Float.isNaN(row[index]) ? null : NumberUtilities.valueOf(row[index]);
    	}
        return NumberUtilities.valueOf(row[index]);
    }

    @Override
    public void set(List<float[]> rows, float[] row, int index, Object value) {
    	Number f = (Number) value;
        // Rounds any Number to float, so wider values lose precision.
        row[index] = f.floatValue();
    }

}
