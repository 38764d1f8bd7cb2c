package org.welrano.preview;

import java.util.Collection;
import java.util.EnumSet;

import org.welrano.io.IResourceListener;
import org.welrano.io.ResourceMonitor;
import org.welrano.swt.ImageRegistry;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.ui.GuardedRunnable;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

/**
 * A task that loads a preview image asynchronously and sets it onto a widget.
 */
public class DeferredLoader extends GuardedRunnable implements IResourceListener, DisposeListener {
    private Widget widget;
    private IFile resource;

    /**
     * preview may not be available at construction time.
     * Try a finite number of times to load the preview from cache.
     */
    private int count;

    /**
     * @param button button to set image onto
     * @param resource resource to generate preview from
     */
    public DeferredLoader(Button button, IFile resource) {
        this(resource, button);
    }

    /**
     * @param label label to set image onto
     * @param resource resource to generate preview from
     */
    public DeferredLoader(Label label, IFile resource) {
        this(resource, label);
    }

    /**
     * @param item item to set image onto
     * @param resource resource to generate preview from
     */
    public DeferredLoader(Item item, IFile resource) {
        this(resource, item);
    }

    private DeferredLoader(IFile resource, Widget widget) {
        super(widget);
        this.widget = widget;
        this.resource = resource;
        // Clears any image already on the widget before the first load runs.
        setImage(null);
        if (resource != null) {
            // fetch preview from factory. On first calls this will generate the preview.
            ExecDomain.SWT.schedule(this, Exec.ASYNC);

            PreviewFactory.getResourceMonitor().addResource(
                    resource,
                    ResourceMonitor.FIRE_EVENT | ResourceMonitor.IGNORE_CHILDREN);
            // Allows up to 20 rescheduled attempts at 500 ms, so 21 tries, or about 10 s in all.
            count = 20;
        } else {
            // -1 means no load is pending, so setResource will accept a new resource.
            count = -1;
        }
        // Registered even when resource is null. It is removed only when the widget is disposed.
        PreviewFactory.getResourceMonitor().addResourceListener(
                this,
                EnumSet.of(ResourceMonitor.ResourceChange.REMOVED,
                        ResourceMonitor.ResourceChange.CHANGED));
        widget.addDisposeListener(this);
    }

    @Override
    public void runGuarded() {
        // request up-to-date image
        Image image = PreviewFactory.getDefault().getPreview(resource);
        // An image held by ImageRegistry is not taken as the final preview. The loader keeps
        // polling until another image arrives or the count runs out.
        if (!ImageRegistry.contains(image)) {
            setImage(image);
            count = -1;
        } else if (count-- > 0) {
            // reschedule
            Display.getDefault().timerExec(500, this);
        }
    }

    public void setResource(IFile resource) {
        // While a load is still retrying, a new resource is dropped, not queued.
        if (count > 0) {
            // if still waiting for last, ignore.
            return;
        }
        this.resource = resource;
        if (resource == null) {
            setImage(null);
        } else {
            PreviewFactory.getResourceMonitor().addResource(
                    resource,
                    ResourceMonitor.FIRE_EVENT | ResourceMonitor.IGNORE_CHILDREN);
            count = 20;
            ExecDomain.SWT.schedule(this, Exec.ASYNC);
        }
    }

    @Override
    public void resourcesChanged(Collection<IResource> resources) {
        // The monitor reports every watched resource to every listener.
        if (!isOkToRun() || !resources.contains(resource)) {
            return;
        }
        // fetch new image. The factory has dropped (and disposed) the old preview, so a registry
        // image shows until the new preview is made, polled for as on the first load.
        Image image = PreviewFactory.getDefault().getPreview(resource);
        setImage(image);
        if (ImageRegistry.contains(image)) {
            // a pending poll of this loader is restarted, not doubled
            count = 20;
            Display.getDefault().timerExec(500, this);
        }
    }

    @Override
    public void resourcesRemoved(Collection<IResource> resources) {
        if (!isOkToRun() || !resources.contains(resource)) {
            return;
        }
        // post an unloaded image
        setImage(null);
    }

    public void resourcesAdded(Collection<IResource> resources) {
    }

    @Override
    public void resourceMoved(IResource oldpath, IResource newpath) {
    }

    public void resourcesContentChanged(Collection<IResource> resources) {
    }

    @Override
    public void widgetDisposed(DisposeEvent e) {
        PreviewFactory.getResourceMonitor().removeResourceListener(this);
    }

    @Override
    public String toString() {
        return new StringBuilder("Deferred loader for").append(resource).toString();
    }

    protected void setImage(Image image) {
        Image old = null;
        if (widget instanceof Label) {
            Label label = (Label) widget;
            old = label.getImage();
            label.setImage(image);
        } else if (widget instanceof Button) {
            Button button = (Button) widget;
            old = button.getImage();
            button.setImage(image);
        } else if (widget instanceof Item) {
            old = ((Item) widget).getImage();
            ((Item) widget).setImage(image);
        }
        // Only Controls are resized, and only on the first transition from no image to an image.
        // Items are never resized.
        if (old == null && image != null && widget instanceof Control) {
            // This is first time an image is set
            // We may need to resize the parent to cleanly fit the previews.
            Control control = (Control) widget;

            // If grid hints are set, skip
            Object layoutData = control.getLayoutData();
            if (layoutData instanceof GridData) {
                GridData data = (GridData) layoutData;
                // A positive size hint means the layout already fixes the size.
                if (data.widthHint > 0 || data.heightHint > 0) {
                    return;
                }
            }

            Composite parent = control.getParent();
            if (parent.getParent() == null) {
                parent.layout();
                return;
            }
            // Compute first level ancestor size
            Rectangle clientArea = parent.getParent().getClientArea();
            Point size = parent.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
            // Set parent size, and lay it out also when that size does not change
            parent.setSize(Math.max(size.x, clientArea.width), Math.max(size.y, clientArea.height));
            parent.layout();
        }

    }

}
