/*
 * Base for a popup shell that floats over a parent control and hides itself in four cases: that
 * control or any of its ancestors moves or resizes; focus is lost and the subclass agrees; the
 * parent becomes hidden; or the parent is disposed. A static field records which popup is showing,
 * so activating one hides the previous one. Subclasses call newPopupShellIfNone to create the
 * shell, addControlListener to watch the ancestor chain, runVisibilityChecker to start polling,
 * and activate to show it. dispose undoes all of this.
 */
package org.welrano.ui;

import java.util.LinkedList;
import java.util.List;

import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public abstract class PopupShell extends GuardedRunnable implements DisposeListener, ControlListener, FocusListener {

    /**
     * Shared by all instances; only one popup is visible at a time.
     */
    private static PopupShell currentPopup;
    private Shell popupShell;
    private List<Control> parents = new LinkedList<Control>();
    private Runnable visibilityChecker;
    private int style = SWT.NO_TRIM | SWT.ON_TOP | SWT.NO_FOCUS;

    public PopupShell() { }

    public PopupShell(int style) {
        this.style = style;
    }

    /**
     * Creates a new popup shell if this instance has none yet
     *
     */
    protected boolean newPopupShellIfNone(final Control parent) {
        if (popupShell == null) {
            // Passes a null event to handleFocusLost, so isOkToDeactivate must accept null. Once
            // the parent is gone or hidden the checker stops rescheduling itself; otherwise it
            // checks again every 200 ms.
            visibilityChecker = new Runnable() {// polls the parent until it is hidden or disposed
                @Override
                public void run() {
                    if (parent.isDisposed() || !parent.isVisible()) {
                        handleFocusLost(null);
                    }
                    else {
                        Display.getDefault().timerExec(200, this);
                    }
                }
            };
            popupShell = new Shell(parent.getShell(), style);
            addGuard(popupShell);
            return true;
        }
        return false;
    }

    protected void runVisibilityChecker() {
        if (visibilityChecker != null) {
            // The first check runs after 500 ms. It does nothing before newPopupShellIfNone has
            // created the checker.
            Display.getDefault().timerExec(500, visibilityChecker);
        }
    }

    @Override
    public void widgetDisposed(DisposeEvent e) {
        dispose();
    }

    public void dispose() {
        // Deactivating first lets the deactivated hook run while the shell still exists.
        deactivate();
        removeControlListener();

        if (popupShell != null) {
            if (!popupShell.isDisposed())
                popupShell.dispose();

            if (currentPopup == this)
                setCurrentPopup(null);

            popupShell = null;
        }
    }

    protected void handleFocusLost(FocusEvent e) {
        if (isOkToDeactivate(e)) {
            deactivate();
        }
    }

    protected abstract boolean isOkToDeactivate(FocusEvent e);

    /**
     * Registers this popup on the control and every ancestor up to the top, so moving or resizing
     * any of them hides the popup.
     */
    protected void addControlListener(Control control) {
        while (control != null) {
            parents.add(control);
            control.addControlListener(this);
            control = control.getParent();
        }
    }

    private void removeControlListener() {
        for (Control control : parents) {
            if (!control.isDisposed())
                control.removeControlListener(this);
        }
        parents = null;
    }

    public Shell getPopupShell() {
        return popupShell;
    }

    @Override
    public void controlMoved(ControlEvent e) {
        deactivate();
    }

    @Override
    public void controlResized(ControlEvent e) {
        deactivate();
    }

    protected void activate() {
        if (currentPopup != null) {
            currentPopup.deactivate();
        }
        setCurrentPopup(this);
        popupShell.setVisible(true);
    }

    protected void deactivate() {
        // Only a visible, live shell is hidden, so repeated calls fire the deactivated hook once
        // per showing.
        if (popupShell != null && !popupShell.isDisposed() && popupShell.isVisible()) {
            deactivated();
            popupShell.setVisible(false);
        }
    }

    private static void setCurrentPopup(PopupShell currentPopup) {
        PopupShell.currentPopup = currentPopup;
    }

    protected void deactivated() { }

    @Override
    protected void runGuarded() throws Throwable { }

    @Override
    public void focusGained(FocusEvent e) { }

    @Override
    public void focusLost(final FocusEvent e) {
        // The check is scheduled on the SWT execution domain with Exec.ASYNC rather than run
        // inside the focus event handler.
        ExecDomain.SWT.schedule(new GuardedRunnable() {
            @Override
            public void runGuarded() {
                handleFocusLost(e);
            }
        }, Exec.ASYNC);
    }

    protected static PopupShell getCurrentPopup() {
        return currentPopup;
    }

}
