/*
 * An immutable 2D point whose arithmetic methods return new instances. distance takes the root of
 * distanceSquared: from (0,0) to (3,4) that is 25, giving 5. equals compares both coordinates with
 * ==, and hashCode combines Float.hashCode of x and y.
 */
package org.welrano.math;

/**
 * A 2D float vector. The operations return new vectors.
 */
public class Vector2Df {

	private final float x;
	private final float y;

	public Vector2Df(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Vector2Df vec() {
		return new Vector2Df(x, y);
	}

	public float x() {
		return x;
	}

	public float y() {
		return y;
	}

	public Vector2Df add(Vector2Df v) {
		return new Vector2Df(x + v.x, y + v.y);
	}

	public Vector2Df sub(Vector2Df v) {
		return new Vector2Df(x - v.x, y - v.y);
	}

	public Vector2Df mul(float f) {
		return new Vector2Df(x * f, y * f);
	}

	public float distance(Vector2Df v) {
		return (float) Math.sqrt(distanceSquared(v));
	}

	public float distanceSquared(Vector2Df v) {
		float dx = x - v.x, dy = y - v.y;
		return dx * dx + dy * dy;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vector2Df && ((Vector2Df) o).x == x && ((Vector2Df) o).y == y;
	}

	@Override
	public int hashCode() {
		return Float.hashCode(x) * 31 + Float.hashCode(y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
