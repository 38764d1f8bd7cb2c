/*
 * Adapts a CTabItem to IBusyAnimationCallback, reading its current image as the normal one and
 * setting images only while the tab is undisposed.
 */
package org.welrano.ui;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;

public class BusyAnimationCallback implements IBusyAnimationCallback {

	private CTabItem item;

	public BusyAnimationCallback(CTabItem item) {
		this.item = item;
	}

	@Override
	public Image getNormalImage() {
		return item.getImage();
	}

	@Override
	public void setImage(Image image) {
		if (!item.isDisposed())
			item.setImage(image);
	}
}
