package org.welrano.io;

import java.io.File;

/**
 * A file value; validators show it by its absolute path.
 */
public class XFile extends File {
	private static final long serialVersionUID = 1L;

	public XFile(String path) {
		super(path);
	}
}
