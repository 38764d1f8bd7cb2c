package org.welrano.util;

import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;

/**
 * String helpers: number formats with '.' as the decimal separator, file names, packing of string
 * arrays for preferences, and text measuring (UI thread).
 */
public final class TextUtilities {

	private static final String ELLIPSIS = "...";
	private static final char PACK_END = ';';
	private static final char PACK_ESCAPE = '\\';

	private TextUtilities() {}

	/**
	 * A new format with exactly that many fraction digits.
	 */
	public static DecimalFormat decimalFormatFix(int fractionDigits) {
		DecimalFormat format = decimalFormat("0");
		format.setMinimumFractionDigits(fractionDigits);
		format.setMaximumFractionDigits(fractionDigits);
		return format;
	}

	public static DecimalFormat decimalFormat(String pattern) {
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
	}

	/**
	 * Only the characters of text that appear in allowedChars.
	 */
	public static String filter(String text, String allowedChars) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray())
			if (allowedChars.indexOf(c) >= 0)
				sb.append(c);
		return sb.toString();
	}

	/**
	 * The text after the last '.' of the name, "" when there is none.
	 */
	public static String getFileExtensionWithoutDot(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 || dot < Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) ? "" : name.substring(dot + 1);
	}

	/**
	 * The last segment of the path; "" for null.
	 */
	public static String getFileName(String path) {
		if (path == null)
			return "";
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	public static String getParentPath(String path) {
		return new Path(path).removeLastSegments(1).toString();
	}

	public static String getShortName(Class<?> c) {
		return c.getSimpleName();
	}

	/**
	 * The width of the text in pixels with the control's font.
	 */
	public static int getStringWidthInPixels(String text, Control c) {
		GC gc = new GC(c);
		try {
			gc.setFont(c.getFont());
			return gc.textExtent(text).x;
		} finally {
			gc.dispose();
		}
	}

	/**
	 * True if the name ends with "." and one of the extensions (case-sensitive).
	 */
	public static boolean hasFileExtension(String name, String[] extsWithoutDot) {
		for (String ext : extsWithoutDot)
			if (name.endsWith("." + ext))
				return true;
		return false;
	}

	public static String intToHex(int v) {
		return Integer.toHexString(v);
	}

	/**
	 * The canonical instance (String.intern), so that identity maps also match literals.
	 */
	public static String intern(String s) {
		return s == null ? null : s.intern();
	}

	public static boolean isValidWorkspaceFilename(String name) {
		return isValidName(name, IResource.FILE);
	}

	public static boolean isValidWorkspaceFoldername(String name) {
		return isValidName(name, IResource.FOLDER);
	}

	/**
	 * The workspace's name rules; without a running workspace a name must be a valid path segment.
	 */
	private static boolean isValidName(String name, int type) {
		try {
			return ResourcesPlugin.getWorkspace().validateName(name, type).isOK();
		} catch (IllegalStateException e) {
			return name != null && !name.isEmpty() && Path.ROOT.isValidSegment(name);
		}
	}

	/**
	 * The name itself when it is not among the existing names, else the name with the first number from
	 * 2 on that makes it unique, put before the extension when beforeExtension is set.
	 */
	public static String makeUniqueByNumber(String name, String[] existing, boolean beforeExtension) {
		List<String> names = Arrays.asList(existing);
		if (!names.contains(name))
			return name;
		String ext = beforeExtension ? getFileExtensionWithoutDot(name) : "";
		String base = ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
		for (int i = 2;; i++) {
			String candidate = base + " " + i + (ext.isEmpty() ? "" : "." + ext);
			if (!names.contains(candidate))
				return candidate;
		}
	}

	/**
	 * One string holding the array: each element ends with ';', and '\' and ';' inside are escaped
	 * with '\'. Empty strings survive the round trip through unpack.
	 */
	public static String pack(String[] values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			for (char c : v.toCharArray()) {
				if (c == PACK_END || c == PACK_ESCAPE)
					sb.append(PACK_ESCAPE);
				sb.append(c);
			}
			sb.append(PACK_END);
		}
		return sb.toString();
	}

	/**
	 * The array that pack stored; an empty array for "".
	 */
	public static String[] unpack(String packed) {
		List<String> result = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < packed.length(); i++) {
			char c = packed.charAt(i);
			if (c == PACK_ESCAPE && i + 1 < packed.length()) {
				sb.append(packed.charAt(++i));
			} else if (c == PACK_END) {
				result.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		return result.toArray(new String[0]);
	}

	public static String repeat(char c, int n) {
		return Character.toString(c).repeat(Math.max(0, n));
	}

	public static String repeat(String s, int n) {
		return s.repeat(Math.max(0, n));
	}

	/**
	 * The text if it fits within maxWidth pixels on the GC, else its start followed by "...".
	 */
	public static String shortenText(String text, GC gc, int maxWidth) {
		if (gc.textExtent(text).x <= maxWidth)
			return text;
		for (int len = text.length() - 1; len > 0; len--) {
			String shortened = text.substring(0, len) + ELLIPSIS;
			if (gc.textExtent(shortened).x <= maxWidth)
				return shortened;
		}
		return ELLIPSIS;
	}

	/**
	 * Splits on a plain character; "mem/heap" gives {"mem", "heap"}.
	 */
	public static String[] split(String s, char sep) {
		List<String> result = new ArrayList<>();
		int start = 0;
		for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
			result.add(s.substring(start, i));
			start = i + 1;
		}
		result.add(s.substring(start));
		return result.toArray(new String[0]);
	}

	/**
	 * A short date and time, for example "2026-12-17 16:08".
	 */
	public static String toCompactDateString2(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	/**
	 * Two hex digits per byte.
	 */
	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/**
	 * A readable size, for example "512 B", "12.3 MB".
	 */
	public static String toMemSize(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		String[] units = { "KB", "MB", "GB", "TB" };
		double v = bytes;
		int unit = -1;
		while (v >= 1024 && unit < units.length - 1) {
			v /= 1024;
			unit++;
		}
		return decimalFormatFix(1).format(v) + " " + units[unit];
	}

	public static String toString(Object o) {
		return toString("[", ", ", "]", o, 0);
	}

	public static String toString(String prefix, String sep, String suffix, Object value) {
		return toString(prefix, sep, suffix, value, 0);
	}

	/**
	 * For an array (also of primitives): prefix, the elements from index start joined by sep, suffix.
	 * For anything else String.valueOf(value).
	 */
	public static String toString(String prefix, String sep, String suffix, Object value, int start) {
		if (value == null || !value.getClass().isArray())
			return String.valueOf(value);
		StringBuilder sb = new StringBuilder(prefix);
		int length = Array.getLength(value);
		for (int i = start; i < length; i++) {
			if (i > start)
				sb.append(sep);
			sb.append(toString(Array.get(value, i)));
		}
		return sb.append(suffix).toString();
	}
}
