/*
 * Shows a colour combo with a small swatch canvas to its left that mirrors the combo's text.
 * modifyText parses each text change: a '#' hex colour fills the swatch with that colour, the NONE
 * text shows the 'none' icon, and any other text leaves the swatch as it was. A left click on the
 * swatch selects the PICK_COLOR item and fires Selection on the combo, so the combo's own
 * listeners handle the pick.
 */
package org.welrano.ui;

import org.welrano.rcp.ColorRegistry;
import org.welrano.swt.ImageRegistry;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class ColorCombo extends Composite implements MouseListener, ModifyListener, PaintListener {

	/**
	 * Text that modifyText compares against to decide when to show the 'none' icon.
	 */
	final public static String NONE = I18N.NONE.toString();

	private static final Image IMAGE_COLOR_NONE = ImageRegistry.getPluginImage(Activator.ID, "/icons/color_none.png");

	/**
	 * 
	 * @param parent
	 * @param style
	 *            - SWT style for the {@link CBCombo}
	 */
	public ColorCombo(Composite parent, int style) {
		// The wrapper composite always gets SWT.NONE; the caller's style goes only to the CBCombo
		// made in init.
		super(parent, SWT.NONE);
		init(style);
	}

	private void init(int style) {
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		this.setLayout(layout);

		color = new Canvas(this, SWT.DOUBLE_BUFFERED);
		// This size only feeds the grid hints below: 25 pixels wide and height 1, so the row
		// height comes from the combo while the swatch fills vertically.
		color.setSize(25, 1);
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
		data.widthHint = color.getSize().x;
		data.heightHint = color.getSize().y;
		color.setLayoutData(data);
		color.addMouseListener(this);
		color.addPaintListener(this);

		combo = new CBCombo(this, style);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		combo.addModifyListener(this);
	}

	/*
	 * Update the color swatch
	 * 
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent
	 * )
	 */
	@Override
	public void modifyText(ModifyEvent event) {
		String newText = combo.getText();
		if (isValidColorString(newText)) {
			// it's a hex string
			RGB rgb = SWTUtilities.fromRGBString(stripSource(newText).substring(1));
			// The image is cleared first so the paint listener stops drawing the 'none' icon over
			// the colour.
			color.setBackgroundImage(null);
			color.setBackground(ColorRegistry.getSWTColor(rgb));
		} else {
			if (newText.equals(I18N.NONE.toString())) {
				color.setBackground(null);
				color.setBackgroundImage(IMAGE_COLOR_NONE);
			}
		}
	}

	public void mouseDoubleClick(MouseEvent e) {
		// nothing to do
	}

	public void mouseDown(MouseEvent e) {
		if (e.button == 1) {
			mouseButtonPressed = true;
		}
	}

	public void mouseUp(MouseEvent e) {
		// Acts only when the press also began on the swatch with the left button; the flag is
		// cleared on every release.
		if (mouseButtonPressed) {
			int idx = ArrayUtilities.firstIndexOfEquals(combo.getItems(), CBTableColumn.PICK_COLOR);
			combo.select(idx);
			Event newEvent = new Event();
			// The mouse's state mask is copied to the new event so listeners can see modifier keys
			// held during the click.
			newEvent.stateMask = e.stateMask;
			combo.notifyListeners(SWT.Selection, newEvent);
		}
		mouseButtonPressed = false;
	}

	public CBCombo getCombo() {
		return combo;
	}

	public static boolean isValidColorString(String text) {
		if (text.startsWith("#")) {
			text = stripSource(text);
			// len counts the characters after '#'; only 6 or 8 are accepted.
			int len = text.length() - 1;
			if (len != 6 && len != 8) {
				// wrong length
				return false;
			} else {
				// Valid only when TextUtilities.filter, given the hex digit set, returns exactly
				// len characters, e.g. "#12AB3F" has len 6.
				if (len == TextUtilities.filter(text, "0123456789ABCDEFabcdef").length()) {
					return true;
				} else {
					// not hex digits
					return false;
				}
			}
		}
		return false;
	}

	public static String stripSource(String text) {
		int i = text.indexOf('(');
		// i > 0 leaves text that starts with '(' unchanged; otherwise the character before '(' is
		// cut too, so "#FF0000 (theme)" becomes "#FF0000".
		if (i > 0) {
			// remove the trailing "(source)" from the color string
			return text.substring(0, i - 1);
		}
		return text;
	}

	private CBCombo combo;

	private Canvas color;
	private boolean mouseButtonPressed = false;

	@Override
	public void paintControl(PaintEvent e) {
		GC gc = e.gc;
		Rectangle bounds = color.getClientArea();
		// GTK draws no background image on a canvas that had a background colour, so the "none"
		// image is drawn here, stretched over the swatch.
		Image image = color.getBackgroundImage();
		if (image != null) {
			Rectangle size = image.getBounds();
			gc.drawImage(image, 0, 0, size.width, size.height, 0, 0, bounds.width, bounds.height);
		}
		// Shrinking by one keeps the outline inside the client area, since drawRectangle covers
		// width + 1 pixels.
		bounds.width--;
		bounds.height--;
		gc.setForeground(ColorRegistry.getBorderColor());
		gc.drawRectangle(bounds);
	}
}
