/*
 * Creates JFace MenuManagers whose lifetime is tied to an SWT Menu: a dispose listener on the menu
 * disposes the manager once the menu is disposed. One overload also takes an image descriptor.
 */
package org.welrano.ui;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Menu;

public class JFaceUtilities {

    public static MenuManager newAutoDisposingMenuManager(Menu menu, String label, String registryId) {
        final MenuManager result = new MenuManager(label, registryId);
        menu.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                result.dispose();
            }
        });
        return result;
    }

    public static MenuManager newAutoDisposingMenuManager(Menu menu, String label, ImageDescriptor image,
            String registryId) {
        final MenuManager result = new MenuManager(label, image, registryId);
        menu.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                result.dispose();
            }
        });
        return result;
    }

}
