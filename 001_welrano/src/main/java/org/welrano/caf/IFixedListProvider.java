package org.welrano.caf;

/**
 * A list of choices: untranslated labels and the values parallel to them.
 */
public interface IFixedListProvider {

	String[] getLabels();

	Object[] getItems();

	void addListener(IFixedListListener l);

	void removeListener(IFixedListListener l);
}
