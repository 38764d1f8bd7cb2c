package org.welrano.util;

/**
 * Boxing and slider ranges.
 */
public final class NumberUtilities {

	private NumberUtilities() {}

	public static Double valueOf(double v) {
		return Double.valueOf(v);
	}

	public static Float valueOf(float v) {
		return Float.valueOf(v);
	}

	/**
	 * The range of a slider: a valid range gives a bounded knob, an invalid one an unbounded wheel.
	 */
	public static class Range {
		public double min;
		public double max;
		public double stepsize;

		/**
		 * An invalid range (a wheel).
		 */
		public Range() {
			this(Double.NaN, Double.NaN);
		}

		public Range(double min, double max) {
			this.min = min;
			this.max = max;
		}

		/**
		 * True for finite bounds with min below max.
		 */
		public boolean isValid() {
			return Double.isFinite(min) && Double.isFinite(max) && min < max;
		}

		/**
		 * The value clamped to [min, max], with snap rounded to the step grid from min; unchanged for an
		 * invalid range.
		 */
		public double snapAndClamp(double value, boolean snap) {
			if (!isValid())
				return value;
			if (snap && stepsize > 0)
				value = min + Math.round((value - min) / stepsize) * stepsize;
			return Math.max(min, Math.min(max, value));
		}
	}
}
