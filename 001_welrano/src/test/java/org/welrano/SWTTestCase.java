package org.welrano;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.welrano.ui.SWTInit;

/**
 * A shell on the SWT display for each test, run on the test thread as the display thread.
 */
public abstract class SWTTestCase {

	protected static Display display;
	protected Shell shell;

	@Before
	public void openShell() {
		if (display == null) {
			display = Display.getDefault();
			new SWTInit().runOnSWTThread();
		}
		shell = new Shell(display);
		shell.setLayout(new GridLayout(3, false));
	}

	@After
	public void closeShell() {
		shell.dispose();
		flush();
	}

	protected static void flush() {
		while (display.readAndDispatch()) {
			// run what is queued
		}
	}

	/** The controls of the type below the composite, in tree order. */
	protected static <T extends Control> List<T> find(Control c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				found.addAll(find(child, type));
		return found;
	}

	protected static void send(Widget w, int type) {
		w.notifyListeners(type, new Event());
	}

	protected static void select(Widget w) {
		send(w, SWT.Selection);
	}

	protected static void enter(Widget w) {
		send(w, SWT.DefaultSelection);
	}

	/** Fails when the image is JFace's missing image or has no pixel that is not fully transparent. */
	protected static void assertVisible(Image image) {
		ImageData data = image.getImageData();
		ImageData missing = ImageDescriptor.getMissingImageDescriptor().getImageData(100);
		Assert.assertFalse("missing image", data.width == missing.width && data.height == missing.height);
		for (int x = 0; x < data.width; x++)
			for (int y = 0; y < data.height; y++)
				if (data.getAlpha(x, y) != 0)
					return;
		Assert.fail("blank image");
	}
}
