/*
 * Paints one shelf item's title bar at a time, using bounds and hover, open and focus flags held
 * on the renderer, so callers set those for the item before each paint call. initialize must run
 * first, because it stores the parent shelf and fills the colours and fonts from the registries.
 * computeSize derives a title height from the bold font, the image and the addon, and caches it on
 * the item. getBackgroundImage lazily builds one gradient strip per state; dispose frees those
 * strips.
 */
package org.welrano.ui.pshelf;

import org.welrano.rcp.ColorRegistry;
import org.welrano.rcp.FontRegistry;
import org.welrano.util.TextUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class PShelfRenderer {
	public static final int IMAGE_MARGIN = 6;
	private static final int TEXT_MARGIN = 6;
	private static final int MARGIN = 0;
	public static final int SPACING = 8;

	/**
	 * Holds one lazily created strip each for the hover, focus, open and normal states, indexed 0
	 * to 3.
	 */
	private Image[] backImages = new Image[4];
	private Color gradient1;
	private Color gradient2;
	private Color selectedGradient1;
	private Color selectedGradient2;
	private Color hoverGradient1;
	private Color hoverGradient2;
	private Color lineColor;
	private Color lineColorLight;

	private Font font;
	private Font initialFont;
	private Font selectedFont;

	private Rectangle bounds = new Rectangle(0, 0, 0, 0);

	private PShelf parent;
	private boolean open;
	private boolean hover;
	private Color selectedForeground;
	private Color foreground;
	private boolean focus;
	private boolean disposed = false;

	public boolean isFocus() {
		return focus;
	}

	public void setFocus(boolean focus) {
		this.focus = focus;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	public void setBounds(int x, int y, int width, int height) {
		setBounds(new Rectangle(x, y, width, height));
	}

	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}

	public boolean isHover() {
		return hover;
	}

	public void setHover(boolean hover) {
		this.hover = hover;
	}

	public boolean isOpen() {
		return open;
	}

	public void setSelected(boolean open) {
		this.open = open;
	}

	/**
	 * Once item.titleSize is set it is returned unchanged, so later width hints are ignored until
	 * something clears it.
	 */
	public Point computeSize(int wHint, int hHint, PShelfItem item) {
		if (item.titleSize != null) {
			return item.titleSize;
		}

		int width = 0;
		int height = 1;
		FontData stringExtent = FontRegistry.getFontMetrics(selectedFont);
		// Converts the font's point height to pixels as points × vertical DPI / 72, using integer
		// division. At 10 pt and 96 dpi this gives 960 / 72 = 13.
		height *= stringExtent.getHeight() * Display.getDefault().getDPI().y / 72;
		// 18 px of padding is added. The height is then raised to the image height or the default
		// addon height if either is taller.
		height += 18;

		if (item.getImage() == null) {
			height = height;
		} else {
			height = Math.max(item.getImage().getBounds().height, height);
		}

		height = Math.max(height, height);
		height = Math.max(height, item.getDefaultAddonSize().y);
		
		height = height + MARGIN;
		// Odd heights are bumped to the next even value; for example, 13 + 18 = 31 becomes 32.
		if (height % 2 != 0) {
			height += 1;
		}

		item.titleSize = new Point(wHint, height);
		return item.titleSize;
	}

	public void paint(GC gc, PShelfItem item) {
		if (!item.showTtitle()) {
			return;
		}
		Color shelfForeground = parent.getForeground();
		// Hover takes precedence over the open state when the gradient colours are chosen.
		if (isHover()) {
			gc.setForeground(hoverGradient1);
			gc.setBackground(hoverGradient2);
		} else {
			if (isOpen()) {
				gc.setForeground(selectedGradient1);
				gc.setBackground(selectedGradient2);
			} else {
				gc.setForeground(gradient1);
				gc.setBackground(gradient2);
			}
		}

		gc.fillGradientRectangle(getBounds().x, getBounds().y, getBounds().width, getBounds().height, true);
		PShelfItem[] items = parent.getItems();
		// Each title gets a top separator line, except the first item when the shelf has the
		// SWT.BORDER style.
		if (items[0] != item || (parent.getStyle() & SWT.BORDER) == 0) {
			gc.setForeground(item.hasLightArrows() ? lineColorLight : lineColor);
			gc.drawLine(0, getBounds().y, getBounds().width - 1, getBounds().y);
		}
		// Only the last item gets a bottom line, and only while it is closed, since an open body
		// follows it.
		if (items[items.length - 1] == item && !isOpen()) {
			gc.setForeground(item.hasLightArrows() ? lineColorLight : lineColor);
			gc.drawLine(0, getBounds().y + getBounds().height - 1, getBounds().width - 1, getBounds().y + getBounds().height - 1);
		}
		boolean leftAlignImage = PShelfRenderer.IMAGE_MARGIN != 0;
		int imageXStart = IMAGE_MARGIN;

		if ((item.getImage() != null) && leftAlignImage) {

			Rectangle imageBounds = item.getImage().getBounds();


			// Centres the image vertically, and an odd leftover pixel goes to the top. With a 30
			// px title and a 15 px image, 15 / 2 = 7, plus 1, gives 8.
			int yStart = ((getBounds().height - imageBounds.height) / 2);
			if ((getBounds().height - imageBounds.height) % 2 != 0) {
				yStart += 1;
			}

			gc.drawImage(item.getImage(), IMAGE_MARGIN, getBounds().y + yStart);
			// The text start moves past the image and the spacing, so a 16 px image puts it at 6 +
			// 16 + 8 = 30.
			imageXStart += (imageBounds.width + SPACING);
		}

		// Open items use selectedFont, the bold variant, and selectedForeground. Either foreground
		// falls back to the shelf's own foreground when it is null.
		if (isOpen()) {
			gc.setFont(selectedFont);
			gc.setForeground(selectedForeground != null ? selectedForeground : shelfForeground);

		} else {
			gc.setFont(font);
			gc.setForeground(foreground != null ? foreground : shelfForeground);
		}

		int yStart = ((getBounds().height - gc.getFontMetrics().getHeight()) / 2);
		yStart = yStart - MARGIN;

		if ((getBounds().height - gc.getFontMetrics().getHeight()) % 2 != 0) {
			yStart = yStart + 1;
		}

		int wp = imageXStart;

		// The Rectangle returned by getLabelBounds is updated in place with the text position.
		Rectangle bounds = item.getLabelBounds();
		bounds.x = wp + item.getTitleIndent();
		bounds.y = getBounds().y + yStart;
		// When the item has a label control, no text is drawn here; the label is given the chosen
		// font and colour instead, and the layout positions it.
		if (item.hasLabel()) {
			item.setLabelFont(gc.getFont());
			item.setLabelForeground(gc.getForeground());
		}

		else {
			// Otherwise the text width is the title width minus both margins, and minus the image
			// width and one more margin when an image is present. The text is then shortened to
			// fit that width.
			bounds.width = getBounds().width - IMAGE_MARGIN-IMAGE_MARGIN;
			bounds.height = font.getFontData()[0].getHeight();

			if (item.getImage() != null) {
				bounds.width -= item.getImage().getBounds().width;
				bounds.width -= IMAGE_MARGIN;
			}

			gc.drawString(TextUtilities.shortenText(item.getText(), gc, bounds.width), bounds.x, bounds.y, true);
		}

		if ((item.getImage() != null) && (!leftAlignImage)) {
			yStart = ((getBounds().height - item.getImage().getBounds().height) / 2);

			if ((getBounds().height - item.getImage().getBounds().height) % 2 != 0) {
				yStart += 1;
			}

			gc.drawImage(item.getImage(), getBounds().width - IMAGE_MARGIN - item.getImage().getBounds().width, getBounds().y + yStart);
		}

		if (isFocus()) {
			// The focus rectangle is inset by 1 px inside the title bounds.
			gc.drawFocus(1, getBounds().y + 1, getBounds().width - 2, getBounds().height - 1);
		}
	}

	/**
	 * The open and normal gradients both use the background colour, the hover gradient uses the
	 * hover colour, and both line colours use the border colour. font is the parent's font, and
	 * selectedFont is a bold font with the same name and size.
	 */
	public void initialize(PShelf m_parent) {
		this.parent = m_parent;


		selectedGradient1 = ColorRegistry.getBackgroundColor();
		selectedGradient2 = ColorRegistry.getBackgroundColor();
		hoverGradient1 = ColorRegistry.getHoverColor();
		hoverGradient2 = ColorRegistry.getHoverColor();

		gradient1 = ColorRegistry.getBackgroundColor();
		gradient2 = ColorRegistry.getBackgroundColor();
		lineColor = ColorRegistry.getBorderColor();
		lineColorLight = ColorRegistry.getBorderColor();
		foreground = ColorRegistry.getText1Color();

		FontData fd = this.parent.getFont().getFontData()[0];
		initialFont = FontRegistry.getFont(fd.getName(), fd.getHeight(), SWT.BOLD);

		font = FontRegistry.getFont(fd);
		selectedFont = initialFont;
	}

	public void setSelectedForeground(Color foreground) {
		this.selectedForeground = foreground;
	}

	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	public void dispose() {
		for (Image image : backImages) {
			if (image != null) {
				image.dispose();
			}
		}
		disposed = true;
	}

	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * The states are checked in the order hover, focus, open, normal, so a hovered item that is
	 * also open gets the hover strip.
	 */
	public Image getBackgroundImage() {
		if (isHover()) {
			return getImage(0);
		} else if (isFocus()) {
			return getImage(1);
		} else if (isOpen()) {
			return getImage(2);
		} else {
			return getImage(3);
		}
	}

	/**
	 * Each strip is 16 px wide and as tall as bounds.height when it is first built. It is cached
	 * after that, so later changes to the bounds do not resize it.
	 */
	private Image getImage(int imageIndex) {
		if (backImages[imageIndex] == null) {
			backImages[imageIndex] = new Image(Display.getDefault(), 16, bounds.height);
			GC gc = new GC(backImages[imageIndex]);
			switch (imageIndex) {
			case 0:
				gc.setForeground(hoverGradient1);
				gc.setBackground(hoverGradient2);
				break;
			case 1:
				gc.setForeground(gradient1);
				gc.setBackground(gradient2);
				break;
			case 2:
				gc.setForeground(selectedGradient1);
				gc.setBackground(selectedGradient2);
				break;
			case 3:
				gc.setForeground(gradient1);
				gc.setBackground(gradient2);
				break;
			}

			// The gradient starts yStart pixels above the strip. With a 30 px height and a 14 px
			// font height, yStart is 8, so the fill runs from -8 down to 30.
			int yStart = ((bounds.height - gc.getFontMetrics().getHeight()) / 2);
			gc.fillGradientRectangle(0, -yStart, 16, bounds.height + yStart, true);
			gc.dispose();
		}

		return backImages[imageIndex];

	}


	/**
	 * Weights c1 by ratio percent and c2 by the rest. With ratio 25, c1 200 and c2 100: (5000 +
	 * 7500) / 100 = 125.
	 */
	private static int blend(int c1, int c2, int ratio) {
		return (ratio * c1 + (100 - ratio) * c2) / 100;
	}

	private static RGB blend(RGB c1, RGB c2, int ratio) {
		int r = blend(c1.red, c2.red, ratio);
		int g = blend(c1.green, c2.green, ratio);
		int b = blend(c1.blue, c2.blue, ratio);
		return new RGB(r, g, b);
	}

	/**
	 * Builds a new Color on the default display on each call, blending each channel separately.
	 */
	public static Color createNewBlendedColor(Color co1, Color co2, int percentageCo1) {
		return new Color(Display.getDefault(), blend(co1.getRGB(), co2.getRGB(), percentageCo1));
	}
}
