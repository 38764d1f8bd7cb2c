package org.welrano.ui.hid;

import static org.junit.Assert.*;

import org.eclipse.swt.graphics.Point;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * At zoom 200: SWT and GL coordinates convert both ways. Runs in a JVM of its own (the zoom is
 * read once).
 */
@SuppressWarnings("restriction")
public class Zoom200Test {

	@BeforeClass
	public static void zoom200() {
		org.eclipse.swt.widgets.Display.getDefault();
		org.eclipse.swt.internal.DPIUtil.setDeviceZoom(200);
	}

	@Test
	public void coordinatesAtZoom200() {
		UIVector v = UIVector.fromSWT(10, 20);
		assertEquals(20, v.getGL().x(), 0);
		assertEquals(40, v.getGL().y(), 0);
		assertEquals(new Point(10, 20), v.getSWT());
		assertEquals(new Point(8, 9), UIVector.fromGL(15, 17).getSWT());
		assertEquals(-1, UIScalar.fromSWT(-1).getGL(), 0);
	}
}
