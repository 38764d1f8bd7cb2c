/*
 * A length kept in GL units, converted to and from SWT units by the device zoom. At 100 % zoom
 * both are equal, and -1 passes through unscaled in either direction.
 */
package org.welrano.ui.hid;

import org.welrano.util.DPIUtilities;

public class UIScalar
{
	private final float value;
	/**
	 * Read once when the class loads; later changes to the device zoom are not seen.
	 */
	private static final int DEVICE_ZOOM= DPIUtilities.getDeviceZoom();

	private UIScalar(float value) {
		this.value= value;
	}

	public static UIScalar fromGL(float value) {
		return new UIScalar(value);
	}

	public static UIScalar fromSWT(int value) {
		// The GL value comes back from autoScaleUpGL as a whole number.
		return new UIScalar(autoScaleUpGL(value));
	}

	public float getGL() {
		return value;
	}

	public int getSWT() {
		// Example at zoom 150: GL 5 divided by 1.5 is 3.33, which rounds to 3.
		return Math.round(autoScaleDownGL(value));
	}

	@Override
	public String toString() {
		return "SWT: "+getSWT()+"\nGL: "+value;
	}

	private static float getScalingFactor() {
		return DEVICE_ZOOM / 100f;
	}

	static float autoScaleDownGL(float value) {
		// Example at zoom 200: GL 100 becomes SWT 50.
		return DEVICE_ZOOM == 100 || value == -1f ? value : value / UIScalar.getScalingFactor();
	}

	static int autoScaleUpGL(int value) {
		// Example at zoom 150: SWT 3 times 1.5 is 4.5, which Math.round turns into 5.
		return DEVICE_ZOOM == 100 || value == -1 ? value : Math.round(value * UIScalar.getScalingFactor());
	}
}
