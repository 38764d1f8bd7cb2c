/*
 * Immutable rectangle in UI coordinates: a position and a size, both UIVector. It converts to a GL
 * rectangle and merges with another rectangle into their common bounding box.
 */
package org.welrano.ui.hid;

import org.welrano.math.Rectangle2f;
import org.welrano.math.Vector2Df;

public class UIRectangle
{
	private final UIVector pos;
	private final UIVector size;

	public UIRectangle(final UIVector pos, final UIVector size) {
		this.pos= pos;
		this.size= size;
	}

	public UIVector getPos() {
		return this.pos;
	}

	public UIVector getSize() {
		return this.size;
	}

	/**
	 * Built from two corners: pos, and pos plus size.
	 */
	public Rectangle2f getGL() {
		return new Rectangle2f(new Vector2Df[] {this.pos.getGL(), this.pos.add(this.size).getGL()} );
	}

	/**
	 * Extends this rectangle's GL box to cover the other one. It then rebuilds a UIRectangle from
	 * the box's top-left corner and its width and height.
	 */
	public UIRectangle add(final UIRectangle uiRect) {
		final Rectangle2f box= getGL();
		box.extendTo(uiRect.getGL());
		final Vector2Df topLeft= box.topLeft();
		return new UIRectangle(UIVector.fromGL(topLeft), UIVector.fromGL(box.getWidth(), box.getHeight()));
	}

}
