/*
 * Double-valued NumberAdapter: text is parsed with Double.valueOf, computed doubles are boxed
 * through NumberUtilities.valueOf, and adapters compare by their values. createMultiProxy builds a
 * copy that reads and writes one key on an IAccessProxy.
 */
package org.welrano.adapters;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.IAccessProxy;
import org.welrano.util.NumberUtilities;

/**
 * DoubleAdapter
 */
public abstract class DoubleAdapter extends NumberAdapter<Double> {

	/**
	 * @see org.welrano.adapters.NumberAdapter#fromDouble(double)
	 */
	@Override
	protected Double fromDouble(final double d) {
		return NumberUtilities.valueOf(d);
	}

	/**
	 * @see org.welrano.caf.AbstractAdapter#compareTo(org.welrano.caf.AbstractAdapter)
	 */
	@Override
	public int compareTo(final AbstractAdapter<Double> arg0) {
		// Uses Double's natural order, in which NaN sorts above everything and -0.0 before 0.0. A
		// null value throws.
		return get().compareTo(arg0.get());
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object object) {
		try {
			// A non-DoubleAdapter argument or a null value is caught, and the result is false.
			if (object != null && compareTo((DoubleAdapter) object) == 0) {
				return true;
			}
			return false;
		} catch (final Exception e) {
			return false;
		}
	}

	public AbstractAdapter<Double> createMultiProxy(final String key, final IAccessProxy proxy) {
		return new DoubleAdapter() {

			@Override
			protected Double getFromModel() {
				// The cast throws ClassCastException for any non-Double value; null passes through
				// as null.
				return (Double) proxy.getValue(key);
			}

			@Override
			protected void setModelTo(final Double a) {
				proxy.setValue(key, a);
			}
		};
	}

	/**
	 * @see org.welrano.adapters.NumberAdapter#parse(java.lang.String)
	 */
	@Override
	protected Double parse(final String str) {
		// Surrounding whitespace is accepted, and unparsable text throws NumberFormatException.
		return Double.valueOf(str);
	}
}
