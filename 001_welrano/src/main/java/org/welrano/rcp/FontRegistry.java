package org.welrano.rcp;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Shared fonts, cached per name, height and style. Callers never dispose them. UI thread only.
 */
public final class FontRegistry {

	private static final Map<FontData, Font> FONTS = new HashMap<>();

	private FontRegistry() {}

	public static Font getFont(FontData fd) {
		return FONTS.computeIfAbsent(new FontData(fd.getName(), fd.getHeight(), fd.getStyle()),
				key -> new Font(Display.getDefault(), key));
	}

	public static Font getFont(String name, int height, int style) {
		return getFont(new FontData(name, height, style));
	}

	/**
	 * The font's first FontData: name, height in points and style.
	 */
	public static FontData getFontMetrics(Font font) {
		return font.getFontData()[0];
	}
}
