/*
 * A double-buffered canvas that acts as a push button: it paints an image, a border and an
 * optional text band, and fires Selection on Return, on space, or on a left click released inside.
 * Mouse enter, exit and drag-moves flip the hover flag and call runTransition. runTransition steps
 * the transition counter through display timer callbacks to run. paintControl turns the counter
 * into a zoom of the image's centre and into colours blended between the hover colours and the
 * resting colours.
 */
package org.welrano.ui;

import org.welrano.rcp.ColorRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.ui.themes.ColorUtil;

/**
 * Displays a scaled image and optionally text overlay. It animates the image
 * scale up an down when the mouse hovers over the image.
 * 
 */
public class ImageButton extends Canvas implements PaintListener,
        MouseMoveListener, MouseListener, MouseTrackListener, KeyListener,
        FocusListener, Runnable {

    /**
     * Largest crop of the image at full hover: at transition 10 the drawn source covers the
     * central 85% of each side, which reads as a 15% zoom in.
     */
    private static final float ZOOM_FACTOR = 15f / 100f;
    /**
     * Number of hover steps between rest and full hover; runTransition also passes it to timerExec
     * as the delay in milliseconds, so a full fade takes about ten 10 ms ticks.
     */
    private static final int TRANSITION_STEPS = 10;

    /**
     * True between a left-button press on the control and the next mouse-up; mouseUp reads it to
     * decide whether a release counts as a click.
     */
    private boolean mouseDown = false;
    private boolean mouseOver = false;
    private Image image;
    private Image mouseOverImage;
    private String text;
    private int verticalTextAlignment;
    private int horizontalTextAlignment;
    /**
     * Height in pixels of the band painted behind the text; with the default 0 the band fill draws
     * nothing.
     */
    private int textAreaHeight;
    private Color textColor;
    private Color textBgColor;
    private Color textBgHoverColor;
    private Color hoverColor;
    /**
     * Alpha of the text band, from 0 transparent to 255 opaque.
     */
    private int textBgAlpha = 255;
    /**
     * Hover progress kept within 0..TRANSITION_STEPS by runTransition; paintControl turns it into
     * the zoom and the colour blend.
     */
    private int transition = 0; // 0 to 10 ratio

    public ImageButton(Composite parent, int style) {
        // Double buffering keeps the frequent animated redraws from flickering.
        super(parent, style | SWT.DOUBLE_BUFFERED);
        init();
    }

    /**
     * The control listens to its own events for everything it handles, so these registrations must
     * happen before any event is delivered.
     */
    private void init() {
        addPaintListener(this);
        addMouseMoveListener(this);
        addMouseTrackListener(this);
        addMouseListener(this);
        addKeyListener(this);
        addFocusListener(this);
    }

    /**
     * The same typed listener is registered for Selection and DefaultSelection, but this control
     * itself fires only Selection, from keyPressed and mouseUp. A null listener makes SWT.error
     * throw.
     */
    public void addSelectionListener(final SelectionListener listener) {
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        TypedListener typedListener = new TypedListener(listener);
        addListener(SWT.Selection, typedListener);
        addListener(SWT.DefaultSelection, typedListener);
    }

    /*
     * @see org.eclipse.swt.widgets.Control#computeSize(int, int, boolean)
     */
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // With an image, the preferred size is the image bounds plus a one-pixel border on each
        // side, and the hints are ignored; this matches the 1-pixel inset paintControl uses.
        // Without an image the canvas default applies.
        if (image != null) {
            Rectangle bounds = image.getBounds();
            return new Point(bounds.width + 2, bounds.height + 2);
        }
        return super.computeSize(wHint, hHint, changed);
    }

    /*
     * @see
     * org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent
     * )
     */
    public void keyPressed(KeyEvent event) {
        // Return or space fires Selection at once on key press, without the armed check that mouse
        // clicks go through.
        if (event.keyCode == SWT.CR || event.character == ' ') {
            notifyListeners(SWT.Selection, new Event());
        }
    }

    /*
     * @see
     * org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events
     * .KeyEvent)
     */
    public void keyReleased(KeyEvent event) {
        // nothing
    }

    /*
     * @see
     * org.eclipse.swt.events.MouseTrackListener#mouseEnter(org.eclipse.swt.
     * events.MouseEvent)
     */
    public void mouseEnter(MouseEvent event) {
        mouseOver = true;
        runTransition();
    }

    /*
     * @see
     * org.eclipse.swt.events.MouseTrackListener#mouseExit(org.eclipse.swt.events
     * .MouseEvent)
     */
    public void mouseExit(MouseEvent event) {
        mouseOver = false;
        runTransition();
    }

    /*
     * @see
     * org.eclipse.swt.events.MouseTrackListener#mouseHover(org.eclipse.swt.
     * events.MouseEvent)
     */
    public void mouseHover(MouseEvent event) {
        // nothing
    }

    /*
     * @see
     * org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt
     * .events.MouseEvent)
     */
    public void mouseDoubleClick(MouseEvent event) {
        // nothing
    }

    /*
     * @see org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events
     * .MouseEvent)
     */
    public void mouseDown(MouseEvent event) {
        // Only the left button arms the click; other buttons never set the flag that mouseUp
        // checks.
        if (event.button == 1) {
            mouseDown = true;
            redraw();
        }
    }

    /*
     * @see org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.
     * MouseEvent)
     */
    public void mouseUp(MouseEvent event) {
        // The armed state is read before it is cleared, so every mouse-up disarms the button
        // whether or not it fires.
        boolean armed = mouseDown;
        mouseDown = false;
        // A release outside drops the hover flag without starting a transition. A release inside
        // fires Selection only if the press also started here and the pointer is still counted as
        // over.
        if (!contains(event)) {
            mouseOver = false;
        } else if (mouseOver == true && armed) {
            notifyListeners(SWT.Selection, new Event());
        }
    }

    /*
     * @see
     * org.eclipse.swt.events.MouseMoveListener#mouseMove(org.eclipse.swt.events
     * .MouseEvent)
     */
    public void mouseMove(MouseEvent event) {
        // Hover is recomputed from the position only while the button is held; otherwise
        // mouseEnter and mouseExit drive it. A change of state restarts the fade in the new
        // direction.
        if (mouseDown == true) {
            boolean hover = mouseOver;
            mouseOver = contains(event);
            if (hover != mouseOver) {
                runTransition();
            }
        }
    }

    /*
     * @see
     * org.eclipse.swt.events.PaintListener#paintControl(org.eclipse.swt.events
     * .PaintEvent)
     */
    public void paintControl(PaintEvent event) {
        Point size = getSize();
        // One less than the size because the outline covers width+1 by height+1 pixels, so the
        // border lands on the last row and column.
        Rectangle rectangle = new Rectangle(0, 0, size.x - 1, size.y - 1);
        if (image != null) {
            // Draw Image
            int imageWidth = size.x - 2;
            int imageHeight = size.y - 2;
            // Example: a 102 by 102 control gives a 100 by 100 target. At transition 10 the scale
            // is 0.85, the source is 85 by 85 at offset 7, and it is stretched over 100 by 100.
            // The source is taken in image coordinates from the control size, so it lines up with
            // the image only when the control is sized by computeSize.
            float scale = 1.0f - (transition / (float) TRANSITION_STEPS)
                    * ZOOM_FACTOR;
            int width = (int) (imageWidth * scale);
            int height = (int) (imageHeight * scale);
            int xOffset = (imageWidth - width) / 2;
            int yOffset = (imageHeight - height) / 2;
            Rectangle source = new Rectangle(xOffset, yOffset, width, height);
            event.gc.drawImage(image, source.x, source.y, source.width,
                    source.height, 1, 1, imageWidth, imageHeight);
        } else {
            // Draw fill
            event.gc.fillRectangle(rectangle);
        }

        // Without a hover colour the border keeps the foreground. The temporary Color is disposed
        // right after use.
        Color blend = blendColor(hoverColor != null ? hoverColor : getForeground(), getForeground());
        event.gc.setForeground(blend);
        event.gc.drawRectangle(rectangle);
        blend.dispose();

        // Paint text
        if (text != null) {
            Point textExtent = event.gc.textExtent(text);
            int x = 0;
            int y = 0;
            int top = 0;
            // Any alignment not listed leaves x at 0; SWT.END is accepted both for right and for
            // bottom.
            switch (horizontalTextAlignment) {
            case SWT.LEFT:
                x = 0;
                break;
            case SWT.RIGHT:
            case SWT.END:
                x = size.x - textExtent.x;
                break;
            case SWT.CENTER:
                x = (size.x - textExtent.x) / 2;
                break;
            }
            // For top and bottom the text is centred inside the band, but for CENTER the band is
            // centred and the text is centred on the whole control. Example for BOTTOM: height
            // 100, band 20 and text 14 give top 79 and y 82. Unlisted values keep the band and the
            // text at the top edge with y 0.
            switch (verticalTextAlignment) {
            case SWT.BEGINNING:
            case SWT.TOP:
                y = 0 + (textAreaHeight - textExtent.y) / 2;
                top = 0;
                break;
            case SWT.BOTTOM:
            case SWT.END:
                top = size.y - 1 - textAreaHeight;
                y = top + (textAreaHeight - textExtent.y) / 2;
                break;
            case SWT.CENTER:
                top = (size.y - textAreaHeight) / 2;
                y = (size.y - textExtent.y) / 2;
                break;
            }

            if (textBgColor != null) {
                // textBgHoverColor is set only by setHoverColor with a non-null colour; until then
                // the band keeps textBgColor.
                Color color = blendColor(textBgHoverColor != null ? textBgHoverColor : textBgColor, textBgColor);
                event.gc.setBackground(color);
                // draw rectangle around text
                event.gc.setAlpha(textBgAlpha);
                // The band starts one pixel in from each side so it stays inside the border;
                // rectangle.width - 1 equals size.x - 2.
                event.gc.fillRectangle(1, top,
                        rectangle.width - 1, textAreaHeight);
                // Alpha goes back to opaque so the text drawn next is not faded along with the
                // band.
                event.gc.setAlpha(255);
                // The blended colour is created on every paint, so it is disposed here.
                color.dispose();
            }

            if (textColor != null) {
                event.gc.setForeground(textColor);
            }
            // Drawn with a transparent background so the band or the image shows behind the
            // glyphs. Without textColor the text uses the GC's current foreground, which is the
            // blended border colour set above.
            event.gc.drawText(text, x, y, true);
        }
    }

    /*
     * @see org.eclipse.swt.events.FocusListener#focusGained(org.eclipse.swt.events
     * .FocusEvent)
     */
    public void focusGained(FocusEvent event) {
        redraw();
    }

    /*
     * @see
     * org.eclipse.swt.events.FocusListener#focusLost(org.eclipse.swt.events.FocusEvent
     * )
     */
    public void focusLost(FocusEvent event) {
        redraw();
    }

    /**
     * Edges count as inside: x from 0 to the width and y from 0 to the height, both inclusive.
     */
    private boolean contains(MouseEvent event) {
        if (event.x < 0 || event.y < 0) {
            return false;
        }
        Point size = getSize();
        if (event.x > size.x || event.y > size.y) {
            return false;
        }
        return true;
    }

    /**
     * @return the image stored as mouse over image
     */
    public Image getMouseOverImage() {
        return mouseOverImage;
    }

    /**
     * Stores an image for the mouse over state (null for none, default).
     * 
     * @param mouseOverImage
     *            the mouse over image
     */
    public void setMouseOverImage(Image mouseOverImage) {
        this.mouseOverImage = mouseOverImage;
    }

    public Image getImage() {
        return image;
    }

    /**
     * None of these setters calls redraw, so a change shows only on the next paint.
     */
    public void setImage(Image image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getHorizontalTextAlignment() {
        return horizontalTextAlignment;
    }

    public void setHorizontalTextAlignment(int horizontalTextAlignment) {
        this.horizontalTextAlignment = horizontalTextAlignment;
    }

    public int getVerticalTextAlignment() {
        return verticalTextAlignment;
    }

    public void setVerticalTextAlignment(int verticalTextAlignment) {
        this.verticalTextAlignment = verticalTextAlignment;
    }

    public int getTextAreaHeight() {
        return textAreaHeight;
    }

    public void setTextAreaHeight(int textAreaHeight) {
        this.textAreaHeight = textAreaHeight;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public void setTextBgColor(Color textBgColor) {
        this.textBgColor = textBgColor;
    }

    public void setTextBgAlpha(int textBgAlpha) {
        this.textBgAlpha = textBgAlpha;
    }

    /**
     * Moves transition one step toward the current hover state and clamps it at either end. Only
     * while it lies strictly between 0 and TRANSITION_STEPS does it schedule run on the display
     * timer, which calls back here, so the loop stops on its own at either end. Each call also
     * redraws.
     */
    void runTransition() {
        if (mouseOver) {
            transition++;
        } else {
            transition--;
        }
        if (transition >= TRANSITION_STEPS) {
            transition = TRANSITION_STEPS;
        } else if (transition <= 0) {
            transition = 0;
        } else {
            getDisplay().timerExec(TRANSITION_STEPS, this);
        }
        redraw();
    }

    public void run() {
        // A timer can fire after the control is disposed; returning here avoids touching the
        // disposed widget.
        if (isDisposed())
            return;
        runTransition();
    }

    private int blendColorValue(int col1, int col2) {
        // Weighted mix of two channels by transition, giving col1 at full hover and col2 at rest.
        // Example: transition 4, col1 200 and col2 100 give (800 + 600) / 10 = 140.
        int result = (transition * col1 + (TRANSITION_STEPS - transition)
                * col2)
                / TRANSITION_STEPS;
        return Math.min(255, result);
    }

    /**
     * Returns a new Color that the caller must dispose, as paintControl does after each use.
     */
    private Color blendColor(Color col1, Color col2) {
        int r = blendColorValue(col1.getRed(), col2.getRed());
        int g = blendColorValue(col1.getGreen(), col2.getGreen());
        int b = blendColorValue(col1.getBlue(), col2.getBlue());
        return new Color(getDisplay(), r, g, b);
    }

    /**
     * The band hover colour is a mix of the hover colour and black, fetched through ColorRegistry.
     * Passing null clears only hoverColor, and a band hover colour derived earlier stays in place.
     */
    public void setHoverColor(Color fgHoverColor) {
        this.hoverColor = fgHoverColor;
        if (fgHoverColor != null) {
            textBgHoverColor = ColorRegistry.getSWTColor(ColorUtil.blend(
                    fgHoverColor.getRGB(), SWTUtilities.BLACK.getRGB()));
        }
    }
}
