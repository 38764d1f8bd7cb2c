/*
 * Stacks the shelf's items vertically and places each item's title label, optional addon control
 * and body inside the shelf composite. computeSize walks the items in order, records each one's
 * yStart and adds the title height plus, for open items, the body height, caching body heights
 * only when flushCache is set. layout then reads those cached yStart and bodyHeight values, so it
 * depends on computeSize having run, and calls it itself when flushing. setBounds moves a control
 * only when its bounds actually differ.
 */
package org.welrano.ui.pshelf;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class PShelfLayout extends Layout {

	private PShelf pShelf;

	public PShelfLayout(PShelf pShelf) {
		super();
		this.pShelf = pShelf;
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		int height = 0;
		int width = 0;

		if (flushCache)
			pShelf.computeItemTitleHeight();

		// yStart is written before the visibility check, so a hidden item gets the current offset
		// but adds no height. For example, two titled items with a title height of 30, where the
		// first is open with a 100 px body, get yStart 0 and 130 and a total height of 160.
		for (PShelfItem item : pShelf.getItems()) {
			item.yStart = height;

			if(!item.isVisible())
				continue;
			
			if (item.showTtitle()) {
				height += pShelf.itemTitleHeight;
			}
			if (pShelf.isOpen(item)) {
				if (flushCache) {
					Point size = item.getBody().computeSize(wHint, SWT.DEFAULT, true);
					width = Math.max(width, size.x);
					item.bodyHeight = size.y;
				}
				height += item.bodyHeight;
			}
		}

		if (flushCache) {
			pShelf.setMinHeight(height);
		}
		// Width and height are reported from the hints when given, otherwise from the widest open
		// body and the summed height.
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {

		if (flushCache)
			computeSize(composite, SWT.DEFAULT, SWT.DEFAULT, true);

		int width = composite.getClientArea().width;

		for (PShelfItem item : pShelf.getItems()) {
			if(!item.isVisible())
				continue;
			
			if (item.showTtitle()) {
				int addonXStart = 0;

				if (item.addon != null) {
					// The addon takes the right half of the title row. With a width of 400 it
					// starts at x 200 and is 200 minus the body's GridLayout margins wide.
					addonXStart = width / 2;
					// The addon is 5 px shorter than the title row and centred in it vertically.
					int addonHeight = pShelf.itemTitleHeight - 5;
					int margin = 0;
					if (item.getBody().getLayout() instanceof GridLayout) {
						GridLayout gLayout = (GridLayout) item.getBody().getLayout();
						margin = gLayout.marginLeft + gLayout.marginRight + gLayout.marginWidth + gLayout.horizontalSpacing;
					}
					setBounds(item.addon, addonXStart, item.yStart + (pShelf.itemTitleHeight - addonHeight) / 2, addonXStart - margin, addonHeight);
				}

				if (item.hasLabel()) {
					Point size = item.label.computeSize(SWT.DEFAULT, SWT.DEFAULT);

					// This matches the renderer's 6 px image margin and 8 px spacing. A 16 px
					// image gives 6 + 16 + 8 = 30, plus the title indent.
					int labelXStart = 6 + ((item.getImage() == null) ? 0 : item.getImage().getBounds().width + 8);
					labelXStart += item.getTitleIndent();
					// The label width is clamped so it stops 8 px before the addon, or before the
					// right edge when there is no addon.
					size.x = Math.min(width - addonXStart - 8 - labelXStart, size.x);
					setBounds(item.label, labelXStart, (item.yStart + (pShelf.itemTitleHeight - size.y) / 2), size.x, size.y);
				}
			}

			Composite body = item.getBody();
			boolean open = pShelf.isOpen(item);

			if (open) {
				setBounds(body, 0, item.yStart + (item.showTtitle() ? pShelf.itemTitleHeight : 0), width, item.bodyHeight);
			}

			// Closed items keep their old body bounds and only have their body hidden; setVisible
			// is called only when the state changes.
			if (body.isVisible() != open)
				body.setVisible(open);
		}
	}

	/**
	 * Compares against the current bounds so that controls which have not changed are not moved or
	 * resized again on every layout pass.
	 */
	private void setBounds(Control control, int x, int y, int width, int height) {
		Rectangle oldBounds = control.getBounds();
		if (oldBounds.x != x || oldBounds.y != y || oldBounds.width != width || oldBounds.height != height) {
			control.setBounds(x, y, width, height);
		}
	}
}
