package org.welrano.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * I/O helpers.
 */
public final class IOUtilities {

	private IOUtilities() {}

	public static void closeWithoutException(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			// ignored
		}
	}

	/**
	 * Deletes a file, or a folder with all its contents.
	 */
	public static boolean delete(File file) {
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		return file.delete();
	}
}
