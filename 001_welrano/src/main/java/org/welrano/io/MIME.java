package org.welrano.io;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.welrano.util.TextUtilities;

/**
 * Content types of file names, from a table of extensions (lowercase, without dot).
 */
public final class MIME {

	private static final String UNKNOWN = "application/octet-stream";

	private static final Map<String, String[]> TYPES = new LinkedHashMap<>();

	static {
		String[][] table = { //
				{ "png", "image/png" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "gif", "image/gif" },
				{ "bmp", "image/bmp" }, { "tif", "image/tiff" }, { "tiff", "image/tiff" }, { "ico", "image/x-icon" },
				{ "svg", "image/svg+xml" }, { "txt", "text/plain" }, { "csv", "text/csv" }, { "html", "text/html" },
				{ "htm", "text/html" }, { "xml", "application/xml", "text/xml" }, { "json", "application/json" },
				{ "pdf", "application/pdf" }, { "zip", "application/zip" }, { "obj", "model/obj" },
				{ "dae", "model/vnd.collada+xml" }, { "gltf", "model/gltf+json" }, { "glb", "model/gltf-binary" },
				{ "fbx", "model/vnd.fbx" } };
		for (String[] row : table) {
			String[] types = new String[row.length - 1];
			System.arraycopy(row, 1, types, 0, types.length);
			TYPES.put(row[0], types);
		}
	}

	private MIME() {}

	/**
	 * The first content type of the file name, "application/octet-stream" when unknown.
	 */
	public static String getContentTypeFor(String fileName) {
		String[] types = getContentTypesFor(fileName);
		return types.length > 0 ? types[0] : UNKNOWN;
	}

	/**
	 * The content types of the file name in preference order; empty when unknown.
	 */
	public static String[] getContentTypesFor(String fileName) {
		return getContentTypesForExtWithoutDot(TextUtilities.getFileExtensionWithoutDot(fileName));
	}

	public static String[] getContentTypesForExtWithoutDot(String ext) {
		return TYPES.getOrDefault(ext.toLowerCase(), new String[0]);
	}

	public static Collection<String> getAllExtensions() {
		return TYPES.keySet();
	}
}
