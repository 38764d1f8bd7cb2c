package org.welrano.util;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;

/**
 * The running platform, the build type, runtime flags and product version numbers.
 */
public final class Version {

	public enum OS {
		LINUX, MACOSX, WINDOWS
	}

	public enum Type {
		DEVELOPMENT, RELEASE
	}

	/**
	 * Flags switched on by a system property of the flag's name set to "true".
	 */
	public enum RuntimeFlags {
		ADD_SWTBOT_KEYS
	}

	private static final OS OS_RUNNING = detectOS();

	private Version() {}

	private static OS detectOS() {
		String platform = SWT.getPlatform();
		if ("win32".equals(platform))
			return OS.WINDOWS;
		if ("cocoa".equals(platform))
			return OS.MACOSX;
		return OS.LINUX;
	}

	public static OS getOS() {
		return OS_RUNNING;
	}

	/**
	 * DEVELOPMENT when the platform runs in development mode (-dev), else RELEASE.
	 */
	public static Type getType() {
		try {
			return Platform.inDevelopmentMode() ? Type.DEVELOPMENT : Type.RELEASE;
		} catch (Throwable t) {
			return Type.RELEASE;
		}
	}

	public static boolean getFlag(RuntimeFlags flag) {
		return Boolean.getBoolean(flag.name());
	}

	/**
	 * A product release number such as "2018.1". "" or unreadable text gives 0.0, lower than any
	 * release.
	 */
	public static class CEVersion implements Comparable<CEVersion> {
		private final int major;
		private final int minor;

		public CEVersion(int major, int minor) {
			this.major = major;
			this.minor = minor;
		}

		public CEVersion(String version) {
			int ma = 0, mi = 0;
			try {
				String[] parts = version.trim().split("\\.");
				ma = Integer.parseInt(parts[0]);
				if (parts.length > 1)
					mi = Integer.parseInt(parts[1]);
			} catch (RuntimeException e) {
				ma = mi = 0;
			}
			this.major = ma;
			this.minor = mi;
		}

		@Override
		public int compareTo(CEVersion o) {
			return major != o.major ? Integer.compare(major, o.major) : Integer.compare(minor, o.minor);
		}

		@Override
		public String toString() {
			return major + "." + minor;
		}
	}
}
