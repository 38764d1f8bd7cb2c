package org.welrano.math;

/**
 * Clamping and linear mapping. The argument order is clamp(min, max, value).
 */
public final class MathUtilities {

	private MathUtilities() {}

	public static int clamp(int min, int max, int v) {
		return Math.max(min, Math.min(max, v));
	}

	public static float clamp(float min, float max, float v) {
		return Math.max(min, Math.min(max, v));
	}

	public static float clamp01(float v) {
		return clamp(0f, 1f, v);
	}

	/**
	 * Linear interpolation of v from [inMin, inMax] to [outMin, outMax], not clamped.
	 */
	public static double map(double inMin, double inMax, double outMin, double outMax, double v) {
		return outMin + (v - inMin) * (outMax - outMin) / (inMax - inMin);
	}

	/**
	 * As map, rounded to an int.
	 */
	public static int map(double inMin, double inMax, int outMin, int outMax, double v) {
		return (int) Math.round(map(inMin, inMax, (double) outMin, (double) outMax, v));
	}

	/**
	 * floor(log10(|v|)): 123 gives 2, 0.00001 gives -5.
	 */
	public static double orderOfMagnitude(double v) {
		return Math.floor(Math.log10(Math.abs(v)));
	}
}
