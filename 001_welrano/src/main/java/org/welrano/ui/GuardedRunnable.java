/*
 * Runs a task only while every object it guards is still live. Guards are held as weak references,
 * and run() checks each one through the static isOkToRun(Object) before calling the subclass's
 * runGuarded(). Liveness depends on the guard's type: disposed widgets, Managed objects and
 * IDisposable instances fail, a viewer is judged by its control, a part reference by its part, and
 * a workbench part passes only while some open part reference still yields it. Exceptions from
 * runGuarded() go to handleException(), and timerExec schedules this same instance on the default
 * display.
 */
package org.welrano.ui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.welrano.rcp.IDisposable;
import org.welrano.rcp.Log;
import org.welrano.util.Version;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

public abstract class GuardedRunnable implements Runnable {

    /**
     * When false, run() skips all timing work.
     */
    private static final boolean DBG = false;

    private static final Log log = Activator.getDefault().log;

    /**
     * Stays null until the first addGuard, so a runnable with no guards allocates no list; every
     * reader checks for null.
     */
    private List<WeakReference<Object>> guards;

    public GuardedRunnable() {
        super();
    }

    public GuardedRunnable(Widget... widget) {
        super();
        for (Widget w : widget) {
            addGuard(w);
        }
    }

    public GuardedRunnable(Viewer... viewer) {
        super();
        for (Viewer v : viewer) {
            addGuard(v);
        }
    }

    public GuardedRunnable(Managed<?>... managed) {
        super();
        for (Managed<?> m : managed) {
            addGuard(m);
        }
    }

    public GuardedRunnable(IWorkbenchPart... workbenchPart) {
        super();
        for (IWorkbenchPart p : workbenchPart) {
            addGuard(p);
        }
    }

    public GuardedRunnable(IDisposable... disposable) {
        super();
        for (IDisposable d : disposable) {
            addGuard(d);
        }
    }

    /**
     * A weak reference lets the runnable be kept around without keeping the guarded object alive.
     * The same object may be added more than once.
     */
    public void addGuard(Object obj) {
        if (guards == null) {
            guards = new ArrayList<WeakReference<Object>>();
        }
        guards.add(new WeakReference<Object>(obj));
    }

    /**
     * Removes every entry whose referent is identical (==) to obj. Passing null removes the
     * entries whose referents have already been collected, since their get() returns null.
     */
    public void removeGuard(Object obj) {
        if (guards == null) {
            return;
        }
        final Iterator<WeakReference<Object>> it = guards.iterator();
        while (it.hasNext()) {
            if (it.next().get() == obj) {
                it.remove();
            }
        }
    }

    @Override
    public final void run() {
        long start = DBG ? System.currentTimeMillis() : 0;
        // If any guard fails, the task is skipped silently and handleException is not called.
        if (!isOkToRun()) {
            return;
        }
        try {
            runGuarded();
        } catch (final Throwable t) {
            handleException(t);
        } finally {
            if (DBG) {
                final long duration = System.currentTimeMillis() - start;
                // Prints only runs longer than 100 ms, in seconds; for example, 250 ms prints
                // 0.25.
                if (duration > 100) {
                    System.err.println(Thread.currentThread() + ": " + (duration / 1000f));
                }
            }
        }
    }

    public static final boolean isOkToRun(final Object obj) {
        if (obj instanceof Widget) {
            if (((Widget) obj).isDisposed()) {
                return false;
            }
        } else if (obj instanceof Viewer) {
            // A viewer is judged by its control, which goes through the Widget branch.
            return isOkToRun(((Viewer) obj).getControl());
        } else if (obj instanceof Managed) {
            // A disposed Managed fails; otherwise the value it holds is checked by the same rules.
            return ((Managed<?>) obj).isDisposed() ? false : isOkToRun(((Managed<?>) obj).get());
        } else if (obj instanceof IWorkbenchPartReference) {
            // getPart(false) does not create the part, so a part that is not instantiated yet
            // fails.
            final IWorkbenchPart part = ((IWorkbenchPartReference) obj).getPart(false);
            if (part == null) {
                return false;
            }
            return isOkToRun(part);
        } else if (obj instanceof IDisposable) {
            if (((IDisposable) obj).isDisposed()) {
                return false;
            }
        } else if (obj instanceof IWorkbenchPart) {
            // A part passes only if some part reference still returns it, which is a linear scan
            // over all parts.
            for (final IWorkbenchPartReference p : WorkbenchUtilities.getAllParts()) {
                if (p.getPart(false) == obj) {
                    return true;
                }
            }
            return false;
        }
        // Reached for null and for any type not listed, so both pass.
        return true;
    }

    protected boolean isOkToRun() {
        if (guards == null) {
            return true;
        }
        for (final WeakReference<Object> reference : guards) {
            // A collected guard yields null, which passes; only objects still reachable can block
            // the run.
            if (!isOkToRun(reference.get())) {
                return false;
            }
        }
        return true;
    }

    /**
     * runs the runnable after guards have ensured it's ok to do so.
     */
    abstract protected void runGuarded() throws Throwable;

    /**
     * fires the guarded runnable after a timeout
     * 
     * @param timeout
     *            - the timeout in milliseconds.
     */
    protected void timerExec(int timeout) {
        // The display runs this after the delay on the UI thread, and the guards are checked at
        // that time, not now.
        Display.getDefault().timerExec(timeout, this);
    }

    protected void handleException(final Throwable t) {
        // In any other build type, the exception is dropped without a trace.
        if (Version.getType() == Version.Type.DEVELOPMENT) {
            log.severeNoDialog("Unhandled exception in async runnable. Please report.", t);
        }
    }

    /**
     * Returns a new list holding only the referents still reachable, so changes to it do not touch
     * the guards.
     */
    public List<Object> getGuards() {
        final List<Object> list = new ArrayList<Object>();
        if (guards == null) {
            return list;
        }
        for (final WeakReference<Object> ref : guards) {
            final Object o = ref.get();
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }

}
