package org.welrano.rcp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * The contributions to the extension point <namespace>.<extensionPointName>, keyed by their id
 * attribute, in registry order. Elements without a class attribute are skipped. Without a running
 * platform the maps stay empty. A class attribute "factory:data" (an executable extension factory
 * and its data) stands for its factory class in getTypeRegistry.
 */
public class ExtensionRegistry<T> {

	private final Map<String, T> registry = new LinkedHashMap<>();
	private final Map<String, Class<T>> typeRegistry = new LinkedHashMap<>();
	private final Map<String, IConfigurationElement> elements = new LinkedHashMap<>();

	/**
	 * Creates an instance of each contributed class.
	 */
	public ExtensionRegistry(String namespace, String extensionPointName) {
		this(namespace, extensionPointName, true);
	}

	/**
	 * With instantiate false, the classes are only loaded (getTypeRegistry).
	 */
	@SuppressWarnings("unchecked")
	public ExtensionRegistry(String namespace, String extensionPointName, boolean instantiate) {
		IExtensionRegistry extensions = Platform.getExtensionRegistry();
		if (extensions == null)
			return;
		for (IConfigurationElement element : extensions.getConfigurationElementsFor(namespace, extensionPointName)) {
			String className = element.getAttribute("class");
			if (className == null)
				continue;
			String id = element.getAttribute("id") != null ? element.getAttribute("id") : className;
			try {
				if (instantiate)
					registry.put(id, (T) element.createExecutableExtension("class"));
				else
					typeRegistry.put(id, (Class<T>) Platform.getBundle(element.getContributor().getName()).loadClass(className.replaceFirst(":.*", "")));
				elements.put(id, element);
			} catch (Throwable t) {
				Activator.getDefault().log.severeNoDialog("Cannot load " + className + " of " + namespace + "." + extensionPointName, t);
			}
		}
	}

	public Map<String, T> getRegistry() {
		return registry;
	}

	public Map<String, Class<T>> getTypeRegistry() {
		return typeRegistry;
	}

	/**
	 * The attribute of the contribution with that id, or the default value.
	 */
	public String getProperty(String id, String attribute, String defaultValue) {
		IConfigurationElement element = elements.get(id);
		String value = element == null ? null : element.getAttribute(attribute);
		return value == null ? defaultValue : value;
	}
}
