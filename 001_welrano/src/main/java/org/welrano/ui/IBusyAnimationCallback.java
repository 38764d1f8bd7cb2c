/*
 * Lets callers read a base SWT image and set the displayed one.
 */
package org.welrano.ui;

import org.eclipse.swt.graphics.Image;

public interface IBusyAnimationCallback {

    Image getNormalImage();

    void setImage(Image image);

}
