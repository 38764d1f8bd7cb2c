/*
 * Attaches a popup slider to a text-like control so its number can be changed by dragging or
 * wheeling instead of typing. Focus or a mouse press on the target schedules handleActivation,
 * which parses the text, picks a step size, builds the popup and its CustomSlider once, places it
 * below the target and grows it into view through runGuarded. Moving the slider calls
 * widgetSelected, which writes the formatted value back into the target, forwards a
 * DefaultSelection event to the target's other listeners and, when table edit support is present,
 * stores the text in each selected element. A display-wide mouse-down filter and the target's
 * DefaultSelection event deactivate the popup, and widgetDisposed removes every listener this
 * object registered on the target.
 */
package org.welrano.ui;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.welrano.math.MathUtilities;
import org.welrano.swt.SWTAccessors;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.util.NumberUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CBPopupSlider extends PopupShell implements SelectionListener, MouseListener
{
    Control target;
    /**
     * Only set through the TextCellEditor constructor; when present, widgetSelected pushes each
     * new text into the selected table elements.
     */
    private TableEditSupport<?, ?> editSupport;
    private CBSlider wheel;
    /**
     * Null means the format is derived lazily from the target's text by getFormat.
     */
    private NumberFormat format;
    private final NumberUtilities.Range range;
    private boolean isUnbounded;
    /**
     * Last text copied into the slider; null forces updateSliderValue to parse the text again.
     */
    private String lastText;
    /**
     * Start of the grow animation; runGuarded derives the popup height from the time elapsed since
     * this.
     */
    private long activateTime;
    private Point lastLocation;
    private boolean hasControlListener;
    /**
     * Used when the text cannot be parsed; if it is null, activation is abandoned.
     */
    private Double defaultValue;
    /**
     * Remembers that a drag began (detail HOME) so the next event that actually changes the text
     * reports HOME instead of DRAG.
     */
    private boolean dragStarted = false;
    private Listener mouseDownFilter;
    private boolean active;
    private Listener targetSelectionListener;
    /**
     * Current popup height in pixels, from 0 up to CBSlider.HEIGHT while the popup grows in.
     */
    private int height;

    CBPopupSlider(TextCellEditor editor, TableEditSupport<?, ?> tableEdit, double min, double max, boolean unbounded, DecimalFormat format)
    {
        this((Text) editor.getControl(), min, max, unbounded, format);
        this.editSupport = tableEdit;
    }

    CBPopupSlider(Text text, double min, double max, boolean unbounded, DecimalFormat format)
    {
        // The text constructors fall back to 0 for unparseable text, so they always activate.
        this(text, new NumberUtilities.Range(min, max), unbounded, format, Double.valueOf(0));
    }

    public CBPopupSlider(Control control, NumberUtilities.Range range, Double defaultValue)
    {
        this(control, range, false, null, defaultValue);
        // Only this public constructor adds the paint hook that hides or re-shows the popup.
        addPaintListener(control);
    }

    /**
     * Each repaint of the target hides the popup while the target's drop-down list is showing, and
     * shows it again directly below the target once the list has closed, but only while active and
     * the target still has focus.
     */
    private void addPaintListener(final Control target)
    {
        target.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                if (wheel == null || wheel.isDisposed())
                {
                    return;
                }

                if (SWTAccessors.getListVisible(target))
                {
                    if (CBPopupSlider.this.getPopupShell().isVisible())
                    {
                        CBPopupSlider.this.getPopupShell().setVisible(false);
                    }
                }
                else if (active && !CBPopupSlider.this.getPopupShell().isVisible() && target.isFocusControl())
                {
                    Point mid = target.toDisplay(0, 0);
                    int height = target.getBounds().height;
                    Rectangle bounds = CBPopupSlider.this.getPopupShell().getBounds();
                    CBPopupSlider.this.getPopupShell().setBounds(mid.x, mid.y + height, bounds.width, bounds.height);
                    CBPopupSlider.this.getPopupShell().setVisible(true);
                }
            }
        });
    }

    private void addTargetSelectionListener()
    {
        targetSelectionListener = new Listener()
        {
            public void handleEvent(Event event)
            {
                switch (event.type)
                {
                // Falls through on purpose: Enter (DefaultSelection) closes the popup and then
                // also syncs the slider like a plain Selection.
                case SWT.DefaultSelection:
                    deactivate();
                case SWT.Selection:
                    updateSliderValue();
                break;
                }
            }
        };
        target.addListener(SWT.Selection, targetSelectionListener);
        target.addListener(SWT.DefaultSelection, targetSelectionListener);
    }

    protected CBPopupSlider(final Control target, NumberUtilities.Range range, boolean unbounded, DecimalFormat format, Double defaultValue)
    {
        isUnbounded = unbounded;
        this.range = range;
        this.format = format;
        this.target = target;
        this.defaultValue = defaultValue;
        target.addFocusListener(this);
        target.addMouseListener(this);
        target.addDisposeListener(this);

        mouseDownFilter = new Listener()
        {
            public void handleEvent(Event event)
            {
                // Presses on the slider or the target keep the popup open; a press on any other
                // widget closes it.
                if (event.widget != wheel && event.widget != target)
                {
                    deactivate();
                }
            }
        };

        // A display filter sees mouse-down events for every widget, not only those inside the
        // target.
        target.getDisplay().addFilter(SWT.MouseDown, mouseDownFilter);
        addTargetSelectionListener();
    }

    public void widgetDisposed(DisposeEvent e)
    {
        // A null target means disposal already ran, so a second call does nothing.
        if (target == null)
            return;
        target.removeFocusListener(this);
        target.removeMouseListener(this);
        target.removeListener(SWT.Selection, targetSelectionListener);
        target.removeListener(SWT.DefaultSelection, targetSelectionListener);
        target.getShell().removeControlListener(this);
        target.getDisplay().removeFilter(SWT.MouseDown, mouseDownFilter);

        if (wheel != null)
        {
            // The wheel's combined listener is detached from the target's MouseWheel events as
            // well as from the slider itself.
            target.removeListener(SWT.MouseWheel, wheel.getCombinedListener());
            if (!wheel.isDisposed())
            {
                wheel.removeSelectionListener(this);
                wheel.removeFocusListener(this);
            }
        }
        super.widgetDisposed(e);
        target = null;
    }

    public void focusGained(FocusEvent e)
    {
        // Taken before scheduling, so the grow animation is timed from the click or focus change.
        activateTime = System.currentTimeMillis();
        if (target != null)
        {
            // Activation runs asynchronously on the SWT domain so the focus change finishes first;
            // the guard is built on the target.
            ExecDomain.SWT.schedule(new GuardedRunnable(target)
            {                
                @Override
                public void runGuarded()
                {
                    handleActivation();
                }
            }, Exec.ASYNC);
        }
        else
        {
            handleActivation();
        }
    }

    /**
     * Re-reads the target's text into the slider while the slider is idle.
     */
    public void forceRefresh()
    {
        // A parse failure is swallowed, leaving the slider unchanged.
        double value = range.min;
        
        try
        {
            value = parseTextToValue(SWTAccessors.getText(target));
            // Only a slider at rest (state NONE) is updated, so a drag in progress is never
            // overwritten by the text it writes itself.
            if (wheel != null && wheel.sliderState == SWT.NONE && wheel.getValue() != value)
                wheel.setValue(value);
        }
        catch (Throwable e)
        {        
        }
    }

    /**
     * Any failure while reading the value aborts activation before the popup is created or shown.
     */
    void handleActivation()
    {
        double value;

        double stepSize;
        double order;
        double min = range.min;

        try
        {
            String text = SWTAccessors.getText(target);
            // No popup while the target's drop-down list is open.
            if (SWTAccessors.getListVisible(target))
                return;

            try
            {
                value = parseTextToValue(text);
            }
            catch (NullPointerException | NumberFormatException e)
            {
                if (defaultValue == null)
                    return;
                value = defaultValue;
            }

            // Step is one order below the value, but never finer than the format's decimals allow:
            // if orderOfMagnitude gives 2 with 3 decimals, max(-3, 2) - 1 = 1 and the step is 10;
            // if it gives -5, max(-3, -5) - 1 = -4 and the step is 0.0001.
            order = MathUtilities.orderOfMagnitude(value);
            int decimals = getFormat().getMaximumFractionDigits();
            stepSize = Math.pow(10, Math.max(-decimals, order) - 1);
            
            if (wheel != null)
            {
                wheel.setValue(value);
                wheel.setStepSize(stepSize);
            }
        }
        catch (Exception e)
        {
            return;
        }

        active = true;

        // The popup shell, slider, region and listeners are built only the first time; later
        // activations reuse them.
        if (newPopupShellIfNone(target.getParent()))
        {
            // Unbounded use gets the endless wheel driven by step size; bounded use gets a knob
            // over the range.
            if (isUnbounded)
                wheel = new CustomSlider(getPopupShell(), value, stepSize);
            else
                wheel = new CustomSlider(getPopupShell(), range, value);

            // The flag keeps the control listener from being registered twice.
            if (!hasControlListener)
            {
                addControlListener(target);
                hasControlListener = true;
            }

            // Rounds off the bottom corners of the popup
            final Region region = new Region();
            // The full 150 pixel width covers rows 0 to 13; row 14 is inset by 1 pixel and row 15
            // by 2 on each side, which trims the bottom corners.
            region.add(0, 0, CBSlider.WIDTH, CBSlider.HEIGHT - 2);
            region.add(1, 14, CBSlider.WIDTH - 2, 1);
            region.add(2, 15, CBSlider.WIDTH - 4, 1);
            
            getPopupShell().setRegion(region);
            // The region is released together with the popup shell.
            getPopupShell().addDisposeListener(new DisposeListener()
            {
                public void widgetDisposed(DisposeEvent event)
                {
                    region.dispose();
                }
            });
            updateSliderValue();
            wheel.addSelectionListener(this);
            getPopupShell().pack();
        }
        else if (getPopupShell().isVisible()) { return; }

        // Clearing the cached text makes the next updateSliderValue re-read the target.
        lastText = null;
        Point curLocation = calcLocation();
        /**
         * Same location as last time: show at full height right away instead of
         * starting the grow animation.
         */
        if (curLocation.equals(lastLocation))
        {
            height = CBSlider.HEIGHT;
        }
        else
        {
            // A new location starts from height 0 and schedules runGuarded to grow the popup.
            getPopupShell().setLocation(curLocation);
            ExecDomain.SWT.schedule(this, Exec.ASYNC);
            runVisibilityChecker();
            height = 0;
        }
        
        // Width is always CBSlider.WIDTH; height is either final or 0 for the animation.
        getPopupShell().setSize(CBSlider.WIDTH, height);
        activate();
        lastLocation = curLocation;
    }

    /**
     * Returns focus to the control that held it before the slider took it.
     */
    protected void deactivated()
    {
        active = false;
        CBSlider.returnFocus();
    }

    public void runGuarded()
    {
        // Grows 1 pixel per 7 ms: after 56 ms the height is 8, and from 112 ms on it is the full
        // 16 and rescheduling stops.
        height = (int) ((System.currentTimeMillis() - activateTime) / 7);
        if (height < CBSlider.HEIGHT)
            ExecDomain.SWT.schedule(this, Exec.ASYNC);
        else
            height = CBSlider.HEIGHT;

        wheel.redraw();
        getPopupShell().setSize(CBSlider.WIDTH, height);
    }

    @Override
    protected boolean isOkToDeactivate(FocusEvent event)
    {
        // The popup may close only while the slider exists, is not disposed and does not hold
        // focus.
        if (wheel != null && !wheel.isDisposed() && !wheel.isFocusControl())
            return true;
        return false;
    }

    /**
     * While the slider has focus, moving or resizing the shell moves the popup with it instead of
     * the default handling.
     */
    @Override
    public void controlMoved(ControlEvent event)
    {
        if (isOkToDeactivate(null))
            super.controlMoved(event);
        else
            updateLocation();
    }

    @Override
    public void controlResized(ControlEvent event)
    {
        if (isOkToDeactivate(null))
            super.controlResized(event);
        else
            updateLocation();
    }

    /**
     * The popup is only moved when its computed place has changed.
     */
    private void updateLocation()
    {
        Point mid = calcLocation();
        if (!mid.equals(lastLocation))
        {
            getPopupShell().setLocation(mid);
            lastLocation = mid;
        }
    }
    
    /**
     * This method calculates a position that is just below the target control, shifted
     * left if needed so that the popup does not extend past the right edge of the monitor.
     */
    private Point calcLocation()
    {
        Rectangle targetBounds = target.getBounds();
        Rectangle monitorBounds = target.getMonitor().getBounds();
        
        // Right edge of the monitor
        int SLIDER_MAX_X = monitorBounds.x + monitorBounds.width; 
        // Shrinking the copied bounds raises the popup by one pixel.
        targetBounds.height -= 1; // Makes sure the slider doesn't draw on top of the control
        Point popupLoc = target.getDisplay().map(target, null, new Point(-target.getBorderWidth(), targetBounds.height - target.getBorderWidth()));
        
        // ensures the right edge stays on-screen
        if (popupLoc.x + CBSlider.WIDTH > SLIDER_MAX_X)
            popupLoc.x = SLIDER_MAX_X - CBSlider.WIDTH;
        
        return popupLoc;
    }

    public void widgetDefaultSelected(SelectionEvent e)
    {
        widgetSelected(e);
    }

    public void widgetSelected(SelectionEvent e)
    {
        // The value is written with the field's format, so an integer field gets an integer.
        String text = getFormat().format(wheel.getValue());
        // The return value tells whether the text changed; unchanged text fires no event.
        boolean modified = SWTAccessors.setText(target, text);
        if (e.detail == SWT.HOME)
        {
            dragStarted = true;
        }

        if (modified)
        {
            Listener[] listeners = target.getListeners(SWT.DefaultSelection);

            if (listeners.length > 0)
            {
                Event event = new Event();
                event.widget = target;
                event.time = e.time;
                event.display = target.getDisplay();
                event.type = SWT.DefaultSelection;

                if (dragStarted)
                {
                    event.detail = SWT.HOME;
                    dragStarted = false;
                }                    
                else
                    event.detail = SWT.DRAG;

                for (Listener listener: listeners)
                {
                    // The popup's own listener is skipped: its DefaultSelection case would
                    // deactivate the popup in the middle of a drag.
                    if (listener != targetSelectionListener)
                        listener.handleEvent(event);
                }
            }
        }

        if (editSupport != null)
        {
            // Every selected row gets the same text, so one drag edits the whole selection.
            for (Object element: SelectionUtilities.elements(editSupport.getViewer().getSelection()))
                editSupport.setValue(element, text, true);
        }

    }

    /**
     * Only Text targets are synced; text that equals the cached copy is skipped, and parse errors
     * are ignored.
     */
    private void updateSliderValue()
    {
        if (wheel != null && target instanceof Text)
        {
            try
            {
                if (lastText == null || !lastText.equals(SWTAccessors.getText(target)))
                {
                    lastText = SWTAccessors.getText(target);
                    wheel.setValue(parseTextToValue(lastText));
                }
            }
            catch (Throwable t)
            {

            }
        }
    }

    NumberFormat getFormat()
    {
        if (format == null)
        {
            int max = 0;
            String text = SWTAccessors.getText(target);
            if (text != null)
            {
                // Decimals are taken from the digits after the point, e.g. "12.345" gives 6 - 3 =
                // 3, and "12" gives none. The result is cached for all later calls.
                int decimal = text.indexOf('.');
                max = decimal < 0 ? 0 : (text.length() - (decimal + 1));
            }
            if (max < 0)
                max = 0;
            format = TextUtilities.decimalFormatFix(max);
        }
        return format;
    }

    public void mouseDoubleClick(MouseEvent e)
    {
    }

    public void mouseDown(MouseEvent e)
    {
        // A click on an already focused target re-runs activation, which reopens a closed popup.
        focusGained(null);
    }

    public void mouseUp(MouseEvent e)
    {
    }

    /**
     * True only when the slider exists, is not disposed and holds focus.
     */
    public boolean hasFocus()
    {
        if (wheel != null && !wheel.isDisposed() && wheel.isFocusControl())
            return true;
        return false;
    }
    
    public static CBPopupSlider attach(Text widget, double min, double max)
    {
        return new CBPopupSlider(widget, min, max, false, null);
    }

    public static CBPopupSlider attach(Text widget, double min, double max, DecimalFormat format)
    {
        return new CBPopupSlider(widget, min, max, false, format);
    }
    
    public static CBPopupSlider attach(TextCellEditor editor, TableEditSupport<?, ?> tableSupport, DecimalFormat format)
    {
        // Zero bounds with unbounded set produce the wheel slider.
        return new CBPopupSlider(editor, tableSupport, 0, 0, true, format);
    }

    public static CBPopupSlider attach(TextCellEditor editor, TableEditSupport<?, ?> tableSupport, double min, double max, DecimalFormat format)
    {
        return new CBPopupSlider(editor, tableSupport, min, max, false, format);
    }

    /**
     * Uses Double.parseDouble, which throws on null and on unparseable text; callers either catch
     * it or fall back to defaultValue.
     */
    public double parseTextToValue(String text)
    {
        return Double.parseDouble(text);
    }

    /**
     * Slider whose targetWidget is the popup's target and which refreshes step size and value each
     * time it takes focus.
     */
    class CustomSlider extends CBSlider
    {
        public CustomSlider(Composite parent, double value, double stepSize)
        {
            super(parent, value, stepSize);
            targetWidget = target;
        }

        public CustomSlider(Shell shell, NumberUtilities.Range range, double val)
        {
            super(shell, range, val);
            targetWidget = target;
        }
        
        public boolean setFocus()
        {
            try
            {
                // Same step rule as handleActivation, applied to the slider's current value; any
                // failure still lets focus be taken.
                double order = MathUtilities.orderOfMagnitude(value);
                int decimals = getFormat().getMaximumFractionDigits();
                setStepSize(Math.pow(10, Math.max(-decimals, order) - 1));
                
                if (target instanceof Text)
                    setValue(Double.parseDouble(SWTAccessors.getText(target)));
            }
            catch (Throwable t) {}
            return super.setFocus();
        }
    }
    
    /**
     * True only when the current popup's shell is the display's active shell.
     */
    public static boolean isSliderActive()
    {
        PopupShell popup = getCurrentPopup();
        if (popup == null)
        {
            return false;
        }
        else if (Display.getCurrent().getActiveShell() == popup.getPopupShell())
        {
            return true;
        }
        return false;
    }
}
