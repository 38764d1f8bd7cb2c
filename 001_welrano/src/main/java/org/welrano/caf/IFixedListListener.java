package org.welrano.caf;

/**
 * Told when the list of an IFixedListProvider changes.
 */
public interface IFixedListListener {

	/**
	 * @param labels the new untranslated labels
	 */
	void listUpdated(String[] labels);
}
