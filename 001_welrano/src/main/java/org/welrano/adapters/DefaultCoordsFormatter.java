/*
 * Formats coordinates without any transformation: each number goes through a fixed-precision
 * decimal format, the axes are X/Y/Z in a right-handed Y-up orientation, and one unit is one
 * metre. The Type and unit arguments have no effect on the output.
 */
package org.welrano.adapters;

import org.welrano.ui.I18N;
import org.welrano.util.TextUtilities;

public class DefaultCoordsFormatter implements ICoordsFormatter {

	public static final String DEFAULT_ID = "world";

	public static final String[] LABELS = { "X", "Y", "Z" };

	@Override
	public int compareTo(final ICoordsFormatter o) {
		// Always returns 0, so this formatter ties with every other formatter when sorted.
		return 0;
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality stays identity-based, and hashCode matches it.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		return getLabel();
	}

	/**
	 * @see org.welrano.adapters.ICoordsFormatter#format(org.welrano.adapters.ICoordsFormatter.Type,
	 *      double, int)
	 */
	@Override
	public String format(final Type type, final double value, final int precision) {
		// The type is ignored; only the precision chooses the decimal format.
		return TextUtilities.decimalFormatFix(precision).format(value);
	}

	@Override
	public String format(final Type type, final double value, final int precision, final int u) {
		return format(type, value, precision);
	}

	/**
	 * @see org.welrano.adapters.ICoordsFormatter#format(java.lang.String,
	 *      org.welrano.adapters.ICoordsFormatter.Type, double, double,
	 *      double, int)
	 */
	@Override
	public String format(final String formatString, final Type t, final double d1, final double d2,
			final double d3, final int precision) {
		// The format string gets two arguments: the formatted d1 and d2 joined by a space, then
		// the formatted d3. For example, "(%s; %s)" gives "(a b; c)", where a, b and c are the
		// formatted values.
		return String.format(formatString,
				TextUtilities.decimalFormatFix(precision).format(d1) + ' '
						+ TextUtilities.decimalFormatFix(precision).format(d2),
						TextUtilities.decimalFormatFix(precision).format(d3));
	}

	/**
	 * @see org.welrano.adapters.ICoordsFormatter#getOrientation()
	 */
	@Override
	public Orientation getOrientation() {
		return Orientation.RIGHT_HAND_YUP;
	}

	/**
	 * @see org.welrano.adapters.ICoordsFormatter#getAxesLabels()
	 */
	@Override
	public String[] getAxesLabels() {
		return LABELS;
	}

	/**
	 * @see org.welrano.adapters.ICoordsFormatter#getToMeter()
	 */
	@Override
	public double getToMeter() {
		// A factor of 1 means coordinates are already in metres.
		return 1;
	}

	/**
	 * @see org.welrano.adapters.ICoordsFormatter#getId()
	 */
	@Override
	public String getId() {
		return DEFAULT_ID;
	}

	/**
	 * @see org.welrano.adapters.ICoordsFormatter#getLabel()
	 */
	@Override
	public String getLabel() {
		return I18N.IDENTITY.value();
	}

	/**
	 * @see org.welrano.adapters.ICoordsFormatter#getGridSizeLabel()
	 */
	@Override
	public String getGridSizeLabel() {
		return I18N.GRID_SIZE.value();
	}
}
