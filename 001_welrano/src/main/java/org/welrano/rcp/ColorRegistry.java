package org.welrano.rcp;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * The shared colours of the UI theme. The colours are owned here; callers never dispose them.
 * UI thread only.
 */
public final class ColorRegistry {

	private static final Map<RGB, Color> COLORS = new HashMap<>();

	private ColorRegistry() {}

	private static Color system(int id) {
		return Display.getDefault().getSystemColor(id);
	}

	public static Color getBackgroundColor() {
		return system(SWT.COLOR_WIDGET_BACKGROUND);
	}

	public static Color getBackgroundSelectedColor() {
		return system(SWT.COLOR_LIST_SELECTION);
	}

	public static Color getBorderColor() {
		return system(SWT.COLOR_WIDGET_NORMAL_SHADOW);
	}

	/**
	 * The fill of text fields and combos.
	 */
	public static Color getForeground1Color() {
		return system(SWT.COLOR_LIST_BACKGROUND);
	}

	public static Color getHoverColor() {
		return system(SWT.COLOR_WIDGET_LIGHT_SHADOW);
	}

	public static Color getPressColor() {
		return system(SWT.COLOR_WIDGET_NORMAL_SHADOW);
	}

	public static Color getSystemSelectionColor() {
		return system(SWT.COLOR_LIST_SELECTION);
	}

	public static Color getText1Color() {
		return system(SWT.COLOR_WIDGET_FOREGROUND);
	}

	public static boolean isDarkTheme() {
		return Display.isSystemDarkTheme();
	}

	/**
	 * The colour of "#rrggbb" text, or null for any other text.
	 */
	public static RGB getRGB(String text) {
		if (text == null || !text.matches("#[0-9a-fA-F]{6}"))
			return null;
		int v = Integer.parseInt(text.substring(1), 16);
		return new RGB((v >> 16) & 0xff, (v >> 8) & 0xff, v & 0xff);
	}

	/**
	 * A shared colour for the RGB.
	 */
	public static Color getSWTColor(RGB rgb) {
		return COLORS.computeIfAbsent(rgb, c -> new Color(Display.getDefault(), c));
	}
}
