/*
 * Renders an HTML page from a URL into an ARGB image of the given pixel size. It loads the page
 * into an offscreen Swing editor pane and, when the pane's page property changes, paints the pane
 * scaled into the image. The layout area is the image size divided by scale, so scale 2 on a
 * 400x300 image lays out the page in 200x150 and draws it at double size. The caller waits up to
 * five seconds, and the image is returned whether or not painting has happened by then.
 */
package org.welrano.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

import org.welrano.rcp.Log;

public class HTMLRender {

    private static Log log = Activator.getDefault().log;

    public static BufferedImage render(final URL url, final int width, final int height, final double scale) throws IOException {
        final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // The int cast truncates; for example, 300 / 0.7 gives 428.
        final int twidth = (int) (width / scale);
        final int theight = (int) (height / scale);
        final JEditorPane text = new JEditorPane();
        text.setEditable(false);
        text.setEditorKitForContentType("text/html", new HTMLEditorKit() {
			private static final long serialVersionUID = -3290998310726627520L;

			@Override
            public ViewFactory getViewFactory() {
                final ViewFactory viewFactory = super.getViewFactory();
                return new ViewFactory() {
                    @Override
                    public View create(Element elem) {
                        View v = viewFactory.create(elem);
                        // Images load synchronously, so they are already present when the page is
                        // painted instead of appearing blank.
                        if (v instanceof ImageView) {
                            ((ImageView) v).setLoadsSynchronously(true);
                        }
                        return v;
                    }
                };
            }
        });
        // Limits the layout width to the scaled width; the height is unbounded.
        text.setMaximumSize(new Dimension(twidth, Integer.MAX_VALUE));
        text.setOpaque(false);
        text.setContentType("text/html");
        ((HTMLDocument) text.getDocument()).setAsynchronousLoadPriority(-1);
        final CountDownLatch latch = new CountDownLatch(1);
        text.addPropertyChangeListener("page", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Graphics2D graphics2 = (Graphics2D) result.getGraphics();
                graphics2.scale(scale, scale);
                graphics2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // The throwaway Container serves as the parent needed to paint a component that is
                // not shown on screen.
                SwingUtilities.paintComponent(graphics2, text, new Container(), 0, 0, twidth, theight);
                graphics2.dispose();
                latch.countDown();
            }
        });
        text.setPage(url);
        try {
            // The timeout result is ignored; only an interruption is logged.
            latch.await(5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            log.warning(e);
        }
        return result;
    }

}
