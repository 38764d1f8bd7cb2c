/*
 * Makes a JFace tray dialog resizable and remembers its bounds between openings in the plugin's
 * dialog settings, under a section keyed by getBoundsKey. A listener added in createContents
 * writes x, y, width and height on every move or resize. getInitialLocation and getInitialSize
 * read them back, falling back per value to JFace's location and to getDefaultSize, and clamp the
 * result to the display's client area.
 */
package org.welrano.ui;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public abstract class ResizableDialog extends TrayDialog {

    private static final String X = "x";
    private static final String Y = "y";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";

    public ResizableDialog(Shell shell) {
        super(shell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    public ResizableDialog(IShellProvider parentShell) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    protected abstract Point getDefaultSize();

    @Override
    protected Point getInitialLocation(Point initialSize) {
        Point point = super.getInitialLocation(initialSize);
        IDialogSettings settings = Activator.getDefault().getDialogSettings();
        // Without dialog settings or a saved section, the JFace default location is kept.
        IDialogSettings section = settings ==null ? null : settings.getSection(getBoundsKey());
        if (section!=null) {
            try {
                // getInt throws NumberFormatException when the key is missing or not an integer,
                // so each coordinate falls back on its own.
                point.x = section.getInt(X);
            }
            catch (NumberFormatException e) {
                //valid value not found
            }
            try {
                point.y = section.getInt(Y);
            }
            catch (NumberFormatException e) {
                //valid value not found
            }
        }
        Rectangle clientArea = getShell().getDisplay().getClientArea();
        // Keeps the top-left corner at least 16 pixels inside the client area. With a
        // 1920-pixel-wide area, a saved x of 3000 becomes 1904.
        point.x = Math.min(point.x, clientArea.width - 16);
        point.y = Math.min(point.y, clientArea.height - 16);
        return point;
    }

    @Override
    protected Point getInitialSize() {
        Point defaultSize = getDefaultSize();
        // A null default size lets JFace compute the preferred size.
        if (defaultSize ==null)
            defaultSize = super.getInitialSize();
        IDialogSettings settings = Activator.getDefault().getDialogSettings();
        IDialogSettings section = settings ==null ? null : settings.getSection(getBoundsKey());
        int width;
        int height;

        if (section==null) {
            width = defaultSize.x;
            height = defaultSize.y;
        }
        else {
            try {
                width = section.getInt(WIDTH);
            }
            catch (NumberFormatException e) {
                width = defaultSize.x;
            }
            try {
                height = section.getInt(HEIGHT);
            }
            catch (NumberFormatException e) {
                height = defaultSize.y;
            }
        }
        Rectangle clientArea = getShell().getDisplay().getClientArea();
        // A saved or default size larger than the display is cut to the client area; for example,
        // a saved width of 2500 on a 1920-wide area becomes 1920.
        width = Math.min(width, clientArea.width);
        height = Math.min(height, clientArea.height);
        return new Point(width,height);
    }

    @Override
    protected Control createContents(Composite parent) {
        Control result = super.createContents(parent);
        final ControlListener listener = new ControlListener() {

            @Override
            public void controlMoved(ControlEvent e) {
                saveBounds(((Control)e.widget).getBounds());
            }

            @Override
            public void controlResized(ControlEvent e) {
                saveBounds(((Control)e.widget).getBounds());
            }
        };
        // Bounds are saved on each move and resize, so the last ones seen before closing are the
        // ones restored.
        getShell().addControlListener(listener);
        getShell().addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Unhooks the bounds listener when the shell is disposed.
                getShell().removeControlListener(listener);
            }
        });
        return result;
    }

    void saveBounds(Rectangle newValue) {
        IDialogSettings settings = Activator.getDefault().getDialogSettings();
        if (settings != null) {
            IDialogSettings section = settings.getSection(getBoundsKey());
            // The first save creates and registers the section; later saves overwrite its four
            // values.
            if (section == null) {
                section = new DialogSettings(getBoundsKey());
                settings.addSection(section);
            }
            section.put(X, newValue.x);
            section.put(Y, newValue.y);
            section.put(WIDTH, newValue.width);
            section.put(HEIGHT, newValue.height);
        }
    }

    protected String getBoundsKey() {
        // The runtime class name gives each dialog subclass its own section. Override this to
        // share bounds, or to keep separate bounds for instances of one class.
        return getClass().getName();
    }
}
