package org.welrano.math;

/**
 * A 3D float vector, such as a zoom focus point in world coordinates.
 */
public class Vector3Df {

	public final float x, y, z;

	public Vector3Df(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
