package org.welrano.ui;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Title area dialog that the user can resize and that remembers where it was placed and its size,
 * stored in the section returned by getDialogSettings().
 */
public abstract class ResizableTitleAreaDialog extends TitleAreaDialog {

    private static final String DIALOG_BOUNDS_KEY = "ResizableDialogBounds"; //$NON-NLS-1$

    private static final String X = "x"; //$NON-NLS-1$

    private static final String Y = "y"; //$NON-NLS-1$

    private static final String WIDTH = "width"; //$NON-NLS-1$

    private static final String HEIGHT = "height"; //$NON-NLS-1$

    /**
     * Creates a resizable dialog with the specified shell.
     *
     * The dialog updates the window bounds in the settings when the shell is moved or resized.
     *
     * Override {@link #getDialogSettings()} to put the data in the correct settings section.
     * Override {@link #getInitialSize()} to fix the initial size of the dialog.
     *
     * @param parent shell to parent this dialog.
     */
    public ResizableTitleAreaDialog(Shell parent) {
        super(parent);

        int shellStyle = getShellStyle();

        // Adds SWT.RESIZE to the style the superclass set up and keeps its other style bits.
        setShellStyle(shellStyle | SWT.RESIZE);
    }

    protected IDialogSettings getDialogSettings() {
        // Override this method if you whish to use a different settings container
        IDialogSettings section = Activator.getDefault().getDialogSettings()
            .getSection(getClass().getName());

        // On first use, the section is created under the concrete class name, so each subclass
        // keeps its own bounds.
        if (section == null) {
            section = Activator.getDefault().getDialogSettings().addNewSection(getClass().getName());
        }

        return section;
    }

    /**
     * Returns the default size of the dialog.
     */
    protected abstract Point getDefaultSize();

    @Override
    protected Point getInitialLocation(Point initialSize) {
        Point initialLocation = super.getInitialLocation(initialSize);

        IDialogSettings dialogSettings = getDialogSettings();
        IDialogSettings section = dialogSettings == null ? null
            : dialogSettings.getSection(DIALOG_BOUNDS_KEY);

        // Each coordinate is read on its own. A value that fails to parse leaves the superclass
        // location for that axis.
        if (section != null) {
            try {
                initialLocation.x = section.getInt(X);
            } catch (NumberFormatException ignore) {
            }

            try {
                initialLocation.y = section.getInt(Y);
            } catch (NumberFormatException ignore) {
            }
        }

        Rectangle ca = getShell().getDisplay().getClientArea();

        // Keeps the top-left corner at least 16 pixels inside the right and bottom edges of the
        // client area. For example, a 1920 wide area caps x at 1904. Only these two edges are
        // bounded.
        initialLocation.x = Math.min(initialLocation.x, ca.width - 16);
        initialLocation.y = Math.min(initialLocation.y, ca.height - 16);

        return initialLocation;
    }

    @Override
    protected Point getInitialSize() {
        Point size = getDefaultSize();

        int width = size.x;
        int height = size.y;

        IDialogSettings dialogSettings = getDialogSettings();
        IDialogSettings section = dialogSettings == null ? null
            : dialogSettings.getSection(DIALOG_BOUNDS_KEY);

        // The saved size wins over the default, each dimension on its own, as for the location.
        if (section != null) {
            try {
                width = section.getInt(WIDTH);
            } catch (NumberFormatException ignore) {
            }

            try {
                height = section.getInt(HEIGHT);
            } catch (NumberFormatException ignore) {
            }
        }

        Rectangle ca = getShell().getDisplay().getClientArea();

        // Never larger than the display's client area.
        width = Math.min(width, ca.width);
        height = Math.min(height, ca.height);

        return new Point(width, height);
    }

    @Override
    protected Control createContents(Composite parent) {
        Control createContents = super.createContents(parent);
        ControlListener controlListener = new ControlListener() {
            @Override
            public void controlResized(ControlEvent e) {
                saveBounds(((Control) e.widget).getBounds());
            }

            @Override
            public void controlMoved(ControlEvent e) {
                saveBounds(((Control) e.widget).getBounds());
            }
        };

        // Every move or resize of the shell rewrites the saved bounds, so the last position wins.
        getShell().addControlListener(controlListener);

        return createContents;
    }

    /**
     * Creates the bounds section on the first save. Does nothing when there is no settings
     * container.
     */
    void saveBounds(Rectangle bounds) {
        IDialogSettings dialogSettings = getDialogSettings();

        if (dialogSettings != null) {
            IDialogSettings section = dialogSettings.getSection(DIALOG_BOUNDS_KEY);

            if (section == null) {
                section = new DialogSettings(DIALOG_BOUNDS_KEY);
                dialogSettings.addSection(section);
            }

            section.put(X, bounds.x);
            section.put(Y, bounds.y);
            section.put(WIDTH, bounds.width);
            section.put(HEIGHT, bounds.height);
        }
    }
}
