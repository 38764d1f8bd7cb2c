/*
 * Shared hover state. Whoever reports a mouse enter records the hovered object and its colour in
 * the single instance and forwards the event to every registered MouseTrackListener. A mouse exit
 * clears both values before forwarding.
 */
package org.welrano.ui;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;

public class HoverObjectControl {

    /**
     * The list is static, so adding or removing a listener through the instance changes the one
     * shared list.
     */
    public static ListenerList<MouseTrackListener> hoverListener = new ListenerList<>();

    public static HoverObjectControl instance = new HoverObjectControl();

    public Object currentHover;
    public Color color;

    private HoverObjectControl() {
        // singleton
    }

    public void addHoverListener(final MouseTrackListener listener) {
        hoverListener.add(listener);
    }

    public void removeHoverListener(final MouseTrackListener listener) {
        hoverListener.remove(listener);
    }

    public void mouseEnter(Object currentHover, Color color, MouseEvent e) {
        this.currentHover = currentHover;
        this.color = color;
        hoverListener.forEach(l -> l.mouseEnter(e));
    };

    public void mouseExit(MouseEvent e) {
        // The fields are cleared before the listeners run, so the listeners already see no hovered
        // object.
        this.currentHover = null;
        this.color = null;
        hoverListener.forEach(l -> l.mouseExit(e));
    };

}
