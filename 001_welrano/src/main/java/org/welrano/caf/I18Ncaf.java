package org.welrano.caf;

/**
 * Texts of the adapter framework. The framework shows keys as they are: t gives the key's text and
 * ti turns a shown text back into its key.
 */
public final class I18Ncaf {

	private I18Ncaf() {}

	/**
	 * The text of the key (its toString()); "" for null.
	 */
	public static String t(Object key) {
		return key == null ? "" : key.toString();
	}

	/**
	 * The texts of an array of keys or of the labels of an IFixedListProvider.
	 */
	public static String[] ta(Object keys) {
		Object[] array = keys instanceof IFixedListProvider ? ((IFixedListProvider) keys).getLabels() : (Object[]) keys;
		if (array == null)
			return new String[0];
		String[] result = new String[array.length];
		for (int i = 0; i < array.length; i++)
			result[i] = t(array[i]);
		return result;
	}

	/**
	 * The key of a shown text.
	 */
	public static String ti(String text) {
		return text;
	}

	/**
	 * The marked text of a key that a bundle does not hold, for example "!KEY!".
	 */
	public static String flagText(String key) {
		return "!" + key + "!";
	}

	/**
	 * The locale-neutral text of a key: its name.
	 */
	public static String value(Object key) {
		return String.valueOf(key);
	}
}
