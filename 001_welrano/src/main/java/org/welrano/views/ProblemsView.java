package org.welrano.views;

import org.welrano.ui.I18N;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;

@SuppressWarnings("restriction")
public class ProblemsView extends org.eclipse.ui.internal.views.markers.ProblemsView {

    /**
     * Both init overloads are overridden so the localized name applies whichever one the workbench
     * calls.
     */
    @Override
    public void init(IViewSite site) throws PartInitException {
        super.init(site);
        // replace the part name set by super with the localized one
        setPartName(I18N.PROBLEMS.value());  
    }

    @Override
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        super.init(site, memento);
        // replace the part name set by super with the localized one
        setPartName(I18N.PROBLEMS.value());  
    }
    
    @Override
    protected void setTitleImage(Image image) {
        // intentionally ignores any title image
    }

}
