package org.welrano.caf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A search expression such as "Name=foo Size=12 free text": all terms must match. "attr=value" matches
 * when the element's attribute contains the value, a free word when any attribute contains it; case is
 * ignored. The empty expression matches everything.
 */
public class MatchExpression {

	private final IAttributesAdapter adapter;
	private final List<String[]> terms = new ArrayList<>();

	public MatchExpression(IAttributesAdapter adapter, String expression) {
		this.adapter = adapter;
		for (String term : expression.trim().split("\\s+")) {
			if (term.isEmpty())
				continue;
			int eq = term.indexOf('=');
			terms.add(eq > 0 ? new String[] { term.substring(0, eq), lower(term.substring(eq + 1)) } : new String[] { null, lower(term) });
		}
	}

	private static String lower(Object o) {
		return String.valueOf(o).toLowerCase(Locale.ROOT);
	}

	private boolean contains(Object element, String attribute, String value) {
		Object v = adapter.getAttributeValue(element, attribute);
		return v != null && lower(v).contains(value);
	}

	public boolean match(Object element) {
		for (String[] term : terms) {
			boolean found = false;
			if (term[0] != null) {
				found = contains(element, term[0], term[1]);
			} else {
				for (String attribute : adapter.getAttributes())
					found |= contains(element, attribute, term[1]);
			}
			if (!found)
				return false;
		}
		return true;
	}
}
