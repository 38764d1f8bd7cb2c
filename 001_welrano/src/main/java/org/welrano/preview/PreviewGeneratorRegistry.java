/*
 * Builds, once and lazily through getDefault, a lookup from MIME content types to preview
 * generators read from the extension registry, and answers which generator handles a resource name
 * or a bare extension. Attribute names from all generators are merged into one sorted array
 * without duplicates.
 */
package org.welrano.preview;

import java.util.Collection;
import java.util.HashMap;
import java.util.TreeSet;

import org.welrano.io.MIME;
import org.welrano.rcp.ExtensionRegistry;
import org.welrano.ui.Activator;
import org.eclipse.core.resources.IResource;

/**
 * Maps MIME types to the registered preview generators
 */
public class PreviewGeneratorRegistry {
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	private PreviewGeneratorRegistry() {
		TreeSet<String> s = new TreeSet<>();
		ExtensionRegistry r = new ExtensionRegistry(Activator.ID, "previewGenerator");
		// When two generators claim the same MIME type, the one visited later replaces the earlier
		// one in the map.
		for (AbstractPreviewGenerator p: (Collection<AbstractPreviewGenerator>)(Collection)r.getRegistry().values()) {
			for (String mime: p.getContentTypes()) {
				mime2generator.put(mime, p);
			}
			for (String attr: p.getAttributes()) {
				s.add(attr);
			}
		}
		// The TreeSet makes the array alphabetical and duplicate-free, e.g. attributes {width,
		// depth} and {depth} give [depth, width].
		attributes = s.toArray(new String[s.size()]);
	}
	
	/**
	 * Get all attributes supported by generators on file instances
	 * The result is sorted alphabetically
	 * @return
	 */
	public String[] getAttributes() {
		return attributes;
	}
	
	private String[] attributes;

	/**
	 * A HashMap of MIME types mapped to their PreviewGenerator
	 */
	private HashMap<String, AbstractPreviewGenerator> mime2generator = new HashMap<String, AbstractPreviewGenerator>();

	public AbstractPreviewGenerator getGenerator(IResource resource) {
		// Content types are tried in the order MIME returns them; the first type with a registered
		// generator wins, and null means none matched.
		for (String mime: MIME.getContentTypesFor(resource.getName())) {
			AbstractPreviewGenerator gen = mime2generator.get(mime);
			if (gen != null) {
				return gen;
			}
		}
		return null;	
	}

	private static PreviewGeneratorRegistry theRegistry;
	
	public static PreviewGeneratorRegistry getDefault() {
		if (theRegistry == null) {
			theRegistry = new PreviewGeneratorRegistry();
		}
		return theRegistry;
	}

	public AbstractPreviewGenerator getGenerator(String ext) {
		for (String mime: MIME.getContentTypesForExtWithoutDot(ext)) {
			AbstractPreviewGenerator gen = mime2generator.get(mime);
			if (gen != null) {
				return gen;
			}
		}
		return null;
	}
}
