/*
 * Drives a SearchField bound to a table viewer: pressing Enter selects the matching rows, and the
 * filter button hides the rows that do not match.
 */
package org.welrano.ui;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.welrano.SWTTestCase;
import org.welrano.caf.DefaultAttributesAdapter;

/**
 * SearchField: select and filter viewer elements with a match expression.
 */
public class SearchFieldTest extends SWTTestCase {

	@Test
	public void enterSelectsAndFilterHidesNonMatching() {
		TableViewer viewer = new TableViewer(shell, SWT.MULTI);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setInput(Arrays.asList("foo", "bar", "food"));
		SearchField search = new SearchField(shell, SWT.NONE, new DefaultAttributesAdapter(), true, true);
		search.registerViewer(viewer);
		// Registering the same viewer twice must not break the selection below.
		search.registerViewer(viewer);
		search.setText("Name=foo");
		Text input = find(search, Text.class).get(0);
		enter(input);
		// "Name=foo" selects "foo" and "food" and leaves "bar" unselected.
		assertEquals(Arrays.asList("foo", "food"), ((IStructuredSelection) viewer.getSelection()).toList());
		search.setText("bar");
		// The last button with an image is taken as the filter toggle; filtering by "bar" leaves
		// one row.
		select(find(search, org.eclipse.swt.widgets.Button.class).stream().filter(b -> b.getImage() != null).reduce((a, b) -> b).get());
		assertEquals(1, viewer.getTable().getItemCount());
	}
}
