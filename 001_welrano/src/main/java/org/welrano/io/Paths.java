package org.welrano.io;

import java.nio.file.InvalidPathException;

/**
 * File-system path checks.
 */
public final class Paths {

	private Paths() {}

	/**
	 * True when the text is a syntactically valid path of this system and names none of the
	 * forbidden names.
	 */
	public static boolean isValidPath(String path, String[] forbiddenNames) {
		if (path == null || path.isEmpty())
			return false;
		try {
			java.nio.file.Path p = java.nio.file.Paths.get(path);
			for (java.nio.file.Path segment : p)
				for (String forbidden : forbiddenNames)
					if (segment.toString().equals(forbidden))
						return false;
			return true;
		} catch (InvalidPathException e) {
			return false;
		}
	}
}
