/*
 * Paints a control with an image chosen by a subclass and tracks whether the pointer is over it,
 * so the subclass can pick a hover image from isHovered. Each paint fills the damaged area with
 * the parent's background, then draws the chosen image at the control's origin.
 */
package org.welrano.ui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

public abstract class ImageButtonListener implements MouseTrackListener,
        PaintListener {
    private boolean isHovered = false;

    @Override
    public void mouseEnter(MouseEvent e) {
        // Only the flag changes here and nothing repaints, so a hover image appears on the
        // control's next paint.
        isHovered = true;
    }

    @Override
    public void mouseExit(MouseEvent e) {
        isHovered = false;
    }

    @Override
    public void mouseHover(MouseEvent e) {
    }

    protected boolean isHovered() {
        return isHovered;
    }

    @Override
    public void paintControl(PaintEvent e) {
        Control control = (Control) e.widget;
        Control parent = control.getParent();
        e.gc.setBackground(parent.getBackground());
        e.gc.fillRectangle(e.x, e.y, e.width, e.height);

        Image imageToDraw = getImageToDraw();
        e.gc.drawImage(imageToDraw, 0, 0);
    }

    /**
     * returns the image that should currently be drawn
     * 
     * @return the image to draw
     */
    abstract protected Image getImageToDraw();
}
