/*
 * Draws a toggle as a small two-segment arrow, 10 pixels wide and 5 high, followed by an optional
 * text label. The arrow is a caret opening downward when expanded and upward when collapsed.
 * computeSize reserves room for the text using an extent cached until setText replaces the text,
 * and paintHyperlink centres the arrow and the text vertically.
 */
package org.welrano.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ToggleHyperlink;

public class ToggleLabel extends ToggleHyperlink {

  private static final int        SIZE             = 5;
  private static final int        SPACING          = 5;

  /**
   * Polyline vertices as x,y pairs; expanded runs (0,5),(5,0),(10,5) and collapsed runs
   * (0,0),(5,5),(10,0).
   */
  private static final int[]      EXPANDED_POINTS  = new int[] { 0, SIZE, SIZE, 0, SIZE * 2, SIZE };
  private static final int[]      COLLAPSED_POINTS = new int[] { 0, 0, SIZE, SIZE, SIZE * 2, 0 };

  private String                  text;
  /**
   * Cached text extent, measured lazily in computeSize and cleared by setText.
   */
  private Point                   textSize;

  public static int getToggleWidth() {
    // Arrow width 2*SIZE plus SPACING, 15 pixels.
    return SIZE * 3;
  }

  //-------------------------------------------
  public ToggleLabel(Composite parent, int style) {
    super(parent, style);
    innerWidth  = 2 * SIZE;
    innerHeight = SIZE;
  }

  //-------------------------------------------

  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    Point size = super.computeSize(wHint, hHint, changed);
    // Text width plus SPACING is added to the arrow width, and the height grows to fit the text.
    if (text != null) {
      if (textSize == null) {
        GC gc = new GC(this);
        textSize = gc.textExtent(text);
        gc.dispose();
      }
      size.x += textSize.x + SPACING;
      size.y = Math.max(size.y, textSize.y);
    }
    // Explicit hints override the computed size on either axis.
    if (wHint != SWT.DEFAULT) {
      size.x = wHint;
    }
    if (hHint != SWT.DEFAULT) {
      size.y = hHint;
    }
    return size;
  }

  public void setText(String text) {
    this.text = text;
    textSize = null;
  }

  //-------------------------------------------

  protected void paintHyperlink(GC gc) {
    final Point size = getSize();
    final int x = 0;
    // Centres the arrow vertically; at a height of 15, y is (15 - 5) / 2 = 5, so the collapsed
    // points become (0,5),(5,10),(10,5).
    final int y = (size.y - innerHeight) / 2;
    // Prepare the arrow positions
    int[] points;
    if (isExpanded()) {
      points = translate(EXPANDED_POINTS, x, y);
    }
    else {
      points = translate(COLLAPSED_POINTS, x, y);
    }

    // The whole area is cleared before drawing so the previous arrow shape does not remain.
    gc.fillRectangle(0, 0, size.x, size.y);

    //draw the arrow
    gc.setLineWidth(2);
    gc.drawPolyline(points);
    if (text != null) {
      FontMetrics fontMetrics = gc.getFontMetrics();
      int fontHeight = fontMetrics.getHeight();
      int ty = (size.y - fontHeight) / 2;
      // The text starts after the arrow width and SPACING and is centred on the font height.
      gc.drawText(text, x + innerWidth + SPACING, ty);
    }
  }

  //-------------------------------------------

  /*
   * Make a copy an array of points, adding the given deltas.
   */
  private int[] translate(int[] points, int dx, int dy) {
    final int[] result = new int[points.length];
    // Even indices are x coordinates and get dx; odd indices are y and get dy.
    for (int i = 0; i < points.length; i += 2) {
      result[i] = points[i] + dx;
    }
    for (int i = 1; i < points.length; i += 2) {
      result[i] = points[i] + dy;
    }
    return result;
  }

}
