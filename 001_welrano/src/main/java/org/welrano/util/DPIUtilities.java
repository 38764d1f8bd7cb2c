package org.welrano.util;

import org.eclipse.swt.internal.DPIUtil;

/**
 * The device zoom in percent (100, 150, 200) and the scaling of cursors.
 */
@SuppressWarnings("restriction")
public final class DPIUtilities {

	private DPIUtilities() {}

	public static int getDeviceZoom() {
		return DPIUtil.getDeviceZoom();
	}

	/**
	 * The zoom at which cursor image data is requested.
	 */
	public static int getDeviceZoomCursor() {
		return getDeviceZoom();
	}

	/**
	 * A hotspot coordinate scaled by the cursor zoom, to match the image data.
	 */
	public static int autoScaleUpCursor(int v) {
		return v * getDeviceZoomCursor() / 100;
	}
}
