package org.welrano.net;

/**
 * The JVM's HTTP proxy settings.
 */
public final class StandardProxySelector {

	private StandardProxySelector() {}

	/**
	 * The configured HTTP proxy host, or null when none is set.
	 */
	public static String getProxyHost() {
		String host = System.getProperty("http.proxyHost");
		return host == null || host.isEmpty() ? null : host;
	}
}
