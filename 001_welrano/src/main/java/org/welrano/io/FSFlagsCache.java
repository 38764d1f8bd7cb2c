package org.welrano.io;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.filechooser.FileSystemView;

/**
 * Caches per-file flags (directory, special) so that browsing avoids slow file-system calls.
 * Thread-safe.
 */
public final class FSFlagsCache {

	private static final int DIRECTORY = 1;
	private static final int SPECIAL = 2;

	private static final Map<File, Integer> FLAGS = new ConcurrentHashMap<>();

	private FSFlagsCache() {}

	public static FileSystemView getFileSystemView() {
		return FileSystemView.getFileSystemView();
	}

	private static int flags(File file) {
		return FLAGS.computeIfAbsent(file, f -> {
			FileSystemView fsv = getFileSystemView();
			boolean special = !fsv.isFileSystem(f) || fsv.isFileSystemRoot(f) || fsv.isDrive(f) || fsv.isComputerNode(f);
			return (f.isDirectory() ? DIRECTORY : 0) | (special ? SPECIAL : 0);
		});
	}

	public static boolean isDirectory(File file) {
		return (flags(file) & DIRECTORY) != 0;
	}

	/**
	 * True for entries that are not ordinary files or folders: roots, drives, computer nodes.
	 */
	public static boolean isSpecialFile(File file) {
		return (flags(file) & SPECIAL) != 0;
	}

	/**
	 * Fills the cache for a fresh listing and returns the same files.
	 */
	public static File[] updateFSFlags(File[] files) {
		for (File f : files) {
			FLAGS.remove(f);
			flags(f);
		}
		return files;
	}

	/**
	 * Forgets the file and its children.
	 */
	public static void purge(File file) {
		FLAGS.keySet().removeIf(f -> f.equals(file) || file.equals(f.getParentFile()));
	}
}
