/*
 * Draws a 150 by 16 pixel slider canvas and turns mouse and wheel input into value changes. A
 * valid range gives a knob positioned over the range, otherwise an endless wheel of tick marks
 * stepped by stepSize. Drag and wheel motion are measured against refPoint and refValue, which are
 * reset when the pointer enters or is pressed and after each wheel event. Each value change with
 * an event is reported to selection listeners with sliderState as the detail. The static colours
 * and images are created by init, which must run before any slider is constructed because setup
 * reads BACK.
 */
package org.welrano.ui;

import org.welrano.math.MathUtilities;
import org.welrano.operations.OperationManager;
import org.welrano.swt.ImageRegistry;
import org.welrano.util.NumberUtilities;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class CBSlider extends Canvas
{
    public enum Background
    {
        NONE,
        POPUP_WHEEL,
        WHEEL,
        POPUP_SLIDER,
        SLIDER,
        /**
         * BACK has no image for NONE, so rendering with NONE draws no background image.
         */
        ON,
        OFF
    }

    protected Control targetWidget = null;

    /**
     * Drag state forwarded as the event detail: HOME on enter or press, DRAG while moving, END on
     * release, NONE when idle.
     */
    int sliderState = SWT.NONE;
    public static final int WIDTH = 150;
    public static final int HEIGHT = 16;
    /**
     * The reference starts mid-range so pixel deltas can go either way without overflowing.
     */
    private static final int START_REF = Integer.MAX_VALUE / 2;
    private static final int X_STEP = 5;
    private static final int RANGE_WIDTH = 128;
    /**
     * (150 - 128) / 2 = 11 pixels on each side of the 128 pixel track.
     */
    private static final int X_OFF = (WIDTH - RANGE_WIDTH) / 2;
    /**
     * 128 / 5 = 25 tick marks across the wheel.
     */
    private static final int N_STEPS = RANGE_WIDTH / X_STEP;

    static final Color[] COLORS = new Color[RANGE_WIDTH];
    static final Color[] COLORS2 = new Color[RANGE_WIDTH];
    static Image[] BACK;
    static Image KNOB;

    // TODO: Create a class that holds all of these constants for offsets/ranges
    private static final int KNOB_SIZE = 16;
    /**
     * 11 - 16 / 2 = 3, so the knob's centre lines up with the track position.
     */
    private static final int KNOB_X_OFF = X_OFF - KNOB_SIZE / 2;

    /**
     * Control that had focus before the slider grabbed it; returnFocus gives focus back and clears
     * this.
     */
    static volatile Control lastFocus;

    private final NumberUtilities.Range range;
    double value;
    double stepSize;
    /**
     * Value at the moment the reference point was last reset; bounded drags are measured from it.
     */
    double refValue;
    int refPoint = START_REF;
    private ListenerList<SelectionListener> listeners = new ListenerList<>();
    CombinedListener combinedListener;

    static final int[] LISTENERS = new int[] { SWT.MouseDown, SWT.MouseUp, SWT.MouseEnter, SWT.MouseExit, SWT.MouseMove, SWT.MouseWheel,
        SWT.Paint, SWT.Dispose };

    public CBSlider(Composite parent, double startValue, double stepSize)
    {
        super(parent, SWT.NONE);
        range = new NumberUtilities.Range();
        setStepSize(stepSize);
        setup(startValue);
    }

    public CBSlider(Composite parent, NumberUtilities.Range range, double startValue)
    {
        super(parent, SWT.NONE);
        this.range = range;
        setup(startValue);
    }

    /**
     * Synchronized, and a set BACK makes repeat calls no-ops.
     */
    public static synchronized void init(Display display)
    {
        if (BACK != null)
            return; // already initialized
        for (int i = 0; i <= RANGE_WIDTH / 2; i++)
        {
            // SWT reads the three floats as hue, saturation and brightness, so these are greys:
            // from 0.15 at the edges to 0.25 at the centre, and 0.3 to 0.4 for the second set.
            float shade = (float) i / RANGE_WIDTH * 0.2F;
            COLORS[i] = new Color(display, new RGB(0, 0, 0.15F + shade));
            COLORS2[i] = new Color(display, new RGB(0, 0, 0.3F + shade));

            // Mirroring fills the array symmetrically, so the wheel is brightest in the middle; i
            // = 64 writes both indexes 64 and 63.
            COLORS[RANGE_WIDTH - 1 - i] = COLORS[i];
            COLORS2[RANGE_WIDTH - 1 - i] = COLORS2[i];
        }

        BACK = new Image[Background.values().length];
        BACK[Background.POPUP_WHEEL.ordinal()] = ImageRegistry.getPluginImage(Activator.ID, "/icons/popup_wheel" + WIDTH + "x" + HEIGHT + ".png");
        BACK[Background.WHEEL.ordinal()] = ImageRegistry.getPluginImage(Activator.ID, "/icons/wheel" + WIDTH + "x" + HEIGHT + ".png");
        BACK[Background.POPUP_SLIDER.ordinal()] = ImageRegistry.getPluginImage(Activator.ID, "/icons/popup_slider" + WIDTH + "x" + HEIGHT + ".png");
        BACK[Background.SLIDER.ordinal()] = ImageRegistry.getPluginImage(Activator.ID, "/icons/slider" + WIDTH + "x" + HEIGHT + ".png");
        BACK[Background.ON.ordinal()] = ImageRegistry.getPluginImage(Activator.ID, "/icons/switch" + WIDTH + "x" + HEIGHT + "_on.png");
        BACK[Background.OFF.ordinal()] = ImageRegistry.getPluginImage(Activator.ID, "/icons/switch" + WIDTH + "x" + HEIGHT + "_off.png");
        KNOB = ImageRegistry.getPluginImage(Activator.ID, "/icons/knob.png");
    }

    private void setup(double startValue)
    {
        // A range that is not valid selects the wheel look.
        Background index = range.isValid() ? Background.POPUP_SLIDER : Background.POPUP_WHEEL;
        setBackgroundImage(BACK[index.ordinal()]);
        setSize(WIDTH, HEIGHT);
        setValue(null, startValue);
        // Created last, so its listeners are attached only once the value has been set.
        combinedListener = new CombinedListener();
    }

    public CombinedListener getCombinedListener()
    {
        return combinedListener;
    }

    /**
     * Size is always forced to WIDTH by HEIGHT, whatever the caller asks.
     */
    public void setBounds(int a, int b, int c, int d)
    {
        super.setBounds(a, b, WIDTH, HEIGHT);
    }

    public void setStepSize(double stepSize)
    {
        this.stepSize = stepSize;
    }
    
    public double getStepSize()
    {
        return stepSize;
    }

    public void setValue(double value)
    {
        setValue(null, value);
    }

    void setValue(Event event, double value)
    {
        setValue(event, value, false);
    }

    void setValue(Event event, double value, boolean snapShot)
    {
        // Listeners hear only changes that carry an input event; setValue(double) changes
        // silently.
        this.value = range.snapAndClamp(value, snapShot);
        redraw();
        if (!listeners.isEmpty() && event != null)
        {
            Event SWTEvent = new Event();
            SWTEvent.type = SWT.Selection;
            SWTEvent.display = getDisplay();
            SWTEvent.widget = this;
            SWTEvent.stateMask = event.stateMask;
            SWTEvent.time = event.time;
            // Listeners learn the drag phase from this detail.
            SWTEvent.detail = sliderState;
            final SelectionEvent selectionEvent = new SelectionEvent(SWTEvent);
            listeners.forEach(listener -> listener.widgetSelected(selectionEvent));
        }
    }

    public double getValue()
    {
        return value;
    }

    public void addSelectionListener(SelectionListener l)
    {
        listeners.add(l);
    }

    public void removeSelectionListener(SelectionListener l)
    {
        listeners.remove(l);
    }

    public static void renderBackground(GC gc, int x, int y, Background index)
    {
        Image back = BACK[index.ordinal()];
        if (back != null)
            gc.drawImage(back, x, y);
    }

    public static void renderSlider(GC gc, int x, int y, Background index, int refPoint, NumberUtilities.Range range, double value)
    {
        renderBackground(gc, x, y, index);
        if (!range.isValid())
        {
            // Ticks scroll with refPoint modulo 5: at the start 1073741823 % 5 = 3, so the first
            // tick sits at x 14 and the last at 134, giving colour indexes 3 to 123.
            int xPos = X_OFF + refPoint % X_STEP;
            for (int i = 0; i < N_STEPS; i++)
            {
                gc.setForeground(COLORS[xPos - X_OFF]);
                gc.drawLine(x + xPos, y + 4, x + xPos, y + 9);
                gc.setForeground(COLORS2[xPos - X_OFF]);
                gc.drawLine(x + xPos + 1, y + 4, x + xPos + 1, y + 8);
                xPos += X_STEP;
            }
        }
        else if (index == Background.ON || index == Background.OFF)
        {
            // just draw the image
        }
        else
        {
            // draw the knob slider
            int xOfs = MathUtilities.clamp(0, RANGE_WIDTH, MathUtilities.map(range.min, range.max, 0, RANGE_WIDTH, value));
            xOfs = KNOB_X_OFF + xOfs;
            gc.drawImage(KNOB, x + xOfs, y);
        }
    }

    public static void returnFocus()
    {
        if (lastFocus == null || lastFocus.isDisposed())
            return;
        // The shell is activated first so the focus request lands in the right window.
        lastFocus.getShell().setActive();
        lastFocus.setFocus();
        lastFocus = null;
    }

    public Control getTarget()
    {
        return targetWidget;
    }

    class CombinedListener implements Listener
    {
        private int lastX;

        /**
         * Registers itself for every event type in LISTENERS on this canvas.
         */
        CombinedListener()
        {
            for (int event: LISTENERS)
                addListener(event, this);
        }

        private void addDelta(Event event, int delta, boolean snap)
        {
            refPoint += delta;

            if (!range.isValid())
            {
                // Wheel mode adds stepSize per pixel or notch, e.g. 3 pixels at step 0.1 add 0.3.
                setValue(event, getValue() + stepSize * delta);
            }
            else
            {
                // Maps the pixels moved since the reference onto the range span over 127 pixels;
                // for a range 0 to 127 one pixel is one unit.
                double dist = MathUtilities.map(0, RANGE_WIDTH - 1, 0, range.max - range.min, refPoint - START_REF);
                // For wheel notches, a shift smaller than one range step still moves a full step
                // from refValue, so each notch changes the value.
                if (snap && range.stepsize > Math.abs(dist))
                {
                    if (dist > 0)
                    {
                        setValue(event, refValue + range.stepsize);
                    }
                    else
                    {
                        setValue(event, refValue - range.stepsize);
                    }
                }
                else
                {
                    setValue(event, refValue + dist, true);
                }
            }
        }

        /**
         * Right-click jumps straight to the value under the pointer; it is ignored without a valid
         * range.
         */
        private void set(Event event, int xPos)
        {
            if (range.isValid())
                setValue(event, MathUtilities.map(0, RANGE_WIDTH - 1, range.min, range.max, xPos));
        }

        public void handleEvent(Event event)
        {
            boolean moved = event.x - lastX != 0;
            switch (event.type)
            {
            case SWT.MouseDown:
                // right button jumps to the clicked position
                if (event.button == 3)
                    set(event, event.x - X_OFF);
            // Press falls through to reset the reference state, store the previously focused
            // control and take focus.
            case SWT.MouseEnter:
                sliderState = SWT.HOME;
                lastX = event.x;
                refPoint = START_REF;
                refValue = value;
                Control focusControl = getDisplay().getFocusControl();
                if (focusControl != CBSlider.this && focusControl != null)
                    lastFocus = focusControl;
                setFocus();
            break;
            case SWT.MouseMove:
            case SWT.MouseUp:
                try {
                    
                    // Moves are wrapped in incOpLevel and decOpLevel; release is not.
                    if (event.type != SWT.MouseUp)
                        OperationManager.incOpLevel();
                    
                    if ((event.stateMask & SWT.BUTTON1) != 0)
                    {
                        // END is set before the final delta so listeners see the release, then the
                        // state returns to NONE.
                        if (event.type == SWT.MouseUp)
                            sliderState = SWT.END;
                        if (moved)
                            addDelta(event, event.x - lastX, false);
                        if (event.type == SWT.MouseUp)
                            sliderState = SWT.NONE;
                        else if (moved)
                            sliderState = SWT.DRAG;
                    }
                    lastX = event.x;
                }
                finally
                {
                    if (event.type != SWT.MouseUp)
                        OperationManager.decOpLevel();
                }
                
            break;
            case SWT.MouseExit:
                returnFocus();
                sliderState = SWT.NONE;
            break;
            case SWT.Paint:
                GC gc = event.gc;
                // While the shell grows, drawing is shifted up by the missing height: a shell 6
                // pixels high draws at y -10, showing the bottom of the slider.
                int shellHeight = getShell().getSize().y;
                // TODO: Really only draw the background if the shell is animating
                //       otherwise, draws are too seen too often for it to be noticed
                Background imageIndex = shellHeight < HEIGHT ? (range.isValid() ? Background.POPUP_SLIDER : Background.POPUP_WHEEL) : Background.NONE;
                renderSlider(gc, 0, -(HEIGHT - shellHeight), imageIndex, refPoint, range, value);
            break;
            case SWT.MouseWheel:
                if (Math.abs(event.count) > 1)
                {
                    // damp large wheel steps
                    event.count = event.count / 2;
                }
                addDelta(event, event.count, true);
                sliderState = SWT.DRAG;
                // The reference is reset after each notch, so the next notch is measured from the
                // new value.
                refPoint = START_REF;
                refValue = value;
            break;
            case SWT.Dispose:
                sliderState = SWT.NONE;
                // Unhooks every registered event type so nothing runs on the disposed canvas.
                for (int event2: LISTENERS)                    
                    removeListener(event2, this);
            break;
            }
        }
    }
}
