/*
 * Switches a composite's layout data between a small and a large object as its parent is resized.
 * The small one is used when the parent's width is below w or its height is below h. For example,
 * with w 400 and h 300, a 500×250 parent gets small. Layout data is set only when it differs from
 * the current value. Disposing the parent removes the resize listener.
 */
package org.welrano.ui;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class LayoutSwitcher implements ControlListener, DisposeListener {

    final Object small;
    final int w;
    final int h;
    final Object large;
    final Composite content;

    public LayoutSwitcher(Composite content, Object small, int w, int h, Object large) {
        content.getParent().addDisposeListener(this);
        content.getParent().addControlListener(this);
        this.small = small;
        this.w = w;
        this.h = h;
        this.large = large;
        this.content = content;
    }

    @Override
    public void controlMoved(ControlEvent e) {
    }

    @Override
    public void controlResized(ControlEvent e) {
        // The parent can outlive the content, so resize events may arrive after the content is
        // disposed.
        if(content.isDisposed())
            return;
        Point size = content.getParent().getSize();
        if (size.x < w || size.y < h) {
            if (content.getLayoutData() != small)
                content.setLayoutData(small);
        } else {
            if (content.getLayoutData() != large)
                content.setLayoutData(large);
        }
    }

    @Override
    public void widgetDisposed(DisposeEvent e) {
        ((Composite) e.getSource()).removeControlListener(this);
    }
}
