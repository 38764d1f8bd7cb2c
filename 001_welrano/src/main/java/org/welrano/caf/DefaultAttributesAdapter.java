/*
 * Gives every element the two attributes Path and Name: for an IResource, its full workspace path
 * and its name; for any other element, both are its String.valueOf text. Every element counts as
 * having attributes, and both pre-checks leave the decision to the match expression.
 */
package org.welrano.caf;

import java.io.Serializable;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.Viewer;

/**
 * The default attributes of an element: its path and its name (for a resource its workspace path and
 * name, else its text).
 */
public class DefaultAttributesAdapter implements IAttributesAdapter, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String[] ATTRS = { "Path", "Name" };

	@Override
	public String[] getAttributes() {
		// A copy, so callers cannot change ATTRS.
		return ATTRS.clone();
	}

	@Override
	public Object getAttributeValue(Object object, String name) {
		if (object instanceof IResource) {
			IResource r = (IResource) object;
			// Any name other than Path or Name gives null, which MatchExpression counts as no
			// match.
			return ATTRS[0].equals(name) ? r.getFullPath().toString() : ATTRS[1].equals(name) ? r.getName() : null;
		}
		// A null element yields the text "null".
		return ATTRS[0].equals(name) || ATTRS[1].equals(name) ? String.valueOf(object) : null;
	}

	@Override
	public boolean hasAttributes(Object object) {
		return true;
	}

	@Override
	public Match preSelect(Viewer viewer, MatchExpression matcher, Object element) {
		return Match.PERFORM_MATCH;
	}

	@Override
	public Match preFilter(Viewer viewer, MatchExpression matcher, Object element) {
		return Match.PERFORM_MATCH;
	}
}
