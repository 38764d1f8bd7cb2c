package org.welrano.caf;

import org.eclipse.jface.viewers.Viewer;

/**
 * Gives the searchable attributes of elements.
 */
public interface IAttributesAdapter {

	/**
	 * The decision of preSelect and preFilter: TRUE and FALSE decide without the expression,
	 * PERFORM_MATCH leaves it to the expression.
	 */
	enum Match {
		TRUE, FALSE, PERFORM_MATCH
	}

	String[] getAttributes();

	/**
	 * False for an element that is walked but not collected.
	 */
	boolean hasAttributes(Object element);

	Match preSelect(Viewer viewer, MatchExpression matcher, Object element);

	Match preFilter(Viewer viewer, MatchExpression matcher, Object element);

	Object getAttributeValue(Object element, String name);
}
