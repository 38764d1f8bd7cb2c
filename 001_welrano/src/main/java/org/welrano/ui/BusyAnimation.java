/*
 * Drives a frame animation on an item through IBusyAnimationCallback: an ImagePlayer steps through
 * an image array, built from the callback's normal image and the eight frames from getImages, at
 * an interval of 100, and forwards each shown frame to the callback. beginTask starts playback
 * only when it is not already playing, and done stops it only while it plays, so repeated calls to
 * either are ignored.
 */
package org.welrano.ui;

import org.welrano.swt.ImageRegistry;
import org.welrano.util.ArrayUtilities;
import org.eclipse.swt.graphics.Image;

public class BusyAnimation {

	private IBusyAnimationCallback callback;

	private ImagePlayer player;

	public BusyAnimation(final IBusyAnimationCallback callback) {
		final Image[] images = ArrayUtilities.prepend(callback.getNormalImage(), getImages());
		player = new ImagePlayer(images, 100) {

			private Image lastFrame;

			@Override
			protected void showFrame(Image frame) {
				// The same Image instance shown twice in a row is forwarded only once, so the item
				// does not get repeated setImage calls for an unchanged frame.
				if (lastFrame != frame) {
					callback.setImage(frame);
					lastFrame = frame;
				}
			}
		};
		this.callback = callback;
	}

	public void beginTask() {
		if (!player.isPlaying()) {
			// The callback's current normal image is passed to the player each time a run begins,
			// instead of relying only on the one read in the constructor.
			player.setImage0AndLoop(callback.getNormalImage());
			player.play();
		}
	}

	public void done() {
		if (player.isPlaying()) {
			player.stop();
			player.seekTo(-1);
		}
	}

	public static Image[] getImages() {
		return new Image[] { //
				ImageRegistry.getPluginImage(Activator.ID, "/icons/generate/CE-toolbar-generate-01.svg"), //$NON-NLS-1$
				ImageRegistry.getPluginImage(Activator.ID, "/icons/generate/CE-toolbar-generate-02.svg"), //$NON-NLS-1$
				ImageRegistry.getPluginImage(Activator.ID, "/icons/generate/CE-toolbar-generate-03.svg"), //$NON-NLS-1$
				ImageRegistry.getPluginImage(Activator.ID, "/icons/generate/CE-toolbar-generate-04.svg"), //$NON-NLS-1$
				ImageRegistry.getPluginImage(Activator.ID, "/icons/generate/CE-toolbar-generate-05.svg"), //$NON-NLS-1$
				ImageRegistry.getPluginImage(Activator.ID, "/icons/generate/CE-toolbar-generate-06.svg"), //$NON-NLS-1$
				ImageRegistry.getPluginImage(Activator.ID, "/icons/generate/CE-toolbar-generate-07.svg"), //$NON-NLS-1$
				ImageRegistry.getPluginImage(Activator.ID, "/icons/generate/CE-toolbar-generate-08.svg"), //$NON-NLS-1$
		};
	}

	public void dispose() {
		player.dispose();
	}

	public boolean isRunning() {
		// Reflects only the player's state, so it turns false as soon as done has stopped it.
		return player.isPlaying();
	}

}
