package org.welrano.rcp.preferences;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The JVM system properties (-Dkey=value after -vmargs) of the application's launcher ini: the ini of
 * the launcher executable, else eclipse.ini in the install area.
 */
public final class ApplicationIni {

	private static final String VMARGS = "-vmargs";

	private ApplicationIni() {}

	static File getIniFile() throws IOException {
		String launcher = System.getProperty("eclipse.launcher");
		if (launcher != null)
			return new File(launcher.replaceFirst("(?i)\\.exe$", "") + ".ini");
		String installArea = System.getProperty("osgi.install.area");
		if (installArea != null)
			return new File(new URL(installArea).getPath(), "eclipse.ini");
		throw new IOException("No application ini");
	}

	/**
	 * Adds the -D entries of the ini to the map.
	 */
	public static void readProps(Map<String, String> props) throws IOException {
		File ini = getIniFile();
		if (!ini.exists())
			return;
		for (String line : Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			int eq = line.indexOf('=');
			if (line.startsWith("-D") && eq > 2)
				props.put(line.substring(2, eq), line.substring(eq + 1));
		}
	}

	/**
	 * Rewrites the -D entries of the ini from the map; all other lines are kept.
	 */
	public static void storeProps(Map<String, String> props) throws IOException {
		File ini = getIniFile();
		List<String> lines = new ArrayList<>();
		if (ini.exists())
			for (String line : Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8))
				if (!line.trim().startsWith("-D"))
					lines.add(line);
		if (!props.isEmpty() && !lines.contains(VMARGS))
			lines.add(VMARGS);
		int at = lines.indexOf(VMARGS) + 1;
		for (Map.Entry<String, String> e : props.entrySet())
			lines.add(at++, "-D" + e.getKey() + "=" + e.getValue());
		Files.write(ini.toPath(), lines, StandardCharsets.UTF_8);
	}

	public static void put(Map<String, String> props, String key, String value) {
		props.put(key, value);
	}
}
