/*
 * Opens the log view and the problems view by their ids on the active page, and checks that each
 * has the right type, that the log view can be opened again after being hidden, and that the
 * problems view's tab shows the bundle text.
 */
package org.welrano.wbtests;

import static org.junit.Assert.*;
import static org.welrano.wbtests.Runner.page;
import static org.welrano.wbtests.Runner.ui;

import org.eclipse.ui.IViewPart;
import org.junit.Test;
import org.welrano.ui.I18N;
import org.welrano.views.LogView;
import org.welrano.views.ProblemsView;

/**
 * The log view and the problems view, opened by their ids.
 */
public class ViewsTest {

	@Test
	public void logViewOpensAgainAfterClose() throws Exception {
		// A second pass shows that hiding the view really removes it, so it can be opened again.
		for (int i = 0; i < 2; i++) {
			IViewPart view = ui(() -> page().showView("org.welrano.views.LogView"));
			assertTrue(view instanceof LogView);
			ui(() -> {
				page().hideView(view);
				return null;
			});
			assertNull(ui(() -> page().findView("org.welrano.views.LogView")));
		}
	}

	@Test
	public void problemsViewTabShowsTheBundleText() throws Exception {
		IViewPart view = ui(() -> page().showView("org.welrano.views.ProblemsView"));
		assertTrue(view instanceof ProblemsView);
		assertEquals("Problems", I18N.PROBLEMS.value());
		// The tab title must be the bundle text itself, already checked above to be "Problems".
		assertEquals(I18N.PROBLEMS.value(), ui(((org.eclipse.ui.IWorkbenchPart2) view)::getPartName));
	}
}
