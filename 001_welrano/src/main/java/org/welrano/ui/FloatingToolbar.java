/*
 * Keeps a small always-on-top tool shell, owned by the parent's shell, anchored five pixels above
 * and left of a parent composite's top-left corner. With a workbench part site, page events for
 * the matching part show or hide it; without one, focus events on the parent do. Moves and resizes
 * of the parent or its shell re-anchor it, and hiding is delayed so that activating the toolbar's
 * own shell keeps it visible. init must be called after construction to register the listeners,
 * and disposal of the parent or closing of a listened shell tears everything down.
 */
package org.welrano.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPartSite;

public class FloatingToolbar implements DisposeListener, ControlListener, ShellListener, FocusListener, IPartListener2 {

    private Composite parent;
    private IWorkbenchPartSite site;
    Shell shell;
    /**
     * Set while the toolbar's own shell is active; the delayed hide uses it as the new visibility.
     */
    boolean activating;
    /**
     * True while a delayed hide is pending, so further deactivations in that window schedule no
     * second timer.
     */
    boolean deactivating;

    /**
     * Floating toolbar shell which follows the location of the given parent.
     */
    public FloatingToolbar(IWorkbenchPartSite site, Composite parent) {
        this.site = site;
        this.parent = parent;
        this.shell = new Shell(parent.getShell(), SWT.ON_TOP | SWT.TOOL);
        // Storing this object as the shell's data lets code holding only the shell reach the
        // toolbar.
        this.shell.setData(this);
    }

    public void init(final ToolBar toolbar) {
        parent.addDisposeListener(this);
        parent.addControlListener(this);
        if (site != null) {
            site.getPage().addPartListener(this);
        } else {
            parent.addFocusListener(this);
        }

        // The parent's shell is watched too, so moving the whole window re-anchors the toolbar and
        // its activation, iconification and closing reach this object.
        parent.getShell().addControlListener(this);
        parent.getShell().addShellListener(this);

        shell.addShellListener(this);

        shell.pack();
    }

    @Override
    public void widgetDisposed(DisposeEvent e) {
        if (parent != null) {
            parent.removeControlListener(this);
            parent.getShell().removeControlListener(this);
            parent.getShell().removeFocusListener(this);
            parent.getShell().removeShellListener(this);

            parent = null;

            if (site != null) {
                site.getPage().removePartListener(this);
            }
        }

        if (shell != null) {
            if (!shell.isDisposed()) {
                shell.removeShellListener(this);
                shell.dispose();
            }
            shell = null;
        }
    }

    @Override
    public void controlMoved(ControlEvent ev) {
        updateLocation();
    }

    private void updateLocation() {
        // The parent's origin is mapped to display coordinates and shifted by five pixels, e.g. a
        // parent at (300, 200) puts the toolbar at (295, 195); the shell is moved only when that
        // differs.
        Point controlLocation = parent.getDisplay().map(parent, null, 0, 0);
        controlLocation.x -= 5;
        controlLocation.y -= 5;
        if (!controlLocation.equals(shell.getLocation())) {
            shell.setLocation(controlLocation);
        }
    }

    @Override
    public void controlResized(ControlEvent ev) {
        updateLocation();
    }

    @Override
    public void shellActivated(ShellEvent e) {
        // Activation of the toolbar shell only marks it active, while activation of the parent's
        // shell shows the toolbar.
        if (e.getSource() == shell) {
            activating = true;
        } else {
            activate(null);
        }
    }

    @Override
    public void shellClosed(ShellEvent e) {
        // Closing either listened shell runs the same teardown as disposal of the parent.
        widgetDisposed(null);
    }

    @Override
    public void shellDeactivated(ShellEvent e) {
        if (e.getSource() == shell) {
            activating = false;
        }
        deactivate(null);
    }

    @Override
    public void shellDeiconified(ShellEvent e) {
        activate(null);
    }

    @Override
    public void shellIconified(ShellEvent e) {
        shell.setVisible(false);
    }

    @Override
    public void focusGained(FocusEvent e) {
        activate(null);
    }

    @Override
    public void focusLost(FocusEvent e) {
        deactivate(null);
    }

    private void activate(IWorkbenchPartReference partReference) {
        if (!shell.isVisible()) {
            // With a site and a part reference, the toolbar is shown only if the site's part is
            // visible on the page; otherwise it is shown unconditionally.
            if (site != null && partReference != null) {
                shell.setVisible(isParentPartVisible(partReference));
            } else {
                shell.setVisible(true);
            }
        }
        updateLocation();
    }

    private boolean isParentPartVisible(IWorkbenchPartReference partReference) {
        // Visibility is judged from the site's own part; the given reference only needs an
        // instantiated part.
        if (site != null && partReference.getPart(false) != null && site.getPage().isPartVisible(site.getPart())) {
            return true;
        } else {
            return false;
        }
    }

    private void deactivate(final IWorkbenchPartReference partReference) {
        if (deactivating) {
            return;
        }

        // A part event hides the toolbar only when the site's part is no longer visible, while
        // focus and shell events, which pass null, always schedule the check.
        if (partReference == null || !isParentPartVisible(partReference)) {
            deactivating = true;
            // After 200 ms the toolbar stays visible only if its own shell became active
            // meanwhile, and both flags are reset.
            Display.getDefault().timerExec(200, new Runnable() {

                @Override
                public void run() {
                    if (shell == null) {
                        return;
                    }
                    if (!shell.isDisposed()) {
                        shell.setVisible(activating);
                    }
                    activating = deactivating = false;
                }
            });
        }

    }

    private boolean isThisPart(IWorkbenchPartReference partRef) {
        if (site == null) {
            return false;
        }
        // Parts are matched by id plus displayed name against the site's id plus part title.
        return (partRef.getId() + ":" + partRef.getPartName()).equals(site.getId() + ":" + site.getPart().getTitle());
    }

    @Override
    public void partActivated(IWorkbenchPartReference partRef) {
        if (isThisPart(partRef)) {
            activate(partRef);
        }
    }

    @Override
    public void partBroughtToTop(IWorkbenchPartReference partRef) {
        if (isThisPart(partRef)) {
            activate(partRef);
        }
    }

    @Override
    public void partClosed(IWorkbenchPartReference partRef) {
        if (isThisPart(partRef)) {
            deactivate(partRef);
        }
    }

    @Override
    public void partDeactivated(IWorkbenchPartReference partRef) {
        if (isThisPart(partRef)) {
            deactivate(partRef);
        }
    }

    @Override
    public void partHidden(IWorkbenchPartReference partRef) {
        if (isThisPart(partRef)) {
            deactivate(partRef);
        }
    }

    @Override
    public void partInputChanged(IWorkbenchPartReference partRef) {
    }

    @Override
    public void partOpened(IWorkbenchPartReference partRef) {
        if (isThisPart(partRef)) {
            activate(partRef);
        }
    }

    @Override
    public void partVisible(IWorkbenchPartReference partRef) {
        if (isThisPart(partRef)) {
            activate(partRef);
        }
    }

    public Shell getShell() {
        return shell;
    }
}
