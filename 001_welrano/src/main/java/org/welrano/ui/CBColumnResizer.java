package org.welrano.ui;

import org.welrano.caf.IRowAdapter;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * Resizes a table's columns in proportion to their minimum widths.
 */
public class CBColumnResizer implements ControlListener, DisposeListener {

	private final ColumnViewer viewer;
	private int[] minWidths;
	private Rectangle lastBounds = new Rectangle(0, 0, 0, 0);

	public CBColumnResizer(ColumnViewer viewer) {
		this(viewer, null);
	}

	public CBColumnResizer(ColumnViewer viewer, IRowAdapter<?> adapter) {
		this.viewer = viewer;
		viewer.getControl().addControlListener(this);
		viewer.getControl().addDisposeListener(this);
		if (adapter != null) {
			minWidths = new int[adapter.getNumColumns()];
			for (int i = 0; i < minWidths.length; i++)
				minWidths[i] = adapter.getWidth(i, false);
		}
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		// This detaches the resize listener once the control is disposed.
		viewer.getControl().removeControlListener(this);
	}

	@Override
	public void controlResized(ControlEvent e) {
		final Rectangle testResizeBounds = viewer.getControl().getBounds();
		// Resize events with unchanged bounds are skipped, so widths are recomputed only on a real
		// change.
		if (testResizeBounds.equals(lastBounds))
			return;
		lastBounds = testResizeBounds;

		// With no adapter, or after the column count changed, the current column widths become the
		// new minimums.
		if (minWidths == null || CBTableConfigurer.getColumnCount(viewer) != minWidths.length)
			minWidths = CBTableConfigurer.getColumnWidths(viewer);

		// Scaling works on a copy, so minWidths keeps the baseline for later resizes.
		final int[] widths = minWidths.clone();
		/*
		 * The calculator works by redistributing the number of pixels allocated to each column when the width of the table changes; weighting the
		 * width increase according to the particular column's initial width (as a proportion of the total table width).
		 * Negative widths are fixed and are not scaled.
		 */
		int width = ((Control) e.getSource()).getSize().x;

		int totalWidth = 0;
		for (int i = 0; i < widths.length; i++) {
			// A negative entry is a fixed width, and its magnitude is subtracted from the space
			// available for scaling.
			if (widths[i] < 0)
				width += widths[i];
			else
				totalWidth += widths[i];
		}

		if (totalWidth <= 0 || width <= totalWidth)
			/*
			 * If the widths are still being initialised then avoid ArithmeticExceptions.
			 */
			return;

		int wSum = width;
		int largestCol = 0;

		for (int i = 0; i < widths.length; i++) {
			if (widths[i] >= 0) {
				// For example, with minimums 100 and 200 and width 500, integer division gives 166
				// and 333. The leftover 1 goes to the last scaled column, making it 334.
				widths[i] = widths[i] * width / totalWidth;
				wSum -= widths[i];
				largestCol = i;
			}
		}
		/*
		 * Apply the remaining width (rounding errors) to the last scaled column.
		 */
		widths[largestCol] += wSum;

		// Restore any fixed (negative) widths as positive values
		for (int i = 0; i < widths.length; i++)
			widths[i] = widths[i] < 0 ? -widths[i] : widths[i];

		CBTableConfigurer.setColumnWidthsDeferred(viewer, widths);
	}

	@Override
	public void controlMoved(ControlEvent e) {
		// ignored
	}
}
