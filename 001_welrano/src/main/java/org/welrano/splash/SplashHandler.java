package org.welrano.splash;

import org.welrano.swt.ImageRegistry;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.branding.IProductConstants;
import org.eclipse.ui.splash.BasicSplashHandler;

public class SplashHandler extends BasicSplashHandler {
    public static final String STARTUP_BACKGROUND_COLOR = "startupBackgroundColor"; //$NON-NLS-1$
    private static String msg = ""; //$NON-NLS-1$
    private static Shell shell; // Shell of splash form
    public static SplashHandler SPLASH;
    private String buildId;
    private String buildId2;
    private String registeredFor;
    private int fontSize;
    private Point location;

    public SplashHandler(String s, int fontSize) {
        this(s, fontSize, new Point(5, 190));
    }

    public SplashHandler(String s, int fontSize, Point location) {
        this(s, fontSize, location, ""); //$NON-NLS-1$
    }

    public SplashHandler(String s, int fontSize, Point location,
            String registeredFor) {
        // SPLASH is static, so the handler constructed most recently is the one SPLASH points to.
        setSplashHandler(this);
        // The build string is split on '|' or ';'. For example, "1.2|345" gives buildId "1.2" and
        // buildId2 "345". Parts after the second are dropped.
        String[] x = s.split("[|;]"); //$NON-NLS-1$
        buildId = x[0];
        buildId2 = x.length > 1 ? x[1] : ""; //$NON-NLS-1$
        this.fontSize = fontSize;
        this.location = location;
        this.registeredFor = registeredFor;
    }

    private static void setSplashHandler(SplashHandler s) {
        SPLASH = s;
    }

    public static void setMessage(String userMsg) {
        msg = userMsg;
        // setMessage may be called before init has set the shell. The text is kept, and a redraw
        // is requested only once a shell exists.
        if (shell != null) {
            shell.redraw();
        }
    }

    private static void setShell(Shell s) {
        shell = s;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.splash.BasicSplashHandler#init(org.eclipse.swt.widgets.Shell)
     */
    @Override
    public void init(Shell splash) {
        super.init(splash);
        setShell(splash);
        final Rectangle bounds = shell.getBounds();
        final Image img = ImageRegistry.getImageDescriptorImage(ImageDescriptor
                .createFromFile(null, System.getProperty(
                        "org.eclipse.equinox.launcher.splash.location", null)),
                bounds.width, bounds.height);
        shell.setBackgroundImage(img);
        String progressRect = null;
        String foreground = null;
        // read progress rect and foreground color from product file
        IProduct prod = Platform.getProduct();
        if (prod != null) {
            progressRect = prod.getProperty(IProductConstants.STARTUP_PROGRESS_RECT);
            foreground = prod.getProperty(IProductConstants.STARTUP_FOREGROUND_COLOR);
        }
        // The default rect is a bar along the bottom of this splash, so it needs no scaling.
        Rectangle rect = StringConverter.asRectangle(progressRect,
                new Rectangle(10, bounds.height - 15, 300, 15));
        // The progress rect is scaled so that its bottom edge fits the splash height, then pinned
        // to the bottom. A product rect of (0, 280, 455, 15) on a splash 590 high gives scale 2:
        // x 0, width 910, height 30 and y 560.
        float scale = (float) bounds.height / (rect.y + rect.height);
        rect.x *= scale;
        rect.width *= scale;
        rect.height *= scale;
        rect.y = bounds.height - rect.height;
        setProgressRect(rect);
        // read progress text color from product file
        int value = 0x00888888;
        try {
            if (foreground != null) {
                // The value is parsed as a long and then cast, so "FF888888" does not overflow.
                // Only the low 24 bits are used. Unparsable text keeps the grey default.
                value = (int) Long.parseLong(foreground, 16);
            }
        } catch (Exception e) {
            // ignore
        }
        setForeground(new RGB((value & 0x00FF0000) >> 16,
                (value & 0x0000FF00) >> 8, value & 0x000000FF));
        // The content covers the splash, so the build ids, the registration and the message are
        // drawn on it, one line under another from location, in fontSize and the foreground colour.
        getContent().addPaintListener(e -> {
            Font font = new Font(e.display, e.gc.getFont().getFontData()[0].getName(), fontSize, SWT.NORMAL);
            e.gc.setFont(font);
            e.gc.setForeground(getForeground());
            int y = location.y;
            for (String line : new String[] { buildId + " " + buildId2, registeredFor, msg }) {
                e.gc.drawText(line, location.x, y, true);
                y += e.gc.getFontMetrics().getHeight();
            }
            font.dispose();
        });
    }

    public static Shell getShell() {
        return shell;
    }
}
