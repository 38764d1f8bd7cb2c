/*
 * Opens a window with a two-column property panel for a Settings object and runs the SWT event
 * loop until the window is closed. It then prints the settings, so edits made in the panel show in
 * the output.
 */
package org.welrano.example;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.welrano.adapters.AdaptableHelper;
import org.welrano.adapters.ObjectAdapterFactory;
import org.welrano.caf.AdaptableField;
import org.welrano.ui.SWTInit;

/**
 * The library's example: a shell with the property panel of a small annotated object. The object's
 * values are printed when the shell closes.
 */
public class PropertyPanelExample {

	public enum Shape {
		BOX, SPHERE
	}

	public static class Settings extends AdaptableHelper {
		@AdaptableField(name = "Name")
		public String name = "Tower";
		/**
		 * The floors editor is bounded to 1 through 80.
		 */
		@AdaptableField(name = "Floors", min = 1, max = 80)
		public int floors = 12;
		@AdaptableField(name = "Height")
		public double height = 42.5;
		@AdaptableField(name = "Visible")
		public boolean visible = true;
		@AdaptableField(name = "Shape")
		public Shape shape = Shape.BOX;

		@Override
		public String toString() {
			return "name=" + name + " floors=" + floors + " height=" + height + " visible=" + visible + " shape=" + shape;
		}
	}

	public static void main(String[] args) {
		Display display = new Display();
		// SWTInit is started after the display exists and before any shell is built.
		new SWTInit().runOnSWTThread();
		Settings settings = new Settings();
		Shell shell = new Shell(display);
		shell.setText("Property panel");
		shell.setLayout(new GridLayout(2, false));
		ObjectAdapterFactory.createInputFields(shell, settings, null, false, false);
		// pack sizes the shell to the panel before it opens.
		shell.pack();
		shell.open();
		// Dispatches events and sleeps when none are pending, until the user closes the shell.
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		// Prints all five values through Settings.toString.
		System.out.println(settings);
		display.dispose();
	}
}
