package org.welrano.ui.hid;

import org.welrano.math.Vector2Df;
import org.eclipse.swt.graphics.Point;

/**
 * A vector representing a position on screen in either SWT- or GL-coordinates.
 */
public class UIVector {
	
	/**
	 * Built from GL coordinates, so no SWT scaling is applied.
	 */
	public static final UIVector ZERO = UIVector.fromGL(0, 0);
	
	/**
	 * The position stored as a GL position.
	 */
	private final Vector2Df p;
	
	private UIVector(Vector2Df p) {
		this.p = p;
	}
	
	/**
	 * Create a new position given SWT-coordinates.
	 */
	public static UIVector fromSWT(int x, int y) {
		return new UIVector(new Vector2Df(
				UIScalar.autoScaleUpGL(x),
				UIScalar.autoScaleUpGL(y)
				));
	}
	
	/**
	 * Create a new position from an SWT point.
	 */
	public static UIVector fromSWT(Point point) {
		return fromSWT(point.x, point.y);
	}
	
	/**
	 * Create a new position given GL-coordinates.
	 */
	public static UIVector fromGL(float x, float y) {
		return new UIVector(new Vector2Df(x, y));
	}

	/**
	 * Create a new position from an GL Vector.
	 */
	public static UIVector fromGL(Vector2Df vector) {
		return new UIVector(vector.vec());
	}
	
	/**
	 * The coordinates of this vector as an SWT point.
	 */
	public Point getSWT() {
		// Each axis is rounded to the nearest whole SWT unit, so GL positions between SWT points
		// map to the closest point.
		return new Point(
				Math.round(UIScalar.autoScaleDownGL(p.x())),
				Math.round(UIScalar.autoScaleDownGL(p.y()))
				);
	}
	
	/**
	 * The coordinates of this vector as a GL vector.
	 */
	public Vector2Df getGL() {
		return p.vec();
	}
	
	/**
	 * The sum of this vector and another.
	 */
	public UIVector add(UIVector vector) {
		return new UIVector(p.add(vector.p));
	}
	
	/**
	 * The difference of this vector and another.
	 */
	public UIVector sub(UIVector vector) {
		return new UIVector(p.sub(vector.p));
	}
	
	/**
	 * This vector multiplied by a scalar.
	 */
	public UIVector mul(float f) {
		return new UIVector(p.mul(f));
	}
	
	/**
	 * The distance to another vector in SWT-distance (as opposed to GL-distance).
	 */
	public float distanceSWT(UIVector vector) {
		// Distance is scaled down once, like a single coordinate.
		return UIScalar.autoScaleDownGL(this.p.distance(vector.p));
	}
	
	/**
	 * The squared distance to another vector in SWT-distance (as opposed to GL-distance).
	 */
	public float distanceSquaredSWT(UIVector vector) {
		// Squared distance grows with the square of the scale factor, so the factor for one unit
		// is applied twice instead of scaling the squared value once.
		float scale = UIScalar.autoScaleDownGL(1.0f);
		return scale * scale * this.p.distanceSquared(vector.p);
	}
	
	/**
	 * Check if another vector is equal to this vector.
	 */
	public boolean equals(UIVector vector) {
		return this.p.equals(vector.p);
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof UIVector && equals((UIVector) obj);
	}
	
	@Override
	public int hashCode() {
		return p.hashCode();
	}
	
	@Override
	public String toString() {
		// The result spans two lines.
		return "SWT: " + this.getSWT().toString() + "\n" + "GL: " + this.p;
	}
	
}
