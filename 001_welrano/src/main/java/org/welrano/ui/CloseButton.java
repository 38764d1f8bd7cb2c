/*
 * Draws a fixed-size close button on an SWT canvas and reports clicks to selection listeners.
 * Painting uses _computeBackgroundRect for the drawing area and _drawClose, which either strokes
 * an X or fills a square through the clipped drawBackground helper. Mouse-track events keep
 * mouseHover current and repaint, and a release inside the bounds fires SWT.Selection only while
 * mouseHover is set.
 */
package org.welrano.ui;

import org.welrano.rcp.ColorRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TypedListener;

public class CloseButton extends Canvas {
	/**
	 * size of close-button
	 */
	public static final int CLOSE_BUTTON_SIZE = 22;

	/**
	 * size of close icon
	 */
	static final int CLOSE_ICON_SIZE = 9;

	boolean mouseHover = false;

	boolean mouseDown = false;

	Color buttonColor = SWTUtilities.GRAY80;

	/**
	 * The icon is centred with at least 1 pixel of inset and shifted down by 1; an empty rectangle
	 * draws nothing.
	 */
	public static void _drawClose(Control control, GC gc, Rectangle backgroundRect, int itemState, Color tabSelectionBackground) {
		if (backgroundRect.width == 0 || backgroundRect.height == 0)
			return;

		// On the 22-pixel button, (22 - 9) / 2 is 6, so the X spans x 6 to 15 and y 7 to 16.
		int x = backgroundRect.x + Math.max(1, (backgroundRect.width - CLOSE_ICON_SIZE) / 2);

		int y = backgroundRect.y + Math.max(1, (backgroundRect.height - CLOSE_ICON_SIZE) / 2) + 1;

		// Paint passes 32 on hover: 32 & 8 is zero, so an X is stroked, and 32 & 0x22 is nonzero,
		// so it is red; when idle it uses the text colour.
		if ((itemState & 8) == 0) {
			gc.setForeground((itemState & 0x22) == 0 ? ColorRegistry.getText1Color() : SWTUtilities.RED);
			gc.drawLine(x, y, x + CLOSE_ICON_SIZE, y + CLOSE_ICON_SIZE);
			gc.drawLine(x, y + CLOSE_ICON_SIZE, x + CLOSE_ICON_SIZE, y);
			return;
		}
		// Otherwise a square one pixel larger than the icon is filled with tabSelectionBackground,
		// clipped to that square.
		int[] polygon = new int[] { x, y, x + CLOSE_ICON_SIZE + 1, y, x + CLOSE_ICON_SIZE + 1, y + CLOSE_ICON_SIZE + 1, x, y + CLOSE_ICON_SIZE + 1 };
		_drawBackground(control, gc, polygon, tabSelectionBackground, _computeBackgroundRect(control));
	}

	public static Rectangle _computeBackgroundRect(Control control) {
		//
		// check if control is a tabfolder. If so, restrict drawing to tabFolder
		// tab area
		//
		Rectangle backgroundRect;
		if (control instanceof CTabFolder) {
			CTabFolder tabFolder = (CTabFolder) control;
			int clientWidth = control.getSize().x;
			int clientHeight = tabFolder.getTabHeight() + 1;
			int dx = 0;
			int dy = 0;

			// A visible border moves x to 1 and narrows the width by 2.
			int borderSize = tabFolder.getBorderVisible() ? 1 : 0;
			if (borderSize > 0) {

				dx++;
				clientWidth -= 2;
			}
			backgroundRect = new org.eclipse.swt.graphics.Rectangle(dx, dy, clientWidth, clientHeight);
		} else {
			Point size = control.getSize();
			backgroundRect = new org.eclipse.swt.graphics.Rectangle(0, 0, size.x, size.y);
		}
		return backgroundRect;
	}

	public static void _drawBackground(Control control, GC gc, int[] shape, Color background, org.eclipse.swt.graphics.Rectangle backgroundRect) {
		drawBackground(control, gc, shape, backgroundRect.x, backgroundRect.y, backgroundRect.width, backgroundRect.height, background);
	}

	/**
	 * The GC is clipped to shape intersected with the current clip, so only the shape is painted;
	 * a null shape fills the whole rectangle.
	 */
	public static void drawBackground(Control control, GC gc, int[] shape, int x, int y, int width, int height, Color background) {

		Region clippingRegion = null;
		Region savedClippingRegion = null;
		if (shape != null) {
			savedClippingRegion = new Region();
			gc.getClipping(savedClippingRegion);

			clippingRegion = new Region();
			clippingRegion.add(shape);
			clippingRegion.intersect(savedClippingRegion);
			gc.setClipping(clippingRegion);
		}
		// fill only if the control style flag 0x40000 is set or the background differs from the control's
		if ((control.getStyle() & 0x40000) != 0 || !background.equals(control.getBackground())) {
			gc.setBackground(background);
			gc.fillRectangle(x, y, width, height);
		}
		// Restores the saved clip first, then disposes both regions, which hold native resources.
		if (shape != null) {
			gc.setClipping(savedClippingRegion);
			savedClippingRegion.dispose();
			clippingRegion.dispose();
		}
	}

	public CloseButton(Composite parent, int style) {
		super(parent, style);

		addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {
				org.eclipse.swt.graphics.Rectangle rect = _computeBackgroundRect(CloseButton.this);
				_drawClose(CloseButton.this, e.gc, rect, mouseHover ? 32 : 0, buttonColor);
			}
		});

		addMouseTrackListener(new MouseTrackListener() {

			@Override
			public void mouseHover(MouseEvent e) {
			}

			@Override
			public void mouseExit(MouseEvent e) {
				mouseHover = false;
				redraw();
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				mouseHover = true;
				redraw();
			}
		});
		addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
				mouseDown = false;
				// Releasing outside the bounds clears hover and fires nothing, which cancels the
				// click.
				if (!contains(e)) {
					mouseHover = false;
					return;
				}
				if (mouseHover) {
					notifyListeners(SWT.Selection, new Event());
				}
			}

			@Override
			public void mouseDown(MouseEvent e) {
				// Only the left button sets mouseDown; mouseUp reacts to a release of any button.
				if (e.button != 1) {
					return;
				}
				mouseDown = true;
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
	}

	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		// Null raises SWT's null-argument error; one TypedListener serves both Selection and
		// DefaultSelection.
		if (listener == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		TypedListener typedListener = new TypedListener(listener);
		addListener(SWT.Selection, typedListener);
		addListener(SWT.DefaultSelection, typedListener);
	}

	/**
	 * Edges are inclusive: on a 22-wide button, x of 22 is inside, while 23 or -1 is not.
	 */
	boolean contains(MouseEvent event) {
		if (event.x < 0) {
			return false;
		}
		if (event.y < 0) {
			return false;
		}
		Point size = getSize();
		if (event.x > size.x) {
			return false;
		}
		if (event.y > size.y) {
			return false;
		}
		return true;
	}

	/**
	 * Hints are ignored; layouts always get a 22 by 22 square.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return new Point(CLOSE_BUTTON_SIZE, CLOSE_BUTTON_SIZE);
	}
}
