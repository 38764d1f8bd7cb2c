package org.welrano.io;

import java.io.File;

/**
 * The file formats of a file dialog, one per extension (without dot).
 */
public class FileFormats {

	private final String[] extensions;

	public FileFormats(String[] extensions) {
		this.extensions = extensions;
	}

	/**
	 * SWT filter patterns such as "*.png", index-aligned with getDescriptions.
	 */
	public String[] getExtensionFilters() {
		String[] filters = new String[extensions.length];
		for (int i = 0; i < extensions.length; i++)
			filters[i] = "*." + extensions[i];
		return filters;
	}

	/**
	 * Filter names such as "PNG (*.png)".
	 */
	public String[] getDescriptions() {
		String[] descriptions = new String[extensions.length];
		for (int i = 0; i < extensions.length; i++)
			descriptions[i] = extensions[i].toUpperCase() + " (*." + extensions[i] + ")";
		return descriptions;
	}

	/**
	 * True when the file name ends with one of the extensions, ignoring case.
	 */
	public boolean isValid(File file) {
		String name = file.getName().toLowerCase();
		for (String ext : extensions)
			if (name.endsWith("." + ext.toLowerCase()))
				return true;
		return false;
	}

	/**
	 * "." and the extension at that index; the first one for an index beyond the formats.
	 */
	public String getExtensionWithDot(int index) {
		if (extensions.length == 0)
			return "";
		return "." + extensions[index < extensions.length ? index : 0];
	}
}
