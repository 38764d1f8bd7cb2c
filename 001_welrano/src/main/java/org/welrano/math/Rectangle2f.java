package org.welrano.math;

/**
 * An axis-aligned float box.
 */
public class Rectangle2f {

	private float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
	private float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;

	/**
	 * The bounding box of the points.
	 */
	public Rectangle2f(Vector2Df... points) {
		for (Vector2Df p : points) {
			minX = Math.min(minX, p.x());
			minY = Math.min(minY, p.y());
			maxX = Math.max(maxX, p.x());
			maxY = Math.max(maxY, p.y());
		}
	}

	/**
	 * Grows this box in place to the union with the other.
	 */
	public void extendTo(Rectangle2f other) {
		minX = Math.min(minX, other.minX);
		minY = Math.min(minY, other.minY);
		maxX = Math.max(maxX, other.maxX);
		maxY = Math.max(maxY, other.maxY);
	}

	public Vector2Df topLeft() {
		return new Vector2Df(minX, minY);
	}

	public float getWidth() {
		return maxX - minX;
	}

	public float getHeight() {
		return maxY - minY;
	}
}
