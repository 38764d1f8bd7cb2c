package org.welrano.ui;

import java.util.Arrays;

import org.welrano.rcp.Log;
import org.welrano.threads.EXE;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * It represents a image player to easily play an array of images in a clip.
 */
public abstract class ImagePlayer {

    final static Log log = Activator.getDefault().log;

    /** The clip. */
    private Image[] clip;
    /**
     * startFrame and clipLength define the looped window within clip.
     */
    private int startFrame;
    private int clipLength;

    /** The current frame. */
    private int currentFrame = 0;

    /** The play clip. */
    private volatile boolean playClip;

    private int[] frameDelays;

    private int width;

    private int height;

    /**
     * The Runnable that read the frames and update the player.
     */
    private Runnable clipPlayer = new Runnable() {
        public void run() {
            try {
                // Holding the lock keeps the flag and frame index consistent with seekTo and stop.
                synchronized (ImagePlayer.this) {
                    if (!playClip) {
                        return;
                    }
                    if (currentFrame < startFrame
                            || currentFrame >= Math.min(startFrame + clipLength, clip.length)) {
                        // start from beginning
                        currentFrame = startFrame;
                    }
                    // show the current frame
                    seekTo(currentFrame - startFrame);
                    
                    // move to next frame
                    currentFrame++;

                    // Call the next step...
                    SWTUtilities.addTask(clipPlayer, frameDelays[currentFrame
                            % frameDelays.length], false);
                }
            } catch (Exception e) {
                // If an exception occurs before the reschedule, playback stops and playClip
                // is cleared so that play can restart it.
                playClip = false;
                e.printStackTrace();
            }
        }

    };

    /**
     * It creates a player using the given image clip.
     * 
     * @param clip
     *            the clip.
     * @param frameDelays
     *            - a value for each frame defining the delay to the next frame
     */
    public ImagePlayer(Image[] clip, int[] frameDelays) {
        SWTUtilities.init();
        // The array is not copied, so later writes such as setImage0AndLoop change the caller's
        // array.
        this.clip = clip;
        this.frameDelays = frameDelays;

        // Null entries are skipped. An empty clip leaves width and height at 0.
        for (Image image : clip) {
            if (image == null) {
                continue;
            }
            Rectangle bounds = image.getBounds();
            width = Math.max(width, bounds.width);
            height = Math.max(height, bounds.height);
        }
        // This calls showFrame during construction, before subclass fields are initialised.
        setLoop(0, clip.length);
    }

    /**
     * It creates a player using the given image clip and an equal
     * frame delay for all frames
     * 
     * @param clip
     *            the clip.
     * @param frameDelay
     *            - the frame delay between all frames
     */
    public ImagePlayer(Image[] clip, int frameDelay) {
        this(clip, init(clip.length, frameDelay));
    }

    /**
     * Frame 0 is replaced and moved out of the looped window.
     */
    public void setImage0AndLoop(Image image) {
        synchronized (this) {
            clip[0] = image;
            setLoop(1, getNumImages());
        }
    }

    private static int[] init(int length, int delay) {
        int[] frameDelays = new int[length];
        Arrays.fill(frameDelays, delay);
        return frameDelays;
    }

    private void setLoop(int startFrame, int clipLength) {
        this.startFrame = startFrame;
        this.clipLength = clipLength;
        seekTo(0);
    }

    /**
     * It plays the image clip.
     */
    public void play() {
        // An empty clip never starts playback.
        if (clip.length == 0)
            return;
        synchronized (this) {
            // This guard prevents a second task chain, which would double the frame rate.
            if (playClip) {
                return;
            }
            // Start clip player...
            playClip = true;
            SWTUtilities.addTask(clipPlayer, frameDelays[currentFrame], false);
        }
    }

    /**
     * It gets the current image frame.
     * 
     * @return the image.
     */
    private Image getCurrentFrame() {
        synchronized (this) {
            if (clip.length == 0)
                return null;
            return clip[currentFrame];
        }
    }

    /**
     * Seeks the player to the given frame, counted from the loop start.
     * 
     * @param frame
     *            the frame offset.
     */
    public void seekTo(double frame) {
        synchronized (this) {
            // The fractional part is truncated. Out-of-range values are clamped to 0 or to
            // clipLength-1.
            currentFrame = startFrame + (int) frame;
            if (currentFrame < 0) {
                currentFrame = 0;
            }
            if (currentFrame >= clip.length) {
                currentFrame = clipLength - 1;
            }
        }
        // showFrame must run on the SWT thread. The async task reads the frame when it runs, so it
        // may show a later frame.
        if (!EXE.isSWTThread()) {
            // not on the SWT thread: show the frame asynchronously
            ExecDomain.SWT.schedule(new GuardedRunnable() {
                @Override
                public void runGuarded() {
                    showFrame(getCurrentFrame());
                }

                @Override
                protected void handleException(Throwable e) {
                    log.warning(e);
                }
            }, Exec.ASYNC);

        } else {
            showFrame(getCurrentFrame());
        }
    }

    /**
     * Update the new current frame.
     * 
     * @param image
     *            the new current frame.
     */
    protected abstract void showFrame(Image image);

    /**
     * Stop the player. To restart it after a stop, it is needed to call the {@link #play()} method again.
     */
    public void stop() {
        synchronized (this) {
            // The pending tick sees the flag and stops. currentFrame is kept, so play resumes
            // where it stopped.
            playClip = false;
        }
    }
    /**
     * Stop the player.
     */
    public void dispose() {
        // Same as stop but without the lock; the flag is volatile. The clip images are not
        // disposed here.
        playClip = false;
    }

    public boolean isPlaying() {
        return playClip;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getNumImages() {
        return clipLength;
    }

}
