package org.welrano.io;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes a small HTML document. Tag names may be given with a leading '/', which is dropped.
 */
public class HTMLPrintWriter extends PrintWriter {

	private final Deque<String> open = new ArrayDeque<>();

	/**
	 * Writes the document head with the title.
	 */
	public HTMLPrintWriter(String title, Writer out) {
		super(out);
		print("<html><head><title>" + escape(title) + "</title></head><body>");
	}

	private static String name(String tag) {
		return tag.startsWith("/") ? tag.substring(1) : tag;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public void tag(String name) {
		tag(name, new String[0][]);
	}

	/**
	 * Opens an element with the attributes, given as {name, value} pairs.
	 */
	public void tag(String name, String[][] attributes) {
		StringBuilder sb = new StringBuilder("<").append(name(name));
		for (String[] a : attributes)
			sb.append(' ').append(a[0]).append("=\"").append(escape(a[1])).append('"');
		print(sb.append('>'));
		open.push(name(name));
	}

	/**
	 * Writes an element with the text, escaped.
	 */
	public void element(String name, String text) {
		print("<" + name(name) + ">" + escape(String.valueOf(text)) + "</" + name(name) + ">");
	}

	/**
	 * Closes the open elements down to and including the named one.
	 */
	public void end(String name) {
		while (!open.isEmpty()) {
			String tag = open.pop();
			print("</" + tag + ">");
			if (tag.equals(name(name)))
				break;
		}
	}

	/**
	 * Closes the open elements and the document, and flushes everything into the writer.
	 */
	@Override
	public void close() {
		while (!open.isEmpty())
			print("</" + open.pop() + ">");
		print("</body></html>");
		super.close();
	}
}
