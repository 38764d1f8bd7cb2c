/*
 * Immutable pair of a screen position and a depth value z.
 */
package org.welrano.ui.hid;

public class UIProjection
{
	private final UIVector screenPos;
	private final float z;

	public UIProjection(final UIVector screenPos, final float z) {
		this.screenPos= screenPos;
		this.z= z;
	}

	public UIVector getScreenPos() {
		return this.screenPos;
	}

	public float getZ() {
		return this.z;
	}

}
